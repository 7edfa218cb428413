/*
 * Renders each cart line as a list row and sends its quantity buttons back to the owning cart
 * screen. The constructor takes the hosting CartActivity from the context and reads a currency
 * conversion factor and symbol from preferences. getView reuses or inflates a row, fills in name,
 * brand, size, quantity and converted prices, and shows either the stepper and delete button or
 * the unit-price label, depending on rootActivity.isEditing(). Minus, plus and delete each call
 * rootActivity.updateCartRow with the row's ids and the new quantity; the adapter itself does not
 * edit the items.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

public class CartListAdapter extends ArrayAdapter<ItemElement>  {

	private int resId;
	private LayoutInflater inflater;


	//http Request
	private MadCommerceMobileAPIClient syncClient;

	private CartActivity rootActivity ;

	/**
	 * Multiplier applied to every price shown; it is 1 when the preferences hold no
	 * currency_conversion.
	 */
	private float conversion;

	private String currencySymbol;

	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled, so each view below is set again on every call; anything not set here
		// would keep the previous item's value.
		if (convertView == null) {

			convertView = (RelativeLayout)inflater.inflate(resId, parent, false);

		}
		final ItemElement item = getItem(position);
		ImageView imgView = (ImageView)convertView.findViewById(R.id.CartCellImageView);
		TextView pName = (TextView)convertView.findViewById(R.id.CartCellProductLabel);
		TextView bName = (TextView)convertView.findViewById(R.id.CartCellBrandLabel);
		TextView priceLbl = (TextView)convertView.findViewById(R.id.CartCellTotalLabel);
		TextView unitLbl = (TextView)convertView.findViewById(R.id.CartCellUnitLabel);
		TextView sizeLbl = (TextView)convertView.findViewById(R.id.CartCellSizeLabel);
		TextView qtyLbl = (TextView)convertView.findViewById(R.id.CartCellQtyLabel);
		ImageButton delBtn = (ImageButton)convertView.findViewById(R.id.CartCellDeleteButton);


		Typeface font = CommonUtilities.noveFont;
		Typeface mFont = CommonUtilities.noveFontMedium;
		Typeface eFont = CommonUtilities.enriquetaBold;		
		
		ViewGroup stepperContainer = (ViewGroup)convertView.findViewById(R.id.CartCellStepperContainer);

		// Editing mode swaps the unit-price label for the stepper and delete button; INVISIBLE
		// keeps their space, so the row layout does not shift.
		if (rootActivity.isEditing()) {
			stepperContainer.setVisibility(View.VISIBLE);
			unitLbl.setVisibility(View.INVISIBLE);
			delBtn.setVisibility(View.VISIBLE);			
		}
		else 
		{
			stepperContainer.setVisibility(View.INVISIBLE);
			unitLbl.setVisibility(View.VISIBLE);
			delBtn.setVisibility(View.INVISIBLE);
		}


		unitLbl.setTypeface(font);
		sizeLbl.setTypeface(mFont);
		priceLbl.setTypeface(eFont);


		final Button minBtn = (Button)convertView.findViewById(R.id.CartCellMinusButton);
		final Button plusBtn = (Button)convertView.findViewById(R.id.CartCellPlusButton);
		// Buttons that cannot take focus leave it to the list row, so the row still receives list
		// item clicks.
		minBtn.setFocusable(false);
		plusBtn.setFocusable(false);

		ImageLoader imgLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.item_placeholder)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();

		//IMAGE
		if (item.imgArray.size() > 0) {					
			imgLoader.displayImage(item.imgArray.get(0),imgView,options);				
		} else {
			// A recycled row drops the earlier product's load and picture.
			imgLoader.cancelDisplayTask(imgView);
			imgView.setImageResource(R.drawable.item_placeholder);
		}


		//Cell
		pName.setText(item.productName);
		bName.setText(item.brandName);
			// Prices are finalWVat times conversion: with finalWVat 10.5, conversion 1.2, quantity
			// 3 and symbol €, the unit label reads "3 X 12.60 €" and the total "37.80 €" in a
			// locale that uses a dot for decimals.
			unitLbl.setText(String.format("%d X %.2f %s", item.productQty, (item.finalWVat*conversion),currencySymbol));
			priceLbl.setText(String.format("%.2f %s",(item.finalWVat*conversion)*item.productQty,currencySymbol));

		qtyLbl.setText(""+item.productQty);
		sizeLbl.setText(item.productSize);

		// At quantity 1 minus is disabled, so the stepper never asks for 0; removal goes through
		// the delete button, which sends quantity 0.
		if (item.productQty == 1) {
			minBtn.setEnabled(false);
		}
		else {
			minBtn.setEnabled(true);
		}

		// Listeners are set again on every call and capture this row's item, so a recycled row
		// acts on its current item, with the new quantity worked out from the item's productQty at
		// click time.
		minBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				rootActivity.updateCartRow(item.cartRowId, item.productId, item.skuId, item.productQty -1);
				
				
			}
		});
		plusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				rootActivity.updateCartRow(item.cartRowId, item.productId, item.skuId, item.productQty +1);
				
				
			}
		});
		delBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				rootActivity.updateCartRow(item.cartRowId, item.productId, item.skuId, 0);
				
				
			}
		});

		return convertView;

	}	


	public CartListAdapter(Context context, int resource,
			List<ItemElement> objects) {
		super(context,resource, objects);
		resId = resource;
		// The context must be a CartActivity, otherwise this cast throws ClassCastException.
		rootActivity = (CartActivity) context;
		inflater = LayoutInflater.from(context);

		//currency
		SharedPreferences sharedPrefs = context.getSharedPreferences("madcommercemobile",Context.MODE_PRIVATE);

		conversion = sharedPrefs.getFloat("currency_conversion", 1);
		// Falls back to "€" when no currency_symbol is stored.
		currencySymbol = sharedPrefs.getString("currency_symbol", "€");

		syncClient = MadCommerceMobileAPIClient.sharedClient();
	}


	


}
