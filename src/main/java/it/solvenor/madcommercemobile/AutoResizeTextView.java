package it.solvenor.madcommercemobile;

import android.content.Context;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

/**
 * A TextView that shrinks its text until it fits its box (the brand name of a grid cell). The
 * fitting is the autofittextview library's, as in the side menu.
 */
public class AutoResizeTextView extends AutofitTextView {

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The library keeps no cache of fitted sizes: it fits again on every change of text or size,
	 * which is what recycled grid cells need (they pass false). So there is nothing to switch.
	 */
	public void enableSizeCache(boolean enable) {
	}
}
