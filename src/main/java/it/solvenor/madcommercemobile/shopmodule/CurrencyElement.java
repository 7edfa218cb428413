/*
 * Plain data holder for a currency, with its code, symbol, conversion and position.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class CurrencyElement
{
	public int cId;
	public int position;
	public double conversion;
	public String cName;
	public String cCode;
	public String cSymbol;
	public String cCreation;
	public String cModified;
	
	public CurrencyElement() {}
}
