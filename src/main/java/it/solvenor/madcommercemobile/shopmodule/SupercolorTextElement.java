/*
 * Public-field holder with no methods; ints start at zero and strings at null.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class SupercolorTextElement
{
	public int langId;
	public int sctId;
	public int scId;
	public String sctCreation;
	public String sctModified;
	public String sctName;

}
