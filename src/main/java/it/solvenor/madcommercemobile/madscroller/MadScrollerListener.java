/*
 * Callback a scroller page uses to report a tap on its item's position.
 */
package it.solvenor.madcommercemobile.madscroller;

public interface MadScrollerListener {
    public void tapOnItemAt(int startId);
}
