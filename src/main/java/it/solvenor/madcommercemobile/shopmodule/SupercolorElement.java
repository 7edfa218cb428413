/*
 * Public-field holder with no methods; both Boolean fields stay null, not false, until assigned.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class SupercolorElement
{
	public Boolean isMulticolor;
	public int scId;
	public String scCreation;
	public String scModified;
	public int position;
	public String scRgb;
	public String scName;
	public Boolean isSelected;
}
