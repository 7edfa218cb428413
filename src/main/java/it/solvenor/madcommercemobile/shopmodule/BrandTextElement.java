/*
 * Public-field record joining a text's id, language id and brand id to its strings.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class BrandTextElement {

	public int btId, langId, brandId;

	public String btCreation, btModified, btAbstract, btText;



}
