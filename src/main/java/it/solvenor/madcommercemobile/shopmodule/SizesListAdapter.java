/*
 * Lists size labels and lets the user select one row. Tapping a row stores its position and
 * redraws, which highlights that row and shows its ok button. Pressing the button passes the
 * position to the ItemDetailActivity from setRootActivity.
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

public class SizesListAdapter extends ArrayAdapter<String>{

	private LayoutInflater inflater;
	private int resId;
	/**
	 * -1 means that no row is selected, so all rows start with the normal background and a hidden
	 * button.
	 */
	private int selectedPos = -1;
	
	ItemDetailActivity rootActivity;
	
	public SizesListAdapter(Context context, int layout, List<String> objects) {
		super(context, layout, objects);
		this.resId=layout;
		this.inflater=LayoutInflater.from(context);
	}

	public void setRootActivity(ItemDetailActivity rootActivity){
		this.rootActivity = rootActivity;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView==null)
			convertView=(RelativeLayout)inflater.inflate(resId, parent, false);
	
		String currentItem = this.getItem(position);
		//get size element
		TextView sizeCell = ((TextView)convertView.findViewById(R.id.SizeCellTextLabel));
		
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "Novecentowide-DemiBold.otf");
		sizeCell.setTypeface(font);
		sizeCell.setText(currentItem);
		
		//get add to cart element
		ImageButton okBtn = ((ImageButton)convertView.findViewById(R.id.SizeCellOkBtn));
		
		//DRAW SELECTED
		if(selectedPos==position){
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.sizes_selected_backgrond));
			okBtn.setVisibility(View.VISIBLE);
		}else{
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.sizes_background));
			okBtn.setVisibility(View.INVISIBLE);
		}
		
		//SET FOR BUTTONS
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rootActivity.addToCart(position);
				
			}
		});
		
		//SET FOR CELLS
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedPos = position;
				notifyDataSetChanged();
			}
		});
		
		
		return convertView;
	}

}
