/*
 * Public-field holder with no methods; isSelected is a Boolean that stays null until set.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class SupersizeElement
{
	public int position;
	public String ssCreation;
	public String ssModified;
	public int ssId;
	public String ssName;
	public Boolean isSelected;
}
