/*
 * Fills one list row per CommentElement with its text, the author's user name and the author's
 * thumbnail. getView reuses a recycled row or inflates the given layout, sets fonts and texts,
 * then starts an image load with a placeholder stub and caching in memory and on disc.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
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

import java.util.List;

public class CommentListAdapter extends ArrayAdapter<CommentElement> {

	private int resId;
	private LayoutInflater inflater;
	
	
	public CommentListAdapter(Context context, int resource,
			List<CommentElement> objects) {
		super(context,resource, objects);
		resId = resource;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Log.d("comments_debug", "convertview:"+convertView);
		
		if (convertView == null) {
			
			// Inflating against the parent without attaching gives the row the list's layout
			// params; the ListView adds the row itself.
			convertView = (RelativeLayout)inflater.inflate(resId, parent, false);
		}
		
		CommentElement item = getItem(position);
		ImageView imgView = (ImageView)convertView.findViewById(R.id.CommentCellImgView);
		Typeface noveFont = CommonUtilities.noveFont;
		Typeface noveBoldFont = CommonUtilities.noveFontBold;
		TextView cText = (TextView)convertView.findViewById(R.id.CommentCellCommentTxt); 
		TextView cName = (TextView)convertView.findViewById(R.id.CommentCellNameLbl); 
		cName.setTypeface(noveBoldFont);
		cText.setTypeface(noveFont);
		
		cText.setText(item.commentTxt);		
		cName.setText(item.user.userName);
		
		ImageLoader imgLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.people_placeholder)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		
		// Spaces in the thumbnail URL become %20, so "my pic.jpg" loads as "my%20pic.jpg"; thumb
		// must not be null here.
		imgLoader.displayImage(item.user.thumb.replace(" ", "%20"),imgView,options);

		return convertView;
	}

	
}
