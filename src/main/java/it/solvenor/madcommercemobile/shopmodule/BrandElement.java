/*
 * Holds a brand's strings, ids and counts in public fields, three flags that start false, a null
 * isSelected and a package-visible images list.
 */
package it.solvenor.madcommercemobile.shopmodule;

import java.util.ArrayList;
import java.util.List;

public class BrandElement {
	public String bName,bCreation,bModified,bAbstract,bText ;	
	
	public int bId,bGender,salesCount,newCount;
	
	public Boolean isSelected,hasMen = false,hasWoman=false,hasJedi=false;
	
	List<String> images = new ArrayList<String>();

}
