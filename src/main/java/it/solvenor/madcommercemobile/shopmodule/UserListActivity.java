/*
 * Shows a paged list of users: the accounts that wishlisted a product, or the followers or
 * followed accounts of an account, chosen by boolean extras of the starting intent. onCreate reads
 * the extras, covers the screen with a busy overlay, binds a UserListAdapter to mSourceArray and
 * requests the first page. requestData builds the path and paging query and hands a JSON array
 * reply to parseUsers, which appends the users and removes the overlay; failures go to showError.
 * Later pages are started by the adapter, which sets the shared isLoading flag and calls lazyLoad;
 * an empty page sets isEnd and stops paging.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListActivity extends FragmentActivity {

	/**
	 * The three boolean keys choose which list is shown; the two int keys carry the product or
	 * account whose users are listed.
	 */
	public static final String PRODUCT_LIST = "is_product_list";
	public static final String FOLLOWERS = "is_followers";
	public static final String FOLLOWINGS = "is_followings";
	public static final String PRODUCT_ID = "product_id";
	public static final String ACCOUNT_ID = "account_id";
	

	//UI
	ListView mListView;
	UserListAdapter mAdapter;
	/**
	 * Backing list shared with the adapter; rows are only ever appended, so a position from the
	 * list view maps straight to the tapped user.
	 */
	List<UserElement> mSourceArray;
	ViewGroup topView;
	ViewGroup busyView;

	//userlist type 
	private Boolean isFollowers = false;
	/**
	 * Only one type is expected. If several are set, requestData prefers the product list, then
	 * followers, while parseUsers and the layout choice check followers and followings first.
	 */
	private Boolean isFollowings = false;
	private Boolean isProductList = false;
	
	//status var
	public Boolean isEnd = false;
	/**
	 * Together with isEnd above, written by both this activity and the adapter: isLoading blocks a
	 * second page request while one is pending, and isEnd stops paging for good.
	 */
	public Boolean isLoading = false;
	
	//external id
	private int productId = 0;
	/**
	 * An id missing from the extras stays 0 and is sent as 0 in the request path.
	 */
	private int accountId = 0;
	
	MadCommerceMobileAPIClient syncClient = MadCommerceMobileAPIClient.sharedClient();

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Requests are issued with the base context, so cancelling with that same context drops
		// any page still in flight when the screen stops; onRestart asks for it again.
		syncClient.cancelRequests(this.getBaseContext(), true);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A page still marked as loading here did not finish before the screen stopped, so it is
		// requested again.
		if(isLoading){
			requestData();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		
		// Absent keys keep the field defaults: false for the flags, 0 for the ids.
		if(extras.containsKey(PRODUCT_LIST)){
			isProductList = extras.getBoolean(PRODUCT_LIST);
		}
		
		if(extras.containsKey(FOLLOWINGS)){
			isFollowings = extras.getBoolean(FOLLOWINGS);
		}

		if(extras.containsKey(FOLLOWERS)){
			isFollowers = extras.getBoolean(FOLLOWERS);
		}
		
		if(extras.containsKey(PRODUCT_ID)){
			productId = extras.getInt(PRODUCT_ID);
		}
		
		if(extras.containsKey(ACCOUNT_ID)){
			accountId = extras.getInt(ACCOUNT_ID);
		}
		

		setContentView(R.layout.products_table_layout);

		//Setup busy view
		busyView = (RelativeLayout) getLayoutInflater().inflate(R.layout.busy_layout, null);
		LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		busyView.setLayoutParams(rParams);
		ImageView loadingImg = (ImageView) busyView.findViewById(R.id.LoadingImageView);
		AnimationDrawable loadingAnim = (AnimationDrawable) loadingImg.getBackground();
		if(loadingAnim!=null){
			loadingAnim.start();
		}
		// The busy overlay covers the top container until the first response has been parsed or
		// has failed.
		this.getTopView().addView(busyView);

		//Setup list and adapter
		mListView = (ListView) findViewById(R.id.products_list);

		//back button
		Typeface font = CommonUtilities.noveFont;
		Button backBtn = (Button) findViewById(R.id.modalDialogFragmentBackBtn); 
		backBtn.setTypeface(font);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Remove the modal window by back button
				onBackPressed();

			}
		});

		mSourceArray = new ArrayList<UserElement>();
		// Followers and followings use the follow cell, whose rows also show liked-item images;
		// the product wishlist uses the plain user cell.
		mAdapter=new UserListAdapter(this.getBaseContext(),(isFollowers || isFollowings )?R.layout.follow_cell_layout:R.layout.user_cell_layout,mSourceArray);
		mAdapter.setRootActivity(this);

		mListView.setAdapter(mAdapter);

		// The first request runs with an empty list, so it carries no paging parameters. It is
		// marked loading as the adapter marks the later pages.
		isLoading = true;
		requestData();
		setupView();

	}

	private ViewGroup getTopView(){
		if(topView==null){
			topView = (ViewGroup)findViewById(R.id.ProductsListTopContainer);
		}
		return topView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Screens smaller than the large size class are locked to portrait, following the sensor.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				< Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
	}
	

	private void setupView(){

		//Setup item click event
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
				UserElement userTapped = mSourceArray.get(pos);

				Intent sIntent = new Intent(getApplicationContext(),
						SocialProfileActivity.class);
				// Opens the tapped user's public profile by id.
				sIntent.putExtra("account_id", userTapped.userId);
				sIntent.putExtra("public", true);
				startActivity(sIntent);

			}
		});

	}
	
	private void requestData(){

		//Building queries
		String lazyParameters ="";
		// Paging starts after the first page: with 20 users loaded the query becomes
		// limit=PAGE_SIZE&offset=21.
		if(mSourceArray!=null && mSourceArray.size()>0){

			lazyParameters ="limit="+McmApplication.PAGE_SIZE+"&offset="+(mSourceArray.size()+1);
		}

		String usersRequest ="";
		// With no type flag set the path stays empty and only the query part remains.
		if(isProductList){
			usersRequest = "api/products/wishlistaccounts/"+productId;
		}else if(isFollowers){
			usersRequest = "api/accounts/followers/"+accountId;

		}else if(isFollowings){
			usersRequest = "api/accounts/followeds/"+accountId;
		}

		// The '?' is always appended, so the first request ends in a bare '?'.
		usersRequest = usersRequest +"?"+lazyParameters;

		Log.d("user_list_debug",usersRequest);

		//Requesting data
		syncClient.get(this.getBaseContext(),syncClient.getAbsoluteUrl(usersRequest), null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObj) {
				// A JSON object with "error" triggers a token refresh and ends the wait with the
				// error. The list is not updated and the request is not retried here.
				if(jsonObj.has("error")){
					MadCommerceMobileAPIClient.sharedClient().getNewToken();
					showError();
				}
			}

			@Override
			public void onSuccess(JSONArray responseJSON) {

				parseUsers(responseJSON);
			}

			@Override
			public void onFailure(Throwable error) {showError();}

			@Override
			public void onFailure(Throwable error, String content) {showError();}

			@Override
			public void onFailure(Throwable error, JSONArray content) {showError();}

			@Override
			public void onFailure(Throwable error, JSONObject content) {showError();}
		});
	}

	private void parseUsers(JSONArray JSON){

		Log.d("user_list_debug",JSON.toString());
		JSONObject jsonElement;
		List<UserElement> receivedUsers = new ArrayList<UserElement>();

		// A malformed element ends the loop early; users parsed before it are still appended
		// below, and if there were none the list is treated as finished.
		try {
			for (int i = 0; i < JSON.length(); i++) {
				jsonElement = JSON.getJSONObject(i);

				UserElement uEl = new UserElement();
				// The id key depends on the list type: follower_id, followed_id, or account_id for
				// the product wishlist.
				if(isFollowers){
					uEl.userId = jsonElement.getInt("follower_id");	
				}else if(isFollowings){
					uEl.userId = jsonElement.getInt("followed_id");
				}else{
					uEl.userId = jsonElement.getInt("account_id");
				}				

				uEl.userName = jsonElement.getString("nickname");
				uEl.name = jsonElement.getString("name");
				uEl.surname = jsonElement.getString("surname");
				uEl.thumb = jsonElement.getString("thumb");
				// Only the value 1 means the current account follows this user.
				uEl.following = jsonElement.getInt("is_following") == 1;

				JSONArray imgArray = jsonElement.getJSONArray("likes");

				for (int j = 0; j < imgArray.length(); j++){
					uEl.likesImages.add(imgArray.getString(j));
				}


				receivedUsers.add(uEl);
			}
		

		} catch (JSONException e) {      
			e.printStackTrace();
		}  

		// An empty page is read as the end of the list, so the adapter stops asking for more.
		if(receivedUsers.size()==0){
			isLoading = false;
			isEnd = true;
		}
		else{
			mSourceArray.addAll(receivedUsers);
			mAdapter.notifyDataSetChanged();
			isLoading = false;
		}
		
		// Reached for every parsed reply, so the overlay also leaves after later pages and empty
		// ones.
		this.getTopView().removeView(busyView);
		
	}

	/**
	 * A failed page: the overlay goes, the error shows, and scrolling may ask for the page again.
	 */
	private void showError(){
		isLoading = false;
		this.getTopView().removeView(busyView);
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
	}

	/**
	 * Called by the adapter after it has already set isLoading.
	 */
	public void lazyLoad(){		
		
		requestData();
		
	}




}
