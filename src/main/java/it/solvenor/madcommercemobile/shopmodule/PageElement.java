/*
 * Holds one shop page record as plain public fields. The menu reads pId, pTitle and ptLink.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class PageElement {
	public int pId;
	public String pName;
	public String pTitle;
	public String pDescription;
	public int parentId;
	public Boolean pPrivate;
	public Boolean system;
	public Boolean online;
	public int pPosition;
	public String pCreation;
	public String pModified;
	public String ptLink;
}
