/*
 * Holds a comment's text and id together with a UserElement created with it.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class CommentElement {
	
	public String commentTxt; 
	public int commentId;

	public UserElement user = new UserElement();


}
