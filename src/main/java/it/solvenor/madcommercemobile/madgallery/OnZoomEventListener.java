/*
 * Zoom-state callbacks; MadGalleryViewPager uses them to stop and restart swipe interception.
 */
package it.solvenor.madcommercemobile.madgallery;

public interface OnZoomEventListener{

	public void onZoom();
	
	public void onZoomToOriginal();
}
