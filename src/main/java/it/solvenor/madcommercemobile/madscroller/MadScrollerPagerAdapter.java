/*
 * Supplies one MadScrollerFragment per MadImage to a ViewPager, and the same dot icon for every
 * indicator entry. Each page gets the adapter's tap listener, so setTapListener must run before
 * pages are created.
 */
package it.solvenor.madcommercemobile.madscroller;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPagerAdapter;

import it.solvenor.madcommercemobile.madimage.MadImage;
import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

public class MadScrollerPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    private List<MadImage> sourceArray;
    private MadScrollerListener listener;

    public MadScrollerPagerAdapter(List<MadImage> array, FragmentManager fm) {
        super(fm);
        this.sourceArray = array;


    }
    @Override
    public Fragment getItem(int index) {
        System.out.println("GETITEM CALLED");
        // A fresh fragment is built on each call, carrying the position as its index.
        return MadScrollerFragment.newInstance(this.sourceArray.get(index), index, listener);
    }

    public void setTapListener(MadScrollerListener listener){
        this.listener = listener;
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.dot_selector;
    }

    @Override
    public int getCount() {
        // sourceArray must be non-null.
        return this.sourceArray.size();
    }

    public void setSourceArray(List<MadImage> array){
        this.sourceArray = array;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
          // Returning POSITION_NONE makes every existing page be rebuilt after
          // notifyDataSetChanged, so a replaced list shows at once.
          return POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the adapter keeps no fragment states across save and restore.
        return null;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        Log.d("fr_scroller_debug","deallocated");
        MadScrollerFragment f = (MadScrollerFragment)object;
        // Frees the page's bitmap before the base class removes the fragment.
        f.releaseImage();
        super.destroyItem(container, position, object);
    }

}
