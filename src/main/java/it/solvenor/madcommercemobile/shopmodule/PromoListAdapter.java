/*
 * Shows coupon strings as selectable rows. A tap on a row selects it: that row alone gets the
 * selected background and a visible delete button. A tap on the button sends that row's coupon
 * text to the CartActivity set with setRootActivity.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

public class PromoListAdapter extends ArrayAdapter<String>{

	
	private LayoutInflater inflater;
	private int resId;
	/**
	 * Holds the selected row position, where -1 means no row is selected. It is changed only by a
	 * row tap.
	 */
	private int selectedPos = -1;
	private CartActivity rootActivity;
	
	public void setRootActivity(CartActivity activity) {
		rootActivity = activity;
	}
	
	public PromoListAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		resId = textViewResourceId;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = (RelativeLayout) inflater.inflate(resId, parent, false);
		}
		
		final String text = getItem(position);
		TextView textView = (TextView) convertView.findViewById(R.id.CouponCellTextLabel);
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "Novecentowide-DemiBold.otf");
		textView.setTypeface(font);
		textView.setText(text);
		
		ImageButton okBtn = (ImageButton) convertView.findViewById(R.id.CouponCellDelBtn);
		// Every cell's color and button visibility are set again on each draw, so a recycled cell
		// cannot keep an old selection.
		if(selectedPos == position) {
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.sizes_selected_backgrond));
			okBtn.setVisibility(View.VISIBLE);
		} else {
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.sizes_background));
			okBtn.setVisibility(View.INVISIBLE);
		}
		
		okBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// rootActivity must be set before the button is tapped. The text is captured for
				// this row at bind time.
				rootActivity.sendCoupon(text, true);				
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// notifyDataSetChanged redraws all rows, which moves the highlight from the
				// previously selected row to this one.
				selectedPos = position;
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
}
