/*
 * One page of the scroller, showing a single MadImage as either a remote image or a play button
 * for a video. newInstance copies the item's URL, video flag, position and tap listener into the
 * fragment. onCreateView first restores those fields from saved state and then builds the layout
 * from them, and onResume loads the image asynchronously into imgView with Universal Image Loader.
 * The loaded bitmap is kept in mBitmap so that releaseImage and onDestroy can free it. Taps on an
 * image page go to the listener with the page index, while taps on a video page start
 * MadVideoActivity.
 */
package it.solvenor.madcommercemobile.madscroller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.solvenor.madcommercemobile.madimage.MadImage;
import it.solvenor.madcommercemobile.wise.R;

public class MadScrollerFragment extends Fragment{

    private String contentImage;
    private Boolean isVideo=false;
    private int index;
    ImageView  imgView;
    Bitmap mBitmap;
    private MadScrollerListener tapListener=null;

    /**
     * A null remoteUrl leaves contentImage null, which later gives a placeholder page with no tap
     * handling.
     */
    public void setImage(MadImage imgEl) {
        if (imgEl.remoteUrl != null) {
            this.contentImage = String.valueOf(imgEl.remoteUrl);
        }

        isVideo = imgEl.isVideo;
    }

    /**
     * Fields are set directly instead of through arguments, so when the system recreates the
     * fragment they come back from the bundle written by onSaveInstanceState.
     */
    public static MadScrollerFragment newInstance(MadImage image, int index, MadScrollerListener listener){
        MadScrollerFragment fragment = new MadScrollerFragment();
        fragment.setImage(image);
        fragment.index = index;
        fragment.setOnTapEventListener(listener);
        return fragment;
    }

    public void setOnTapEventListener(MadScrollerListener listener){
        this.tapListener = listener;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Called by the pager adapter when the page is destroyed; the view is cleared before recycling
     * so the ImageView no longer draws the recycled bitmap.
     */
    public void releaseImage(){

        if (imgView != null){
            imgView.setImageBitmap(null);
        }

        if (mBitmap !=null){

            if (Build.VERSION.SDK_INT > 9 )
                mBitmap.recycle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a page that comes back to the foreground reloads its image; the
        // options ask for full ARGB_8888 colour, exact scaling and disk caching.
        ImageLoader imgLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisc(true)
                .build();

        // With no URL the placeholder is set directly; for videos imgView gets nothing, since only
        // the play icon is shown.
        if (contentImage == null){
            imgView.setImageDrawable(getResources().getDrawable(R.drawable.item_placeholder));
        }else if(!isVideo){
            imgLoader.loadImage(contentImage, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    // The placeholder stays in place until the download completes, and failures
                    // and cancellations leave it there.
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.item_placeholder));
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                    // Kept so releaseImage and onDestroy can recycle the bitmap later.
                    mBitmap = loadedImage;
                    imgView.setDrawingCacheEnabled(false);
                    imgView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                    imgView.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });

        }
    }

    @Override
    public void onDestroy() {

        if (mBitmap !=null){

            if (Build.VERSION.SDK_INT > 9 )
                mBitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * Restores image, index and video flag from the saved state, if any.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved values override those set by newInstance; an index saved as 0 is skipped, which
        // leaves the field at its default of 0 in a recreated fragment.
        if(savedInstanceState != null){
            if(savedInstanceState.getString("content_image") != null)
                this.contentImage = savedInstanceState.getString("content_image");
            if(savedInstanceState.getInt("content_index") != 0)
                this.index = savedInstanceState.getInt("content_index");
            isVideo = savedInstanceState.getBoolean("is_video");
        }

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        // imgView is created even when it is not added to the layout, so onResume can set
        // drawables on it without a null check.
        imgView = new ImageView(this.getActivity().getApplicationContext());
        imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        if (contentImage != null && !isVideo){
            layout.addView(imgView);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tapListener != null)
                        tapListener.tapOnItemAt(index);
                }
            });
        }else if (contentImage != null){ //video
            // A video page shows only the play icon and never loads an image.
            ImageView imgPlayView = new ImageView(this.getActivity().getApplicationContext());
            imgPlayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imgPlayView.setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
            layout.addView(imgPlayView);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is passed under video_url, the key MadVideoActivity reads.
                    Intent intent = new Intent(MadScrollerFragment.this.getActivity().getApplicationContext(), MadVideoActivity.class);
                    intent.putExtra("video_url",contentImage);
                    startActivity(intent);                }
            });

        }

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        System.out.println("onsaveInstane");
        // These three keys are the ones read back in onCreateView.
        outState.putString("content_image", this.contentImage);
        outState.putInt("content_index", this.index);
        outState.putBoolean("is_video", this.isVideo);

        super.onSaveInstanceState(outState);
    }

    /**
     * Scales b uniformly by the smaller of the two ratios so the result fits inside width by
     * height; for a 200x100 bitmap in a 100x100 box, factorH is 1.0 and factorW is 0.5, which
     * gives 100x50.
     */
    public Bitmap scaleToFill(Bitmap b, int width, int height)
    {
        float factorH = (float)height / b.getHeight();
        float factorW = (float)width  / b.getWidth();
        float factorToUse = (factorH > factorW) ? factorW : factorH;
        return Bitmap.createScaledBitmap(b, (int)(b.getWidth() * factorToUse), (int)(b.getHeight() * factorToUse), false);
    }
}
