package it.solvenor.madcommercemobile.madtouchimage;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The zoomable image a gallery page shows; see ImageViewTouchBase.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
