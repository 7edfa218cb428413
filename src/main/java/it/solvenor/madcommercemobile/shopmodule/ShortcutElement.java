/*
 * Plain data holder for a shop shortcut: ids, position, name, image, flags and string timestamps,
 * with no behavior.
 */
package it.solvenor.madcommercemobile.shopmodule;

import it.solvenor.madcommercemobile.madimage.MadImage;

public class ShortcutElement {

	public int sId;
	public String sCreation;
	public String sModified;
	public int langId;
	public int sPosition;
	public String sName;
	public MadImage image;
	public Boolean sType;
	public Boolean online;
	public String sMwmcm;
}
