/*
 * Horizontal image pager view. A caller hands it a list of MadImage items and a FragmentManager,
 * then calls setupView, which wires a MadScrollerPagerAdapter into the ViewPager and icon
 * indicator found among this view's children. Each page fragment reports taps back through
 * MadScrollerListener; by default that listener is the scroller itself, which opens
 * MadGalleryActivity on the tapped position. The indicator's scroll callback, tap handling and
 * setupView all share mLastIndex, so rebuilding the view returns to the last page shown.
 */
package it.solvenor.madcommercemobile.madscroller;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.PageIndicator;

import it.solvenor.madcommercemobile.madgallery.MadGalleryActivity;
import it.solvenor.madcommercemobile.madimage.MadImage;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

public class MadScroller extends RelativeLayout implements MadScrollerListener {

    private List<MadImage> sourceArray;
    private List<String> zoomImages;
    private MadScrollerPagerAdapter mPagerAdapter;
    private ViewPager pager;
    private PageIndicator  mIndicator;
    /**
     * Defaults to this so taps open the gallery, unless another listener is set before setupView.
     */
    private MadScrollerListener mListener = this;
    private int mLastIndex=0;
    private Context context;
    private FragmentManager fm;

    public MadScroller(Context context, FragmentManager fm) {
        super(context);
        this.context = context;
        this.fm = fm;
        System.out.println("MADSCROLLER");
    }

    public MadScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        System.out.println("MADSCROLLER");

        this.context = context;
    }

    public void setZoomImages(List<String> zoomImages) {
        this.zoomImages = zoomImages;
    }

    public void setMadScrollerListener(MadScrollerListener listener){
        mListener = listener;
    }

    /**
     * Takes effect at the next setupView, which moves pager and indicator to this position.
     */
    public void setLastIndex(int lastIndex) {
        this.mLastIndex = lastIndex;
    }

    public void setFragmentManager(FragmentManager fm){
        this.fm = fm;
    }

    /**
     * setSourceArray and a FragmentManager must be set before this call; with a null source it
     * drops adapter and indicator, otherwise it builds a new adapter on every call.
     */
    public void setupView(){
        if (this.sourceArray == null){
            mPagerAdapter = null;
            if (pager!=null)
                pager.setAdapter(null);

            mIndicator = null;

        }else{
            mPagerAdapter = new MadScrollerPagerAdapter(this.sourceArray, fm);
            mPagerAdapter.setTapListener(mListener);
            mPagerAdapter.notifyDataSetChanged();

            // The layout is expected to hold contactsPager and, whenever it does, an indicator
            // too, since mIndicator is used below without a null check.
            pager = (ViewPager) findViewById(R.id.contactsPager);
            if (pager!=null){
                pager.setAdapter(mPagerAdapter);

                mIndicator = (IconPageIndicator) findViewById(R.id.indicator);

                RelativeLayout wIndicator = (RelativeLayout) findViewById(R.id.IndicatorWrapper);
                if (wIndicator != null){
                    RelativeLayout.LayoutParams wParams = (RelativeLayout.LayoutParams)wIndicator.getLayoutParams();
                    // Pinning the wrapper to the bottom-left overrides whatever placement the
                    // layout gave it.
                    wParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    wParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    wIndicator.setLayoutParams(wParams);
                }

                mIndicator.setViewPager(pager);
                mIndicator.notifyDataSetChanged();
                // Both are moved so the dots and the visible page agree on mLastIndex.
                mIndicator.setCurrentItem(mLastIndex);
                pager.setCurrentItem(mLastIndex);


                mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                        // onPageScrolled reports the leftmost visible position, so mLastIndex
                        // follows pages while they are dragged, not only once they settle.
                        MadScroller.this.setLastIndex(i);
                    }

                    @Override
                    public void onPageSelected(int i) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
            }
        }
    }

    public void setSourceArray(List<MadImage> array){
        this.sourceArray = array;
    }

    public void showGallery(int startIndex) {
        Intent intent = new Intent(context, MadGalleryActivity.class);
        // The cast requires zoomImages, when set, to be an ArrayList; otherwise the list is built
        // from the source items.
        intent.putStringArrayListExtra("images_array", (ArrayList<String>)((this.zoomImages == null) ? getImgsArray() : this.zoomImages));
        intent.putExtra("start_index", startIndex);
        context.startActivity(intent);
    }

    @Override
    public void tapOnItemAt(int startId) {
        // Stored so a later setupView reopens on the tapped page.
        mLastIndex=startId;
        showGallery(startId);
    }

    /**
     * Skips video items and reads remoteUrl on every other item, so each image item needs a
     * non-null remoteUrl.
     */
    private List<String> getImgsArray(){
        List<String> imgsList = new ArrayList<String>();
        for (MadImage img : sourceArray) {
            if (!img.isVideo)
                imgsList.add(img.remoteUrl.toString());
        }
        return imgsList;
    }

}
