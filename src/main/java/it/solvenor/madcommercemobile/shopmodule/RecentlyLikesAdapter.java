/*
 * Binds each RecentlyLikeAccount to a cell with its username, five count labels, an avatar and up
 * to three liked-item thumbnails. ImageLoader fetches the images asynchronously with memory and
 * disk caching, and placeholders show until they load. Each URL has spaces replaced by %20 before
 * loading. Thumbnail slots without an image are hidden so that a recycled cell shows no stale
 * pictures.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

public class RecentlyLikesAdapter extends ArrayAdapter<RecentlyLikeAccount> {
	private LayoutInflater inflater;
	private int resId;
	
	public RecentlyLikesAdapter(Context context, int resource, List<RecentlyLikeAccount> objects) {
		super(context, resource, objects);
		resId = resource;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = (RelativeLayout) inflater.inflate(resId, parent, false);
		}
		
		RecentlyLikeAccount item = getItem(position);
		
		TextView userLbl = (TextView) convertView.findViewById(R.id.RecentlyCellUsernameLabel);
		ImageView imgView = (ImageView) convertView.findViewById(R.id.RecentlyCellImageView);
		
		ImageView imgOne = (ImageView) convertView.findViewById(R.id.RecentlyCellImgOne);
		ImageView imgTwo = (ImageView) convertView.findViewById(R.id.RecentlyCellImgTwo);
		ImageView imgThree = (ImageView) convertView.findViewById(R.id.RecentlyCellImgThree);
		// The three slots are kept in display order so the loops below can fill them by index.
		List<ImageView> imagesList = new ArrayList<ImageView>();
		imagesList.add(imgOne);
		imagesList.add(imgTwo);
		imagesList.add(imgThree);
		
		TextView wiseLbl = (TextView) convertView.findViewById(R.id.RecentlyCellWiseLabel);
		TextView listsLbl = (TextView) convertView.findViewById(R.id.RecentlyCellListsLabel);
		TextView badgesLbl = (TextView) convertView.findViewById(R.id.RecentlyCellBadgesLabel);
		TextView followersLbl = (TextView) convertView.findViewById(R.id.RecentlyCellFollowersLabel);
		TextView followingsLbl = (TextView) convertView.findViewById(R.id.RecentlyCellFollowingsLabel);
		
		Typeface noveFont = CommonUtilities.noveFont;
		Typeface noveBoldFont = CommonUtilities.noveFontBold;
		
		userLbl.setTypeface(noveBoldFont);
		listsLbl.setTypeface(noveFont);
		wiseLbl.setTypeface(noveFont);
		badgesLbl.setTypeface(noveFont);
		followersLbl.setTypeface(noveFont);
		followingsLbl.setTypeface(noveFont);
		
		userLbl.setText(item.userName);
		// The counts use fixed English suffixes, except lists, which uses the string resource
		// R.string.lists.
		wiseLbl.setText(item.likes + " Wise");
		listsLbl.setText(item.lists + " " + getContext().getResources().getString(R.string.lists));
		badgesLbl.setText(item.badges + " Badges");
		followersLbl.setText(item.followers + " Followers");
		followingsLbl.setText(item.followings + " Followings");
		
		ImageLoader imgLoader = ImageLoader.getInstance();
		// The avatar uses the people placeholder as its stub. The thumbnails below use a separate
		// item placeholder.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.people_placeholder).cacheInMemory(true).cacheOnDisc(true).build();
		imgLoader.displayImage(item.thumb.replace(" ", "%20"), imgView, options);
		
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.item_placeholder).cacheInMemory(true).cacheOnDisc(true).build();
		int i = 0;
		// At most three likesImages are shown, one per slot; the rest are left out.
		for(; i<item.likesImages.size() && i<imagesList.size() ; i++) {
			ImageView img = imagesList.get(i);
			String imgUrl = item.likesImages.get(i);
			// a recycled row may have hidden this slot before
			img.setVisibility(View.VISIBLE);
			imgLoader.displayImage(imgUrl.replace(" ", "%20"), img, options);
		}
		
		// Continues from the first unfilled slot. Example: one liked image fills slot 0 and hides
		// slots 1 and 2, and no images hides all three.
		for(; i<3 ; i++) {
			ImageView img = imagesList.get(i);
			img.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
}
