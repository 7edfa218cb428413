/*
 * ViewPager whose swiping can be paused. It implements OnZoomEventListener, so a zoomed image
 * turns interception off and a return to original scale turns it back on. IllegalArgumentException
 * thrown by the base touch handling is printed, and the event is reported as unhandled.
 */
package it.solvenor.madcommercemobile.madgallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MadGalleryViewPager extends ViewPager implements
		OnZoomEventListener {

	private boolean enabled = true;

	public MadGalleryViewPager(Context context) {
		super(context);
	}

	public MadGalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean r = false;
		try {
			r = super.onTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return r;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean r = false;
		// With interception off, drags reach the zoomed child view so it can pan instead of the
		// pager changing page.
		if (enabled) {
			try {
				r = super.onInterceptTouchEvent(ev);
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
		return r;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Overrides View.setEnabled without calling super, so it toggles only swipe interception, not
	 * the view's enabled state.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void onZoom() {
		enabled = false;

	}

	@Override
	public void onZoomToOriginal() {
		enabled = true;

	}
}
