/*
 * Binds each wishlist to one row of the given layout, writing its wNAme into the nameLabel view in
 * the shared font.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

public class SocialWishlistListAdapter extends ArrayAdapter<WishlistElement>
{
	private int resId;
	private LayoutInflater inflater;
	
	public SocialWishlistListAdapter(Context context, int resId, List<WishlistElement> objects)
	{
		super(context, resId, objects);
		this.resId = resId;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position,View convertView,ViewGroup parent)
	{
		// Reuses a recycled row when the list offers one; inflating with attachToRoot false leaves
		// adding the row to the ListView.
		if (convertView == null)
		{
			convertView = inflater.inflate(resId, parent, false);
		}
		
		// Text and font are set on every bind, because a recycled row still shows the previous
		// item's name.
		WishlistElement wEl = getItem(position);
		TextView titleView = (TextView) convertView.findViewById(R.id.nameLabel);
		titleView.setText(wEl.wNAme);
		Typeface font = CommonUtilities.noveFont;
		titleView.setTypeface(font);
		
		return convertView;
	}
	
}
