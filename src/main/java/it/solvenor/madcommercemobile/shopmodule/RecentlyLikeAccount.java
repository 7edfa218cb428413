/*
 * Extends a user record with a timestamp and that account's activity counts, which the
 * recent-likes list shows.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class RecentlyLikeAccount extends UserElement {
	public String timeStamp;
	public int likes;
	public int badges;
	public int lists;
	public int followers;
	public int followings;
}
