/*
 * Pairs a display name for an ordering option with its request parameters.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class OrderingFilter {
	public String filterName;
	public String filterParams;
}
