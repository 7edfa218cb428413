/*
 * Hosts the full-screen gallery. It reads the image URL list and start index from the intent,
 * loads madgallery_layout and hands both to the MadGallery inside it. Each MadGalleryFragment
 * casts its activity to this class to reach getZoomListener, which forwards the pager.
 */
package it.solvenor.madcommercemobile.madgallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

public class MadGalleryActivity extends FragmentActivity {

	private int currentIndex = 0;
	private MadGallery mGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt("current_index") != 0)
				currentIndex = savedInstanceState.getInt("current_index");
		}

		Bundle extras = getIntent().getExtras();
		List<String> imgArray;
		if (extras != null) {
			imgArray = extras.getStringArrayList("images_array");
			// When extras exist, start_index replaces any restored current_index and falls back to
			// 0 if it is absent.
			currentIndex = extras.getInt("start_index");
		} else {
			imgArray = new ArrayList<String>();
		}

		setContentView(R.layout.madgallery_layout);
		FragmentManager fm = getSupportFragmentManager();
		mGallery = (MadGallery) findViewById(R.id.contactsScroller);
		mGallery.setFragmentManager(fm);
		mGallery.setSourceArray(imgArray);
		mGallery.setupView(currentIndex);
	}

	public OnZoomEventListener getZoomListener() {
		return mGallery.getZoomListener();
	}

}
