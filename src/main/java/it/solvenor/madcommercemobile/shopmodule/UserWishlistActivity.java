/*
 * Shows one wishlist's products as rows of up to ten thumbnails each, and lets the owner delete
 * items. onCreate reads the wishlist details from the intent extras, builds the header and shows a
 * busy overlay, then requestData fetches the products. parseWishlist turns the JSON into
 * ItemElement objects and fillOutView binds them through WishlistAdapter. The edit and confirm
 * buttons flip isEditing and redraw the list so each thumbnail's delete button shows or hides. A
 * delete posts to the server and, on success, calls requestData again so the whole list reloads;
 * each handler here ends by hiding the busy overlay, directly or through fillOutView.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWishlistActivity  extends FragmentActivity {
	
	/**
	 * Keys for the intent extras onCreate reads: the wishlist name, its public and foreign flags,
	 * its id, and the owner's name and thumbnail URL.
	 */
	public static String WISHLIST_NAME = "wishlist_name";
	public static String WISHLIST_IS_PUBLIC = "wishlist_is_public";
	public static String WISHLIST_IS_FOREIGN = "wishlist_is_foreign";
	public static String WISHLIST_WISH_ID = "wishlist_wish_id";
	public static String WISHLIST_USER_NAME = "wishlist_user_name";
	public static String WISHLIST_USER_THUMB = "wishlist_user_thumb";

	/**
	 * Container found lazily by getTopView; busyView is the loading overlay added into it.
	 */
	ViewGroup topView;
	ViewGroup busyView;
	
	/**
	 * isPublic picks the API paths in requestData and removeItemWithId, isForeign hides the edit
	 * button, and isEditing is read by WishlistAdapter.getView to show delete buttons.
	 */
	public Boolean isPublic = false;
	public Boolean isForeign = false;
	public Boolean isEditing = false;
	/**
	 * Sent to the server only when isPublic is true; stays 0 if the extra is absent.
	 */
	private int wishId = 0;
	
	private MadCommerceMobileAPIClient syncClient = MadCommerceMobileAPIClient.sharedClient();
	
	private WishlistAdapter mAdapter;	
	/**
	 * Shared with WishlistAdapter, whose constructor hands it to ArrayAdapter and whose getView
	 * and getCount read it, so it must be set before the adapter is built.
	 */
	private List<ItemElement> mSourceArray;
    private TextView countLabel;
    private ListView listView;
    
    private ImageButton mEditButton;
    private ImageButton mConfirmButton;
	
	/**
	 * Looks the container up once and caches it; only valid after setContentView has run.
	 */
	private ViewGroup getTopView() {
		if (topView==null) topView = (ViewGroup) findViewById(R.id.WishlistTopView);
		return topView;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
 
	@Override
	public void onStop() {
		super.onStop();
		// Cancels in-flight requests started with the same base context that requestData and
		// removeItemWithId pass to the client.
		syncClient.cancelRequests(getBaseContext(), true);
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Screens below the large size class are locked to portrait, either way up by sensor.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//get referenced item
		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show, so the activity finishes and the rest of setup
		// is skipped.
		if (extras==null) {
			finish();
		} else {
			String wishName = extras.getString(WISHLIST_NAME);
			// A missing boolean extra reads as false and a missing int as 0.
			isPublic = extras.getBoolean(WISHLIST_IS_PUBLIC);
			isForeign = extras.getBoolean(WISHLIST_IS_FOREIGN);
			wishId = extras.getInt(WISHLIST_WISH_ID);
			String userName = extras.getString(WISHLIST_USER_NAME);
			String userImage = extras.getString(WISHLIST_USER_THUMB);
			
			
			setContentView(R.layout.user_wishlist_activity_layout);
			
			// The overlay fills the top view and stays visible until a request callback hides it.
			busyView = (RelativeLayout)getLayoutInflater().inflate(R.layout.busy_layout, null);
			LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			busyView.setLayoutParams(rParams);
			
			ImageView loadingImg = (ImageView)busyView.findViewById(R.id.LoadingImageView);
			
			AnimationDrawable loadingAnim = (AnimationDrawable) loadingImg.getBackground();
			// The loading image's background animation is started only if one is present.
			if (loadingAnim!=null) loadingAnim.start();
			
			getTopView().addView(busyView);
			
			Typeface font = CommonUtilities.noveFont;
			Typeface boldFont = CommonUtilities.noveFontBold;
			
			Button backBtn = (Button)findViewById(R.id.modalDialogFragmentBackBtn);
			backBtn.setTypeface(font);
			backBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
			//get img
			ImageView imgView = (ImageView)findViewById(R.id.WishlistActivityAvatarView);
			ImageLoader imgLoader = ImageLoader.getInstance();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
	        .cacheOnDisc(true)
	        .build();
			
			Log.d("wishlist_debug",""+userImage);
			
			// Spaces are percent-encoded before loading; with no thumbnail URL the avatar view is
			// left as the layout set it.
			if (userImage!=null) imgLoader.displayImage(userImage.replace(" ", "%20"), imgView, options);
			
			TextView userLabel = (TextView)findViewById(R.id.WishlistActivityUserLabel);
			TextView nameLabel = (TextView)findViewById(R.id.WishlistActivityNameLabel);
			countLabel = (TextView)findViewById(R.id.WishlistActivityCounterLabel);
			
			nameLabel.setTypeface(boldFont);
			countLabel.setTypeface(boldFont);
			userLabel.setTypeface(font);
			
			nameLabel.setText(wishName);
			userLabel.setText("By "+userName);
			
			listView = (ListView)findViewById(R.id.WishlistActivityListView);
			
			mEditButton = (ImageButton)findViewById(R.id.WishlistEditButton);
			mConfirmButton = (ImageButton)findViewById(R.id.WishlistConfirmButton);
			
			// A wishlist marked foreign hides the edit button, so edit mode can't be entered.
			if (isForeign) {
				mEditButton.setVisibility(View.INVISIBLE);
			}
			
			mEditButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isEditing = true;					
					mEditButton.setVisibility(View.INVISIBLE);
					mConfirmButton.setVisibility(View.VISIBLE);
					// invalidateViews redraws the visible rows, so getView re-reads isEditing and
					// shows the delete buttons.
					listView.invalidateViews();
					
				}
			});
			
			mConfirmButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isEditing = false;		
					mEditButton.setVisibility(View.VISIBLE);
					mConfirmButton.setVisibility(View.INVISIBLE);
					listView.invalidateViews();					
				}
			});
			
			// Runs last, after every view the callbacks touch has been looked up.
			requestData();
		}		
	}

	private void requestData() {
		
		String wishRequest;
		
		// With isPublic false the path carries no id; otherwise wishId is appended, e.g. wishId 42
		// gives api/wishlists/itemmobile/42.
		if (isPublic==false) {
			wishRequest = "api/wishlists/itemmobile/";
		} else {
			wishRequest = "api/wishlists/itemmobile/"+wishId;
		}
		
		syncClient.get(getBaseContext(), syncClient.getAbsoluteUrl(wishRequest), null, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONArray responseJSON) {
				//should never be array!
				
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {				
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onFailure(Throwable error, JSONArray content) {
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onFailure(Throwable error, JSONObject content) {
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onFailure(Throwable error) {
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onSuccess(JSONObject jsonObj) {
				// An error key triggers a token refresh and leaves the list as it was instead of
				// parsing.
				if (jsonObj.has("error")) {
					//relog
					MadCommerceMobileAPIClient.sharedClient().getNewToken();
					busyView.setVisibility(View.INVISIBLE);
				}  else
				{
					parseWishlist(jsonObj);
				}
			}
		});
	}
	
	/**
	 * Builds one ItemElement per entry of the products array; a JSONException stops the loop, and
	 * the products parsed before it are still passed on and shown. availSizes is left empty.
	 */
	private void parseWishlist(JSONObject JSON) {
		List<ItemElement> receivedProducts = new ArrayList<ItemElement>();
		try {
			JSONArray jArray = JSON.getJSONArray("products");
			for (int i=0; i<jArray.length();i++) {
				
				JSONObject jsonElement = jArray.getJSONObject(i);
				ItemElement pEl = new ItemElement();
				
				pEl.productId = jsonElement.getInt("product_id");
				pEl.brandId = jsonElement.getInt("brand_id");
				pEl.dis1 = jsonElement.getInt("discount");
				pEl.productName = jsonElement.getString("name");
				pEl.brandName = jsonElement.getString("brand_name");
				
				pEl.finalPrice = jsonElement.getDouble("finalprice");
				pEl.finalWVat = jsonElement.getDouble("finalpricewvat");
				pEl.price = jsonElement.getDouble("price");
				pEl.priceWVat = jsonElement.getDouble("pricewvat");
				
				pEl.availSizes = new ArrayList<>();
				pEl.imgArray = new ArrayList<String>();
				
				JSONArray imgArray = jsonElement.getJSONArray("thumbs");
				// Thumbnail URLs are kept in server order; getView only displays the first.
				for (int j=0; j<imgArray.length();j++) {
					pEl.imgArray.add(imgArray.getString(j));
				}
				
				receivedProducts.add(pEl);
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		//fill out view
		fillOutView(receivedProducts);
	}
	
	private void fillOutView(List<ItemElement> sourceArray) {
		// Stored before the adapter is built because the adapter's constructor hands mSourceArray
		// to ArrayAdapter; the label counts items, not rows.
		mSourceArray = sourceArray;
		
		countLabel.setText(mSourceArray.size() + " " + getResources().getString(R.string.items));
		mAdapter = new WishlistAdapter(this, R.layout.pattern_cell);
		listView.setAdapter(mAdapter);
		
		busyView.setVisibility(View.INVISIBLE);
	}
	

	/**
	 * Shows the overlay and posts the removal of one product; on success requestData reloads the
	 * list, and its fillOutView hides the overlay. With isPublic false the wishlist segment is 0,
	 * e.g. product 7 gives /api/wishlists/remove/0/7.
	 */
	public void removeItemWithId(int id) {
		
		busyView.setVisibility(View.VISIBLE);
		
		String delRequest;
		
		if (isPublic==false) {
			delRequest = "/api/wishlists/remove/0/"+id;
		} else {
			delRequest = "/api/wishlists/remove/"+wishId+"/"+id;
		}
		
		syncClient.post(getBaseContext(), syncClient.getAbsoluteUrl(delRequest), null, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONArray responseJSON) {
				//should never be array!
				
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {				
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onFailure(Throwable error, JSONArray content) {
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onFailure(Throwable error, JSONObject content) {
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onFailure(Throwable error) {
				busyView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onSuccess(JSONObject jsonObj) {
				if (jsonObj.has("error")) {
					//relog
					MadCommerceMobileAPIClient.sharedClient().getNewToken();
					busyView.setVisibility(View.INVISIBLE);
				}  else
				{
					// Reloads the whole wishlist rather than removing the row locally.
					requestData();
				}
			}
		});

	}
	
   /**
    * Each list row holds ten thumbnail slots; row n shows items 10n to 10n+9 of mSourceArray.
    */
   private class WishlistAdapter extends ArrayAdapter<ItemElement> {
	   
	   	private int resId;
		private LayoutInflater inflater;
		
		public WishlistAdapter(Context context, int resource) {
			super(context, resource, mSourceArray);
			resId = resource;
			inflater = getLayoutInflater();
		}
		   
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView = convertView;
			
			if (rowView == null) {
				// A recycled row view is reused; only a new one is inflated.
				rowView = (RelativeLayout)inflater.inflate(resId, parent, false);
			}
			
			// carveDeleteButtons also hides every delete button, so a recycled row starts with
			// none showing.
			List<ImageButton> delBtns = carveDeleteButtons(rowView);
			List<ImageView> images = carveImageView(rowView);			
			
			// each row shows up to 10 items
			int rowMofidier = position*10;
			
			ImageLoader imgLoader = ImageLoader.getInstance();
			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
	        .cacheOnDisc(true)
	        .build();
			
			int i = 0;
			
			// Fills slots while items remain, e.g. with 23 items row 2 has rowMofidier 20, so
			// slots 0 to 2 show items 20 to 22 and the loop stops at i = 3.
			for (;i<10 && (i+rowMofidier)<mSourceArray.size();i++) {
				ImageView img = images.get(i);
				ImageButton del = delBtns.get(i);
				
				// Final so the click listeners below capture this slot's item.
				final ItemElement item = mSourceArray.get(i+rowMofidier);
				
				img.setVisibility(View.VISIBLE);
				
				// Only the first thumbnail URL is shown, with spaces percent-encoded.
				if (item.imgArray!=null && item.imgArray.size()>0) imgLoader.displayImage(item.imgArray.get(0).replace(" ","%20"), img, options);
				
				if (isEditing) {					
					del.setVisibility(View.VISIBLE);
				} else {
					del.setVisibility(View.INVISIBLE);
				}
				
				// Listeners are set on every bind so a recycled slot acts on its current item.
				del.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeItemWithId(item.productId);
					}
				});
				
				img.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the item's detail page, passing its product id under product_id.
						Intent intent = new Intent(getApplicationContext(), ItemDetailActivity.class);
						intent.putExtra("product_id", item.productId);
						startActivity(intent);
					}
				});
			}
			
			// Hides the slots left unused, e.g. slots 3 to 9 in that last row of 23 items.
			for (;i<10;i++) {
				images.get(i).setVisibility(View.INVISIBLE);
				delBtns.get(i).setVisibility(View.INVISIBLE);
			}
			
			return rowView;
		}
		
		@Override
		public int getCount() {
			// Counts rows, not items: ceil(size / 10), e.g. 23 items give 3 rows and 0 items give
			// 0.
			return (int) Math.ceil((float)mSourceArray.size()/10.0f);
		}
		
		/**
		 * Image slots are found by string tag, "10" to "19", in the row layout.
		 */
		private List<ImageView> carveImageView(View v) {
			List<ImageView> images = new ArrayList<ImageView>();
			
			for (int i=0; i<10;i++) {
				ImageView img = (ImageView) v.findViewWithTag(""+(i+10));
				images.add(img);
			}
			
			return images;
		}
		
		/**
		 * Delete buttons use tags "20" to "29", so button i sits with image i.
		 */
		private List<ImageButton> carveDeleteButtons(View v) {
			List<ImageButton> delBtns = new ArrayList<ImageButton>();
			
			for (int i=0; i<10;i++) {
				ImageButton btn = (ImageButton) v.findViewWithTag(""+(i+20));
				delBtns.add(btn);
				btn.setVisibility(View.INVISIBLE);
			}			
			
			return delBtns;
		}
	   
   }
	
}
