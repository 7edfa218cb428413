/*
 * Shows a paged list of accounts fetched from the server's social timeline, with the signed-in
 * user's avatar shown above it. onCreate builds the views, adds a busy overlay and asks for the
 * first page through requestData. Each successful page goes through parseRecentlyLikes, which
 * appends to sourceArray, the same list the TimelineAdapter displays, and then refreshes the list.
 * When the row fourth from the end is drawn, TimelineAdapter.getView asks for the next page.
 * isLoading keeps two requests from overlapping, isEnd stops paging after an empty page, and
 * failed requests swap the busy overlay for an error view.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityActivity extends FragmentActivity {
	
	/**
	 * Shared API client; every request here is tagged with getBaseContext(), the same context
	 * onStop passes when cancelling.
	 */
	private MadCommerceMobileAPIClient syncClient = MadCommerceMobileAPIClient.sharedClient();
	
	/**
	 * Backing list shared with the adapter and grown only by appending; its last element's
	 * timeStamp is the cursor for the next page, and item clicks index straight into it.
	 */
	private List<RecentlyLikeAccount> sourceArray = new ArrayList<RecentlyLikeAccount>();
	/**
	 * True from the moment a request is sent until any of its response paths runs; getView reads
	 * it to avoid a second request, and onRestart reads it to resend a page that onStop cancelled.
	 */
	private Boolean isLoading = false;
	/**
	 * Set once a page yields no entries and never reset, so paging stops for the rest of this
	 * activity's life.
	 */
	private Boolean isEnd = false;
	
	private TimelineAdapter adapter;
	private ListView listView;
	private ImageButton menuBtn;
	private ViewGroup errorView;
	private ViewGroup networkErrorView;
	private ViewGroup busyView;
	private ViewGroup topView;
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Cancels this context's pending requests when the activity stops, so no response handler
		// runs after the screen is hidden. onRestart asks for a cancelled page again.
		syncClient.cancelRequests(getBaseContext(), true);
		
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The cancelled request never touched sourceArray, so requestData rebuilds the same cursor
		// and asks for the same page.
		if(isLoading)
			requestData();
	}
	
    /**
     * This is needed because we have only portrait implementations.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // On phones (screens smaller than large) we use the sensor to be able
        // to rotate in both portrait orientations.
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.community_activity_layout);
		
		Typeface font = CommonUtilities.noveFont;
		
		Button backBtn = (Button)findViewById(R.id.modalDialogFragmentBackBtn);
		backBtn.setTypeface(font);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The adapter wraps sourceArray itself, so appending to that list and calling
		// notifyDataSetChanged is enough to show new rows.
		adapter = new TimelineAdapter(getBaseContext(), R.layout.recentlylike_cell_layout, sourceArray);
		listView = (ListView)findViewById(R.id.CommunityListView);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				// The position matches sourceArray's order because the adapter shows that same
				// list.
				RecentlyLikeAccount user = sourceArray.get(position);
				
				Intent intent = new Intent(getApplicationContext(), SocialProfileActivity.class);
				intent.putExtra("account_id", user.userId);
				intent.putExtra("public", true);            
				startActivity(intent);
			}
		});
		
		menuBtn = (ImageButton)findViewById(R.id.CommunityMenuButton);
		menuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {		
				// With FLAG_ACTIVITY_CLEAR_TOP, an existing ShopActivity in the task is brought
				// back and the activities above it, this one included, are finished;
				// OPEN_MENU_ON_RELAUNCH is passed along as true.
				Intent hIntent = new Intent(getBaseContext(), ShopActivity.class);
				hIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				hIntent.putExtra(ShopActivity.OPEN_MENU_ON_RELAUNCH, true);
				startActivity(hIntent);
			}
		});
		
		errorView = (ViewGroup)findViewById(R.id.ErrorViewLayout);		  
		networkErrorView = (ViewGroup)findViewById(R.id.NetworkErrorViewLayout);
		
		ImageView avatarView = (ImageView)findViewById(R.id.CommunityAvatarView);
		SharedPreferences prefs = getSharedPreferences("madcommercemobile", MODE_PRIVATE);
		   
		avatarView.setVisibility(View.VISIBLE);
		
		ImageLoader imgLoader = ImageLoader.getInstance();    
		// The stub image shows until the download finishes, and images are cached both in memory
		// and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.people_placeholder).cacheInMemory(true).cacheOnDisc(true).build();
		
		// The busy overlay is built here rather than in the layout, then added to the top
		// container; parseRecentlyLikes or one of the error methods hides it.
		busyView = (RelativeLayout)getLayoutInflater().inflate(R.layout.busy_layout, null);
		LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		busyView.setLayoutParams(rParams);
		
		final ImageView loadImg = (ImageView)busyView.findViewById(R.id.LoadingImageView);
		// The loading animation is the ImageView's background and is started only when one is
		// present.
		final AnimationDrawable loadingAnim = (AnimationDrawable)loadImg.getBackground();
		
		if(loadingAnim != null)
			loadingAnim.start();
		
		getTopView().addView(busyView);
		
		// Spaces in the stored thumbnail URL are encoded as %20 before the loader fetches it.
		imgLoader.displayImage(prefs.getString("user_thumb", "").replace(" ", "%20"), avatarView, options);
		
		// The first page is requested only after the busy overlay is in place.
		requestData();
	}
	
	/**
	 * The busy overlay is hidden together with showing the error, so the two never appear at once.
	 */
	public void showErrorView() {
		errorView.setVisibility(View.VISIBLE);
		busyView.setVisibility(View.INVISIBLE);
	}
	
	public void showNetworkErrorView() {
		busyView.setVisibility(View.INVISIBLE);
		networkErrorView.setVisibility(View.VISIBLE);
	}
	
	public void hideErrorViews() {
		errorView.setVisibility(View.INVISIBLE);
		networkErrorView.setVisibility(View.INVISIBLE);
	}
	
	private void requestData() {		
		String lazyParameters;
		
		// When the list already holds entries, the last one's creation value is sent as the
		// cursor; with a page size of 20 and a last timestamp T, the query becomes
		// "limit=20&timestamp=T", and for the first page it is just "limit=20".
		if(sourceArray != null && sourceArray.size() > 0) {
			RecentlyLikeAccount acc = sourceArray.get(sourceArray.size()-1);
			// The page size is joined into the pattern before formatting, so %s is its only
			// placeholder and the timestamp is inserted as-is.
			lazyParameters = String.format("limit=" + McmApplication.PAGE_SIZE + "&timestamp=%s",acc.timeStamp);
		}else
			lazyParameters = "limit=" + McmApplication.PAGE_SIZE;
		
		// Set before sending, so rows drawn while waiting do not start a second request.
		isLoading = true;
		
		syncClient.get(getBaseContext(), syncClient.getAbsoluteUrl("api/social/timeline?" + lazyParameters), null, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONArray recentlyLikes) 
			{   
				// parseRecentlyLikes is the path that clears isLoading when the array response
				// arrives.
				parseRecentlyLikes(recentlyLikes);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);
				Log.d("sync_debug", "CHECK E");
				isLoading = false;
				// A status of 0 means no HTTP response came back at all, which shows the network
				// error view; any real status code shows the general error view instead.
				if(statusCode == 0)
					showNetworkErrorView();
				else
					showErrorView();
				
				abortAll();
			}
			
			// An object instead of the expected array: renew the token and show the error
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("sync_debug", "CHECK F");
				isLoading = false;
				MadCommerceMobileAPIClient.sharedClient().getNewToken();
				
				showErrorView();
				
				abortAll();
			}
			
		});
		
		Log.d("community_debug", syncClient.getAbsoluteUrl("api/social/timeline?" + lazyParameters));
	}	
	
	private void parseRecentlyLikes(JSONArray JSON)
	{
		// Entries are collected apart from sourceArray first, so the shown list grows only once
		// per page.
		List<RecentlyLikeAccount> receivedUsers = new ArrayList<RecentlyLikeAccount>();
		
		try {		
			
			// Every key read below must be present with the right type; otherwise a JSONException
			// ends the loop, keeping the entries parsed before it. For example, if the third
			// element lacks "likes", only the first two are appended.
			for(int i = 0; i < JSON.length(); i++)
			{
				JSONObject jsonElement = JSON.getJSONObject(i);
				Log.d("timeline_debug",jsonElement.toString(1));
				RecentlyLikeAccount uEl = new RecentlyLikeAccount();
				uEl.userName = jsonElement.getString("nickname");
				uEl.name = jsonElement.getString("name");
				uEl.surname = jsonElement.getString("surname");
				uEl.thumb = jsonElement.getString("thumb");
				uEl.userId = jsonElement.getInt("account_id");
				uEl.followers = jsonElement.getInt("followers");
				uEl.followings = jsonElement.getInt("followings");
				
				uEl.likes = jsonElement.getInt("likes");
				uEl.lists = jsonElement.getInt("lists");
				
				// The creation string is stored because requestData sends it back as the next
				// page's cursor.
				uEl.timeStamp = jsonElement.getString("creation");
				
				JSONArray imgArray = jsonElement.getJSONArray("last_likes");
				// Every URL in last_likes is kept, although getView shows at most three of them.
				for(int j = 0; j < imgArray.length(); j++)
					uEl.likesImages.add(imgArray.getString(j));
					
				receivedUsers.add(uEl);
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}		
		
		// An empty array, or one whose first element fails to parse, marks the end, so getView
		// requests no more pages.
		if(receivedUsers.size() == 0) {
			isLoading = false;
			isEnd = true;
		}else {
			sourceArray.addAll(receivedUsers);
			adapter.notifyDataSetChanged();
			isLoading = false;
		}
		
		// Hidden after every page, though it is visible only until the first one arrives.
		busyView.setVisibility(View.INVISIBLE);
	}
	
	private void abortAll()
	{
	}
	
	/**
	 * Looked up on first use and cached in topView afterwards.
	 */
	private ViewGroup getTopView()
	{
		if(topView == null) {
			topView = (ViewGroup)findViewById(R.id.CommunityTopContainer);
		}

		return topView;
	}
	
	/**
	 * Inner adapter that reads the activity's listView, isEnd and isLoading and calls requestData
	 * to drive paging while binding rows.
	 */
	private class TimelineAdapter extends ArrayAdapter<RecentlyLikeAccount>
	{	
		private LayoutInflater inflater;
		private int resId;

		public TimelineAdapter(Context context, int resId, List<RecentlyLikeAccount> objects) {
			super(context, resId, objects);
			this.resId = resId;
			inflater = LayoutInflater.from(context);
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused as they are, and a new row is inflated only when none is
			// offered.
			if (convertView == null)
		      convertView = (RelativeLayout)inflater.inflate(resId, parent, false);
			
			RecentlyLikeAccount item = getItem(position);

			// Load the next page when the list gets close to its end.
			if(listView != null && !isEnd && (position == getCount()-4) && isLoading == false) {
				requestData();
			}
			
			TextView userLbl = (TextView)convertView.findViewById(R.id.RecentlyCellUsernameLabel);			
			ImageView imgView = (ImageView)convertView.findViewById(R.id.RecentlyCellImageView);
			
			ImageView imgOne = (ImageView)convertView.findViewById(R.id.RecentlyCellImgOne);
			ImageView imgTwo = (ImageView)convertView.findViewById(R.id.RecentlyCellImgTwo);
			ImageView imgThree = (ImageView)convertView.findViewById(R.id.RecentlyCellImgThree);
			
			List<ImageView> imagesList = new ArrayList<ImageView>();
			
			imagesList.add(imgOne);
			imagesList.add(imgTwo);
			imagesList.add(imgThree);
			
			TextView wiseLbl = (TextView)convertView.findViewById(R.id.RecentlyCellWiseLabel);
			TextView listsLbl = (TextView)convertView.findViewById(R.id.RecentlyCellListsLabel);
			TextView badgesLbl = (TextView)convertView.findViewById(R.id.RecentlyCellBadgesLabel);
			TextView followersLbl = (TextView)convertView.findViewById(R.id.RecentlyCellFollowersLabel);
			TextView followingsLbl = (TextView)convertView.findViewById(R.id.RecentlyCellFollowingsLabel);
			
			Typeface noveFont = CommonUtilities.noveFont;
			Typeface noveBoldFont = CommonUtilities.noveFontBold;		
			
			userLbl.setTypeface(noveBoldFont);
			listsLbl.setTypeface(noveFont);
			wiseLbl.setTypeface(noveFont);
			badgesLbl.setTypeface(noveFont);
			followersLbl.setTypeface(noveFont);
			followingsLbl.setTypeface(noveFont);
			
			userLbl.setText(item.userName);
			wiseLbl.setText(item.likes + " Wise");
			listsLbl.setText(item.lists + " " + getResources().getString(R.string.lists));
			badgesLbl.setText(item.badges + " Badges");
			followersLbl.setText(item.followers + " Followers");
			followingsLbl.setText(item.followings + " Followings");
			
			ImageLoader imgLoader = ImageLoader.getInstance();    
			// People placeholder for the account avatar; the options are rebuilt below with the
			// item placeholder for the liked images.
			DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.people_placeholder).cacheInMemory(true).cacheOnDisc(true).build();
			
			imgLoader.displayImage(item.thumb.replace(" ", "%20"), imgView, options);
			
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.item_placeholder).cacheInMemory(true).cacheOnDisc(true).build();
			
			
			// i is declared outside the loop so the hiding loop below picks up at the first slot
			// left unfilled.
			int i = 0;
			// Fills at most three slots: with one image only slot 0 is shown, and with five images
			// the first three are used.
			for(i = 0; i < item.likesImages.size() && i < imagesList.size(); i++) {
				ImageView img = imagesList.get(i);
				img.setVisibility(View.VISIBLE);
				
				String imgUrl = item.likesImages.get(i);
				
				imgLoader.displayImage(imgUrl.replace(" ", "%20"), img, options);
			}
			
			// Leftover slots are hidden because a recycled row may still hold the previous item's
			// images; with one image, slots 1 and 2 become invisible.
			for(;i < 3; i++) {
				ImageView img = imagesList.get(i);
				img.setVisibility(View.INVISIBLE);
			}
				
			return convertView;
		}
	}
}
