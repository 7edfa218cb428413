/*
 * One gallery page: a single image URL shown in a zoomable ImageViewTouch that fills a centred
 * LinearLayout. The bitmap is fetched with Universal Image Loader when the page is the visible
 * one, from onResume or from setUserVisibleHint(true). It is released when the page is hidden or
 * its adapter destroys it. The loaded bitmap is kept in mBitmap so releaseImage and onDestroy can
 * recycle it. The host activity must be a MadGalleryActivity, since onCreateView casts to it to
 * get the zoom listener.
 */
package it.solvenor.madcommercemobile.madgallery;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import it.solvenor.madcommercemobile.madtouchimage.ImageViewTouch;
import it.solvenor.madcommercemobile.madtouchimage.ImageViewTouchBase;
import it.solvenor.madcommercemobile.wise.R;

public class MadGalleryFragment extends Fragment {

	private String contentImage;
	private int index;
	/**
	 * Last bitmap handed over by the loader; it is recycled on release and on destroy.
	 */
	Bitmap mBitmap;
	private ImageViewTouch imgView;

	public void setImageUrl(String imgUrl) {
		this.contentImage = imgUrl;
	}

	public static MadGalleryFragment newInstance(String imageUrl, int index) {
		MadGalleryFragment fragment = new MadGalleryFragment();
		fragment.setImageUrl(imageUrl);
		fragment.index = index;
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	
	public void releaseImage() {
		if (imgView != null) {
			imgView.setImageBitmap(null);
			
		}
		// The view is cleared first so it never draws the bitmap after recycle frees it. Recycling
		// runs only above API level 9.
		if (mBitmap != null && Build.VERSION.SDK_INT > 9) {
			mBitmap.recycle();
		}
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			if (savedInstanceState.getString("content_image") != null)
				this.contentImage = savedInstanceState.getString(
						"content_image");
			if (savedInstanceState.getInt("content_index") != 0)
				this.index = savedInstanceState.getInt("content_index");
		}

		imgView = new ImageViewTouch(getActivity().getBaseContext(),
				null);
		imgView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		// Zoom events from the image go to the pager, which stops intercepting swipes while the
		// image is zoomed.
		imgView.setZoomEventListener(((MadGalleryActivity) this
				.getActivity()).getZoomListener());
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		imgParams.gravity = Gravity.CENTER;
		imgView.setLayoutParams(imgParams);
		LinearLayout layout = new LinearLayout(this.getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		layout.setLayoutParams(layoutParams);
		layout.setGravity(Gravity.CENTER);
		layout.addView(imgView);
		// The empty listener makes the wrapper clickable, so taps on it are consumed here rather
		// than passed up.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		return layout;

	}

	public void onResume() {
		super.onResume();

		// Only the page the pager marks as visible loads on resume; neighbour pages wait for
		// setUserVisibleHint(true).
		if (this.getUserVisibleHint()) {
			final ImageLoader imgLoader = ImageLoader.getInstance();
			Log.d("memory_debug", "OnResume Vis:" + contentImage);

			// The placeholder shows until onLoadingComplete swaps in the bitmap.
			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.item_placeholder));
			// ARGB_8888 keeps the colours, 4 bytes per pixel, e.g. 4 MB for a 1000x1000 image.
			// ScaleType NONE keeps the full size.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.imageScaleType(ImageScaleType.NONE).build();

			Uri imageUrl = Uri.parse(contentImage);
			String imagePath = contentImage;

			ActivityManager manager = (ActivityManager) getActivity().getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (manager.getMemoryClass() <= 20) {
			}
			imagePath = imagePath.replace(imageUrl.getLastPathSegment(),
					imageUrl.getLastPathSegment());
			imgLoader.cancelDisplayTask(imgView);
			// Any earlier request for this view is cancelled and the loader's running tasks are
			// stopped before this page's image is queued. Fast swiping therefore does not pile up
			// downloads for pages already left.
			imgLoader.stop();
			imgLoader.displayImage(imagePath, imgView, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							// imgView is null once onDestroy has run. A late bitmap then has no
							// view and is recycled at once instead of being kept in mBitmap.
							if (imgView != null) {
								mBitmap = loadedImage;
								imgView.setDrawingCacheEnabled(false);
								imgView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
								imgView.setImageBitmap(loadedImage, null, 1f,
										3f);
							} else {
								if (Build.VERSION.SDK_INT > 9) {
									loadedImage.recycle();
								}
							}

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("nostra_debug", "destroy fragment");
		if (mBitmap != null && Build.VERSION.SDK_INT > 9) {
			mBitmap.recycle();
		}
		imgView.destroyDrawingCache();
		imgView.setZoomEventListener(null);
		imgView.clear();
		imgView.clearAnimation();
		imgView = null;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		final ImageLoader imgLoader = ImageLoader.getInstance();
		// The pager can set this hint before onCreateView, while imgView is still null. Such a
		// call falls to the else branch, which only calls releaseImage, and onResume does the load
		// later.
		if (isVisibleToUser && imgView != null) {
			Log.d("memory_debug", "Vis:" + contentImage);

			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.item_placeholder));
			// Unlike onResume, this load skips the memory cache. The pre-processor hands back null
			// instead of the decoded bitmap when the page stopped being visible before decoding
			// finished.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisc(true)
					.preProcessor(new BitmapProcessor() {

						@Override
						public Bitmap process(Bitmap bitmap) {
							if (getUserVisibleHint()) {
								return bitmap;
							} else {
								return null;
							}
						}
					})
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.imageScaleType(ImageScaleType.NONE).build();

			Uri imageUrl = Uri.parse(contentImage);
			String imagePath = contentImage;

			ActivityManager manager = (ActivityManager) getActivity().getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (manager.getMemoryClass() <= 20) {
			}
			imagePath = imagePath.replace(imageUrl.getLastPathSegment(),
					imageUrl.getLastPathSegment());
			imgLoader.cancelDisplayTask(imgView);
			imgLoader.stop();
			imgLoader.displayImage(imagePath, imgView, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							Log.d("nostra_debug", "onLoadingStarted");

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							imgLoader.resume();
							Log.d("nostra_debug", "onLoadingFailed");
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							if (imgView != null) {
								mBitmap = loadedImage;
								imgView.setDrawingCacheEnabled(false);
								imgView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
								imgView.setImageBitmap(loadedImage, null, 1f,
										3f);
							} else {
								if (Build.VERSION.SDK_INT > 9) {
									loadedImage.recycle();
								}
							}
							imgLoader.resume();
							Log.d("nostra_debug", "onLoadingCompleted");

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							imgLoader.resume();
							Log.d("nostra_debug", "onLoadingCancelled");
						}
					});
		} else {
			// Hiding the page cancels its pending load and frees its bitmap;
			// setUserVisibleHint(true) loads it again later.
			Log.d("memory_debug", "Inv:" + contentImage);
			if (imgView != null) {
				imgLoader.cancelDisplayTask(imgView);
			}
			releaseImage();

		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {

		super.setMenuVisibility(menuVisible);

		// When the page stops being the primary one, its zoom goes back to scale 1, so it is not
		// left zoomed when the user swipes back.
		if (!menuVisible && imgView != null) {
			imgView.zoomTo(1f, 100);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putString("content_image", contentImage);
		outState.putInt("content_index", index);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Scales by the smaller of the two ratios so the result fits inside width by height and keeps
	 * its aspect. A 400x200 bitmap into 200x200 gives factors 1.0 and 0.5, uses 0.5 and returns
	 * 200x100.
	 */
	public Bitmap scaleToFill(Bitmap b, int width, int height) {
		float factorH = height / (float) b.getHeight();
		float factorW = width / (float) b.getWidth();
		float factorToUse = (factorH > factorW) ? factorW : factorH;
		return Bitmap.createScaledBitmap(b,
				(int) (b.getWidth() * factorToUse),
				(int) (b.getHeight() * factorToUse), false);
	}

}
