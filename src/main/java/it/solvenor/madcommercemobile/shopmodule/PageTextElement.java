/*
 * Holds one text record for a page in a given language, keyed by pageId and langId.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class PageTextElement {
	public int ptId;
	public int langId;
	public int pageId;
	public String ptName;
	public String ptTitle;
	public String ptDescription;
	public String ptCreation;
	public String ptModified;
	public String ptLink;
}
