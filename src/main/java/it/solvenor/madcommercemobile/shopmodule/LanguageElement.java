package it.solvenor.madcommercemobile.shopmodule;

/**
 * Data holder for a language record (table languages), with public fields.
 */
public class LanguageElement
{
	public int lId;
	public String lName;
	public String lCode;
	public String lCreation;
	public String lModified;
	
	public LanguageElement() {}
}
