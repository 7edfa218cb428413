/*
 * Holds one wishlist's id, name and thumbnail URLs; thumbs starts as an empty list.
 */
package it.solvenor.madcommercemobile.shopmodule;

import java.util.ArrayList;
import java.util.List;

public class WishlistElement {
	
	public int wId;
	public String wNAme;
	
	public List<String> thumbs;
	
	public WishlistElement() {
		thumbs = new ArrayList<String>();
	}
	
}
