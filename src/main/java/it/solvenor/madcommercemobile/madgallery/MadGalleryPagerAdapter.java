/*
 * Pager adapter that makes one MadGalleryFragment per URL in the source list and gives the icon
 * indicator the same dot_selector drawable for every page. getCount follows whichever list it
 * holds, and setSourceArray swaps that list for MadGallery.setupView.
 */
package it.solvenor.madcommercemobile.madgallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPagerAdapter;

import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

public class MadGalleryPagerAdapter extends FragmentPagerAdapter implements
		IconPagerAdapter {

	private List<String> sourceArray;

	public MadGalleryPagerAdapter(List<String> array, FragmentManager fm) {
		super(fm);
		sourceArray = array;
	}

	@Override
	public Fragment getItem(int index) {
		System.out.println("GETITEM CALLED");
		// The fragment gets the URL and its position. FragmentPagerAdapter calls getItem only when
		// no fragment for that position is already in the fragment manager.
		return MadGalleryFragment.newInstance(sourceArray
				.get(index), index);
	}

	@Override
	public int getIconResId(int index) {
		return R.drawable.dot_selector;
	}

	@Override
	public int getCount() {
		return sourceArray.size();
	}

	public void setSourceArray(List<String> array) {
		sourceArray = array;
	}

	@Override
	public int getItemPosition(Object object) {
		// Always recreate pages when the data set changes.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("fr_scroller_debug", "deallocated");
		MadGalleryFragment f = (MadGalleryFragment) object;
		// The bitmap is released before the base class detaches the fragment, since a detached
		// fragment stays in the fragment manager with its fields.
		f.releaseImage();

		super.destroyItem(container, position, object);
	}
}
