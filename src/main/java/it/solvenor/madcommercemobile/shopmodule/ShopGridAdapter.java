/*
 * Binds shop items to grid cells that show an image, brand, name, price, an optional discount and
 * a likes count. The constructor reads a currency symbol and conversion rate from shared
 * preferences once, and getView multiplies each item's prices by that rate when formatting them.
 * When the cell fourth from the end is bound, getView asks the ShopGridView given to setGridView
 * for the next page, using that view's isEnd and isLoading flags.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.solvenor.madcommercemobile.AutoResizeTextView;
import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

public class ShopGridAdapter extends ArrayAdapter<ItemElement>{

	private LayoutInflater inflater;
	private int resId;
	
	/**
	 * Both are read only in the constructor, so a changed preference shows only in a newly built
	 * adapter. The defaults are the euro sign and a rate of 1, which leaves prices unchanged.
	 */
	private String currencySymbol;
	private float currencyConversion;
 	
	private ShopGridView gridView;
	
	public ShopGridAdapter(Context context, int layout, List<ItemElement> objects) {
		super(context, layout, objects);
		this.resId = layout;
		this.inflater=LayoutInflater.from(context);
		SharedPreferences sharedPrefs = context.getSharedPreferences("madcommercemobile",Context.MODE_PRIVATE);
		currencySymbol = sharedPrefs.getString("currency_symbol", "\u20AC");
		currencyConversion = sharedPrefs.getFloat("currency_conversion", 1.0f);
	}
	
	public void	setGridView(ShopGridView gridView){
		this.gridView = gridView;
	}
	
	/**
	 * convertView's ViewHolder is reused when one is given, so the lookups and font setup run only
	 * on first inflation. Everything item-specific below is set on every call, because a recycled
	 * cell still holds the last item's values.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(convertView == null){
			convertView= (RelativeLayout)inflater.inflate(resId, null);
			holder = new ViewHolder();
			
			holder.brandLabel = ((AutoResizeTextView)convertView.findViewById(R.id.ItemCellBrandLabel));
			holder.brandLabel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getContext().getResources().getDisplayMetrics()));
			holder.brandLabel.enableSizeCache(false);
			
			holder.descriptionLabel = ((TextView)convertView.findViewById(R.id.ItemCellDescriptionLabel));
			holder.likesCounter = ((TextView)convertView.findViewById(R.id.ItemCellLikesCounter));
			holder.priceLabel = ((TextView)convertView.findViewById(R.id.ItemCellPriceLabel));
			holder.imgView = ((ImageView)convertView.findViewById(R.id.ItemCellImageView));
			holder.discountLabel = (TextView)convertView.findViewById(R.id.ItemCellDiscountLabel);
			
			//set fonts
			Typeface hbFont = CommonUtilities.hbFont;
			Typeface eFont = CommonUtilities.enriquetaBold;
			holder.priceLabel.setTypeface(eFont);
			holder.discountLabel.setTypeface(eFont);
			holder.descriptionLabel.setTypeface(hbFont);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		ItemElement currentItem = this.getItem(position);
		// Clear the recycled cell's bitmap first, so it doesn't show the previous item's image.
		// With an empty imgArray the cell stays blank and the previous item's load is cancelled.
		holder.imgView.setImageBitmap(null);
		
		ImageLoader imgLoader = ImageLoader.getInstance();
		// Cells show the placeholder drawable until the image arrives, keep images in the memory
		// and disk caches, and decode them with power-of-two downsampling.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.item_placeholder)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
		if(currentItem.imgArray.size()>0)
			imgLoader.displayImage(currentItem.imgArray.get(0), holder.imgView, options);
		else
			imgLoader.cancelDisplayTask(holder.imgView);
		holder.brandLabel.setText(currentItem.brandName);
		holder.descriptionLabel.setText(currentItem.productName);
		Log.d("size_debug","pos:"+position+" size:"+holder.brandLabel.getWidth());
		
		// Only the shown prices are converted; the list element keeps the server's prices.
		double priceWVat = currentItem.priceWVat*currencyConversion;
		double finalWVat = currentItem.finalWVat*currencyConversion;
		
		// The threshold is checked on the converted list price, not the final one, so both labels
		// drop decimals together. A list price of 12000 discounted to 9600 shows 9600 with no
		// decimals, while 9999.50 keeps two. String.format uses the default locale, so the decimal
		// separator follows the device.
		if(priceWVat>=10000){
			holder.priceLabel.setText(String.format("%.0f %s", finalWVat, currencySymbol));
		}else{
			holder.priceLabel.setText(String.format("%.2f %s", finalWVat, currencySymbol));
		}
		//hide discount if discount is 0
		if(currentItem.dis1!=0){
			// Visibility is set in both branches because a recycled cell may have had the label
			// hidden.
			holder.discountLabel.setVisibility(View.VISIBLE);
			if(priceWVat>=10000){
				holder.discountLabel.setText(String.format("%.0f %s -%d%%", priceWVat, currencySymbol, currentItem.dis1));
			}else{
				holder.discountLabel.setText(String.format("%.2f %s -%d%%", priceWVat, currencySymbol, currentItem.dis1));
			}
		}else{
			// INVISIBLE rather than GONE keeps the label's space, so cells with and without a
			// discount share one layout.
			holder.discountLabel.setVisibility(View.INVISIBLE);
		}
		
		holder.likesCounter.setText(""+currentItem.likes);
		
		//set resize element
		WindowManager wm=(WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display=wm.getDefaultDisplay();
	    
	    float margins = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getContext().getResources().getDisplayMetrics());
	    // Width is half the display width minus 14dp, and height comes from itemCellHeight. On a
	    // 1080 px screen at density 3 this gives 540 - 42 = 498 px.
	    AbsListView.LayoutParams element = new AbsListView.LayoutParams(display.getWidth()/2-(int)margins, getContext().getResources().getDimensionPixelSize(R.dimen.itemCellHeight)); 
	    convertView.setLayoutParams(element);

		//here we call the next page
		//check if isEnd
		if(gridView!=null){
			if(!gridView.isEnd){
				//if we are in the fourth last element and is not already loading
				if(position==(getCount()-4)&&!gridView.isLoading){
					Log.d("lazy_debug","lazy called");
					gridView.lazyLoad();
				}
			}
		}
		
		return convertView;
	}
	
	private static class ViewHolder{
		AutoResizeTextView brandLabel;
		TextView descriptionLabel;
		TextView priceLabel;
		TextView discountLabel;
		ImageView imgView;
		TextView likesCounter;
		int position;
	}
	
	
}
