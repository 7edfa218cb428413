/*
 * Public-field holder with no methods; its ints start at zero and its strings null.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class SupersizeTextElement
{
	public int langId;
	public int sstId;
	public int ssId;
	public String sstCreation;
	public String sstModified;
	public String sstName;
}
