/*
 * Gallery view: a RelativeLayout that, once given a fragment manager and a list of image URLs,
 * binds a MadGalleryViewPager and an icon page indicator found in its own layout.
 * setFragmentManager (or the two-argument constructor) and setSourceArray must run before
 * setupView, which builds the adapter from those fields. getZoomListener hands out the pager,
 * which is null until setupView has run.
 */
package it.solvenor.madcommercemobile.madgallery;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.PageIndicator;

import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

public class MadGallery extends RelativeLayout {

    private FragmentManager fm;
    private MadGalleryViewPager pager;
    private PageIndicator mIndicator;
    private MadGalleryPagerAdapter mPagerAdapter;
    private List<String> sourceArray;

    public MadGallery(Context context, FragmentManager fm) {
        super(context);
        this.fm = fm;
        System.out.println("MadGallery Created");
    }

    public MadGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        System.out.println("MadGallery Created");
    }

    public void setFragmentManager(FragmentManager fm) {
        this.fm = fm;
    }

    public void setupView(int index) {
        System.out.println("############SetupView");
        // The adapter is built once and then reused. Later calls swap in the current list and rely
        // on notifyDataSetChanged below to rebuild the pages.
        if (mPagerAdapter == null) {
            mPagerAdapter = new MadGalleryPagerAdapter(sourceArray, fm);
        } else {
            mPagerAdapter.setSourceArray(sourceArray);
        }
        RelativeLayout wIndicator = (RelativeLayout) findViewById(R.id.IndicatorWrapper);
        // The indicator wrapper is optional; when present, it is pinned to the bottom-left corner.
        if (wIndicator != null) {
            LayoutParams wParams = (LayoutParams) wIndicator
                    .getLayoutParams();

            wParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            wParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            wIndicator.setLayoutParams(wParams);
        }
        mPagerAdapter.notifyDataSetChanged();
        pager = (MadGalleryViewPager) findViewById(R.id.contactsPager);
        pager.setAdapter(mPagerAdapter);
        mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        mIndicator.notifyDataSetChanged();
        // The indicator and the pager are both moved to index, e.g. 2 opens on the third image.
        mIndicator.setCurrentItem(index);
        pager.setCurrentItem(index);
    }

    public void setSourceArray(List<String> array) {
        this.sourceArray = array;
    }

    public OnZoomEventListener getZoomListener() {
        return pager;
    }
}
