package it.solvenor.madcommercemobile.madtouchimage;

import android.content.Context;
import android.util.AttributeSet;

import it.solvenor.madcommercemobile.madgallery.OnZoomEventListener;

/**
 * The gallery's zoomable image: the imagezoom library's pinch, double-tap and pan view (which also
 * gives DisplayType, setDisplayType, setImageBitmap(Bitmap, Matrix, float, float), zoomTo and
 * clear), plus a listener told when the image leaves its base scale and when it is back, so the
 * gallery pager stops paging while an image is zoomed.
 */
public abstract class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

	/**
	 * Scale, relative to the fitted base scale 1, above which the image counts as zoomed. The small
	 * margin absorbs float error after zooming back to 1.
	 */
	private static final float ZOOMED_SCALE = 1.01f;

	private OnZoomEventListener zoomListener;
	private boolean zoomed = false;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * May be null, which stops the calls.
	 */
	public void setZoomEventListener(OnZoomEventListener listener) {
		zoomListener = listener;
	}

	/**
	 * The library calls this on every change of the shown matrix: pinch, double tap, animated zoom,
	 * pan, and the reset to the base scale when a new image is laid out. The listener hears only
	 * the changes between zoomed and not zoomed.
	 */
	@Override
	protected void onImageMatrixChanged() {
		super.onImageMatrixChanged();
		boolean nowZoomed = getScale() > ZOOMED_SCALE;
		if (nowZoomed != zoomed) {
			zoomed = nowZoomed;
			if (zoomListener != null) {
				if (zoomed) {
					zoomListener.onZoom();
				} else {
					zoomListener.onZoomToOriginal();
				}
			}
		}
	}
}
