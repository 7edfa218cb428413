/*
 * Public-field record of an id, thumbnail, text, timestamp and two flags that start false.
 */
package it.solvenor.madcommercemobile.shopmodule;

public class ActivityElement {

    public int aId;
    public String thumb;
    public Boolean isProducts = false, isUser = false;
    public String text,timeStamp;
}
