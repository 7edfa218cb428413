/*
 * Shows a list of wishlists fetched from the server and, on a tap, either opens that wishlist or
 * posts a product into it. onCreate reads the intent options, puts a spinner over the top
 * container and calls requestData. The reply goes to parseWishlists, which fills the list through
 * SocialWishlistListAdapter and removes the spinner, or to showError. The add button slides in a
 * name field whose ok button posts a new wishlist and then reloads the list. sourceArray must be
 * the list last given to the adapter, because taps look up the wishlist by row position.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialWishlistActivity extends FragmentActivity
{
	/**
	 * Same list object the adapter shows, so a tapped row position indexes it directly; null until
	 * the first list arrives.
	 */
	List<WishlistElement> sourceArray;
	/**
	 * Client used for every request here; onStop cancels the requests made with the base context.
	 */
	MadCommerceMobileAPIClient syncClient = MadCommerceMobileAPIClient.sharedClient();

	private int productId;
	private int accountId; 
	/**
	 * When true, the list asked for is the one of accountId, the create controls are hidden and
	 * opened wishlists are marked foreign; onCreate forces it false for the logged-in account.
	 */
	private Boolean isPublic = false;
	/**
	 * When true, a tap adds productId to the tapped wishlist instead of opening it.
	 */
	private Boolean shouldAdd = false;
	
	/**
	 * Intent extra keys read in onCreate; each is optional, and a missing one leaves the field at
	 * its default.
	 */
	public static final String PRODUCT_ID = "product_id";
	public static final String ACCOUNT_ID = "account_id";
	public static final String IS_PUBLIC = "public";
	public static final String SHOULD_ADD = "should_add";
	
	ViewGroup busyView;
	ViewGroup topView;
	ViewGroup addContainer;
	
	Button addBtn;
	
	ViewGroup insertLayout;
	EditText addField;
	
	
	ListView listView;
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	  }
	  
	  @Override
		public void onStop() 
	    {
	    super.onStop();
	    // Cancels pending requests tied to this context, including the list load and the add and
	    // create posts. onRestart asks for a cancelled list load again.
	    syncClient.cancelRequests(getBaseContext(), true);
	    // Stop the analytics tracking
	    EasyTracker.getInstance(this).activityStop(this);
	  }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The spinner is still up: the list had not arrived when onStop cancelled its request.
		if (busyView.getParent() != null)
		{
			requestData();
		}
	}

	
	@Override
	  protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The launching intent is expected to carry an extras bundle, since containsKey is called
		// on it directly.
		Bundle extras = this.getIntent().getExtras();
	    if (extras.containsKey(IS_PUBLIC))
	    {
	    	isPublic = extras.getBoolean(IS_PUBLIC);
	    } 
	    if (extras.containsKey(SHOULD_ADD))
	    {
	    	shouldAdd = extras.getBoolean(SHOULD_ADD);
	    } 
	    if (extras.containsKey(ACCOUNT_ID))
	    {
	    	this.accountId = extras.getInt(ACCOUNT_ID);
	    } 
	    if (extras.containsKey(PRODUCT_ID))
	    {
	    	productId = extras.getInt(PRODUCT_ID);
	    }
	    
	    setContentView(R.layout.social_wishlist_layout);
	    
	    SharedPreferences prefs =
	    		this.getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
		// This local shadows the field: it is the stored logged-in account, 0 when none is stored.
		// For example, stored 7 and extra 7 give the private view.
		int accountId = prefs.getInt("account_id", 0);
		// The logged-in user's own wishlists are never shown as public
		if (accountId == this.accountId)
		{
			isPublic = false;
		}
		
		addBtn = (Button)findViewById(R.id.SocialListCreateButton);
		listView = (ListView)findViewById(R.id.SocialCommentsListView);
		
		// The spinner overlay covers the top container. parseWishlists removes it once a list has
		// arrived, showError when the request fails.
		busyView = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.busy_layout, null);
		// Matching the parent in both directions lets the overlay cover the whole top container.
		LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.MATCH_PARENT
		);
		busyView.setLayoutParams(rParams);
		ImageView spinner = (ImageView) busyView.findViewById(R.id.LoadingImageView);
		// The spinner image's background is a frame animation, which only plays once started.
		AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
		if (frameAnimation != null)
		{
			frameAnimation.start();
		}
		getTopView().addView(busyView);
		
		Typeface font = CommonUtilities.noveFont;
		Typeface mFont = CommonUtilities.noveFontMedium;
		
		ImageButton backBtn = (ImageButton) findViewById(R.id.modalDialogFragmentBackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
		TextView titleView = (TextView) findViewById(R.id.AddCommentTitleView);
		titleView.setTypeface(font);
		addBtn.setTypeface(mFont);
		
		addContainer = (RelativeLayout)findViewById(R.id.SocialWishlistAddContainer);
		// A public list belongs to another account, so creating a wishlist is not offered there.
		if (isPublic)
		{
			addContainer.setVisibility(View.GONE);
		}

		setupButtons();
		requestData();
	}
	
	/**
	 * Looks the container up once and caches it; onCreate, parseWishlists and showError all go
	 * through here to add or remove the spinner.
	 */
	private ViewGroup getTopView()
	{
		if (topView == null)
		{
			this.topView = (ViewGroup) findViewById(R.id.SocialWishlistsTopContainer);
		}
		return this.topView;
	}
	    
	 @Override
	 protected void onResume()
	 {
	 	super.onResume();
		// Size buckets are compared by their ordered value. Undefined, small and normal screens
		// fall below large and are locked to portrait, either way up through the sensor; large and
		// xlarge screens keep free rotation.
		if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	 }
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}
	
	/**
	 * Reverse of showAddWishlistField: over 500 ms the name row slides right by the container
	 * width while the add button returns to its place. When the animation ends the row is detached
	 * and addField is cleared, so addThisWishlist depends on the row still being shown.
	 */
	private void hideAddWishlistField()
	{
		ValueAnimator enterAnim = ObjectAnimator.ofFloat(insertLayout, "translationX", addContainer.getWidth());
		ValueAnimator exitAnim = ObjectAnimator.ofFloat(addBtn, "translationX", 0);
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(enterAnim, exitAnim);
		set.setDuration(500);
		set.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation){}
			@Override
			public void onAnimationRepeat(Animator animation){}
			@Override
			public void onAnimationEnd(Animator animation)
			{
				addContainer.removeView(insertLayout);
				addField = null;
			}
			@Override
			public void onAnimationCancel(Animator arg0){}
		});
		
		set.start();
	}
	
	/**
	 * Inflates a fresh name row into addContainer on each call, wires ok to addThisWishlist and
	 * cancel to hideAddWishlistField, then slides it in.
	 */
	private void showAddWishlistField(View v)
	{
		insertLayout = (LinearLayout)this.getLayoutInflater().inflate(R.layout.social_wishlist_add_view, null);
	    addContainer.addView(insertLayout);
	    addField = (EditText)insertLayout.findViewById(R.id.AddWishlistTextField);
	    
	    ImageButton okBtn = (ImageButton)insertLayout.findViewById(R.id.AddWishlistOkBtn);
	    ImageButton cancelBtn = (ImageButton)insertLayout.findViewById(R.id.AddWishlistCancelBtn);
	    
		    okBtn.setOnClickListener(new View.OnClickListener() 
			{
	
				@Override
				public void onClick(View v)
				{
					addThisWishlist();
				}
			});
		    
	    cancelBtn.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v)
			{
				hideAddWishlistField();
			}
		});
		
		// The row starts one container width to the right, out of sight. With a 300 px container
		// it starts at x 300 and animates translationX to 0, while the add button moves to -300
		// over the same 500 ms.
		ViewHelper.setX(insertLayout, addContainer.getWidth());
		
		ValueAnimator enterAnim = ObjectAnimator.ofFloat(insertLayout, "translationX", 0);
		ValueAnimator exitAnim = ObjectAnimator.ofFloat(addBtn, "translationX", -addContainer.getWidth());
		
		AnimatorSet set = new AnimatorSet();
	    set.playTogether(enterAnim, exitAnim);
	    set.setDuration(500);
	    
	    set.start();
	}
	
	private void requestData()
	{
		// Own lists use the bare path, while a public view appends the account; accountId 42 gives
		// api/wishlists/indexmobile/42.
		String wishRequest;
		if (!isPublic)
		{
			wishRequest = "api/wishlists/indexmobile/";
		} else {
			wishRequest = "api/wishlists/indexmobile/" + accountId;
		}
		// The list arrives as a JSON array, and an object reply is only checked for "error". Every
		// failure overload ends the wait the same way, through showError.
		syncClient.get(this.getBaseContext(), syncClient.getAbsoluteUrl(wishRequest), null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray responseJSON)
			{
				parseWishlists(responseJSON);
			}
			@Override
			public void onFailure(Throwable error,String responseString){showError();}
			@Override
			public void onFailure(Throwable e,JSONArray errorResponse){showError();}
			@Override
			public void onFailure(Throwable e,JSONObject errorResponse){showError();}
			@Override
			public void onFailure(Throwable e){showError();}
			@Override
			public void onSuccess(JSONObject jsonObj)
			{
				// An object reply holding "error" triggers a new token request and ends the wait
				// with the error. The list is not requested again here.
				if (jsonObj.has("error"))
				{
					MadCommerceMobileAPIClient.sharedClient().getNewToken();
					showError();
				}
			}
		});
	}
	
	/**
	 * Builds a fresh list, then hands it to a new adapter and removes the spinner. An element
	 * missing id or name is logged and skipped, so the list can be shorter than the reply. An
	 * empty reply gives an empty list.
	 */
	private void parseWishlists(JSONArray JSON)
	{
		Log.d("wishlists_debug", JSON.toString());
		List<WishlistElement> receivedWishlists = new ArrayList<WishlistElement>();
		for (int i = 0; i < JSON.length(); i++)
		{
			try
			{
				JSONObject jsonElement = JSON.getJSONObject(i);
				WishlistElement wEl = new WishlistElement();
				wEl.wId = jsonElement.getInt("id");
				wEl.wNAme =  jsonElement.getString("name");
				receivedWishlists.add(wEl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// sourceArray and the adapter share this one list, which keeps tap positions and rows
		// aligned.
		sourceArray = receivedWishlists;
		listView.setAdapter(new SocialWishlistListAdapter(this,
				R.layout.socialwishlist_cell_layout,
				receivedWishlists));
		
		getTopView().removeView(busyView);
	}
	
	/**
	 * Removes the spinner and shows the generic error string as a long toast.
	 */
	private void showError()
	{
		getTopView().removeView(busyView);
		Toast.makeText(getBaseContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
	}
	
	private void setupButtons()
	{
		this.addBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAddWishlistField(v);
			}
		});
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter,
					View v,
					int pos,
					long id)
			{
				// The tapped row's name turns white before the tap is acted on.
				TextView titleView = (TextView) v.findViewById(R.id.nameLabel);
				titleView.setTextColor(getResources().getColor(R.color.white));
				
				// Looking up by row position works because the adapter holds this same list.
				WishlistElement tappedWishlist = sourceArray.get(pos);
				// Without SHOULD_ADD, a tap opens the tapped wishlist's items, asked for by its id.
				if (shouldAdd)
				{
					doAddToWishlist(tappedWishlist.wId);
				}
				else
				{
					Intent wishIntent = new Intent(SocialWishlistActivity.this, UserWishlistActivity.class);
					wishIntent.putExtra(UserWishlistActivity.WISHLIST_NAME, tappedWishlist.wNAme);
					wishIntent.putExtra(UserWishlistActivity.WISHLIST_WISH_ID, tappedWishlist.wId);
					// The opened wishlist is always marked public; it is marked foreign only when
					// this screen shows another account's lists.
					wishIntent.putExtra(UserWishlistActivity.WISHLIST_IS_PUBLIC, true);
					wishIntent.putExtra(UserWishlistActivity.WISHLIST_IS_FOREIGN, isPublic);
					startActivity(wishIntent);
				}
			}
		});
	}
	
	/**
	 * Posts both ids as string form fields, so wishId 5 and productId 12 go out as wishlist_id=5
	 * and product_id=12. An object reply without "error" shows a toast and closes the screen. A
	 * reply with "error" only asks for a new token. Array replies and failures are only logged.
	 */
	private void doAddToWishlist(int wishId)
	{
		RequestParams postParams = new RequestParams();
		postParams.put("wishlist_id", ""+wishId);
		postParams.put("product_id", ""+productId);
		syncClient.post(this.getBaseContext(),
				syncClient.getAbsoluteUrl("api/wishlists/add/"),
				postParams,
				new JsonHttpResponseHandler()
		{
			
			@Override
			public void onSuccess(JSONArray responseJSON)
			{
				Log.d("social_wish_debug", responseJSON.toString());
			}
			
			@Override
			public void onFailure(Throwable error,String responseString)
			{
				Log.d("social_wish_debug", responseString);
			}
			
			@Override
			public void onFailure(Throwable e,JSONArray errorResponse)
			{
				Log.d("social_wish_debug", errorResponse.toString());
			}
			
			@Override
			public void onFailure(Throwable e,JSONObject errorResponse)
			{
				Log.d("social_wish_debug", e.toString());
			}
			
			@Override
			public void onFailure(Throwable e)
			{
				Log.d("social_wish_debug", e.toString());
			}

			@Override
			public void onSuccess(JSONObject response)
			{
				if (response.has("error"))
				{
					MadCommerceMobileAPIClient.sharedClient().getNewToken();
				} else {
					Toast.makeText(getBaseContext(),
							getResources().getString(R.string.list_inserted),
							Toast.LENGTH_LONG).show();
					onBackPressed();
				}
			}
		});
	}
	
	private void addThisWishlist()
	{
		// Only an empty string is refused; a name made of spaces has nonzero length and is posted.
		String toSend = this.addField.getText().toString();
		if (toSend.length() != 0)
		{
			RequestParams postParams = new RequestParams();
			postParams.put("name", this.addField.getText().toString());
			syncClient.post(this.getBaseContext(),
					syncClient.getAbsoluteUrl("api/wishlists/create/"),
					postParams,
					new JsonHttpResponseHandler()
			{
				@Override
				public void onSuccess(JSONArray responseJSON)
				{
					Log.d("social_wish_debug", responseJSON.toString());
				}
				
				@Override
				public void onFailure(Throwable error,String responseString)
				{
					Log.d("social_wish_debug", responseString);
				}
				
				@Override
				public void onFailure(Throwable e,JSONArray errorResponse)
				{
					Log.d("social_wish_debug", errorResponse.toString());
				}
				
				@Override
				public void onFailure(Throwable e,JSONObject errorResponse)
				{
					Log.d("social_wish_debug", e.toString());
				}
				
				@Override
				public void onFailure(Throwable e)
				{
					Log.d("social_wish_debug", e.toString());
				}

				@Override
				public void onSuccess(JSONObject response)
				{
					if (response.has("error"))
					{
						MadCommerceMobileAPIClient.sharedClient().getNewToken();
					} else {
						// The list is reloaded to show the new wishlist before the field slides
						// away; requestData does not put the spinner back.
						requestData();
						hideAddWishlistField();
					}
				}
			});
		}
	}
}
