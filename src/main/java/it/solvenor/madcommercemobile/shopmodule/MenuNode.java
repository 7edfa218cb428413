/*
 * Holds one node of the shop menu tree: its page data, its child list and a link to its parent.
 * isLeaf and isPreLeaf test the tree's shape below the node.
 */
package it.solvenor.madcommercemobile.shopmodule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuNode {
	public static final int MENU_NODE_GENDER_FEMALE = 0;
	public static final int MENU_NODE_GENDER_MALE = 1;
	public static final int MENU_NODE_GENDER_JEDI = 2;
	
	public PageElement nodeElement;
	public List<Object> nodeChildren = new ArrayList<Object>();
	public MenuNode parentElement;
	public Boolean isBrand = false;
	/**
	 * Holds one of the MENU_NODE_GENDER constants. It is read only when isBrand is true.
	 */
	public int genderType;
	
	public Boolean isLeaf() {
		return (nodeChildren.size() == 0);
	}
	
	/**
	 * True when there are no children, or when every child is itself childless. Every child must
	 * be a MenuNode, or the cast throws.
	 */
	public Boolean isPreLeaf() {
		if(nodeChildren.size() > 0) {
			for(Object child : nodeChildren) {
				MenuNode mn = (MenuNode) child;
				if(mn.nodeChildren.size() > 0) return false;
			}
		} else {
			return true;
		}
		return true;
	}
}
