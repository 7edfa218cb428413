/*
 * Plain data holder for a country record and its currency id.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class CountryElement
{
	public int cId;
	public int currencyId;
	public String cName;
	public String cCreation;
	public String cModified;
	
	public CountryElement() {}
}
