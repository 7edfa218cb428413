/*
 * Fetches one product's reviews with a GET, turns the reply into CommentElement objects and shows
 * them through CommentListAdapter, with a button that leads to writing a review or to logging in.
 * onCreate reads the product id, adds the overlay to the top container, wires the buttons and
 * calls requestData. A JSON object reply without an "error" key passes through parseComments to
 * fillOutView, and every failure or error reply goes to showError. Whether busyView still has a
 * parent is the state the lifecycle shares: onStop cancels requests, and onRestart sends again
 * only while the overlay is attached.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the reviews of one product; a busy overlay covers the list until a reply has been parsed
 * or the request has failed.
 */
public class CommentsListActivity extends FragmentActivity {

	ListView mListView;
	Button mAddBtn;
	EditText mTextField;

	public static final String PRODUCT_ID = "product_id";
	
	
	/**
	 * Stays 0 if the intent lacks product_id, and the request then asks for product 0.
	 */
	private int productId;

	/**
	 * topView is looked up lazily by getTopView; busyView is built in onCreate.
	 */
	ViewGroup busyView, topView;

	//http Request
	MadCommerceMobileAPIClient syncClient = MadCommerceMobileAPIClient.sharedClient();

	//Adapter
	CommentListAdapter mAdapter; 

	//source array
	List<CommentElement> sourceArray = new ArrayList<CommentElement>();

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}	

	@Override
	public void onStop() {
		super.onStop();
		syncClient.cancelRequests(getBaseContext(), true);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The overlay is still up: onStop cancelled the request, so it is sent again.
		if (busyView.getParent() != null) {
			requestData();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//PRODUCT ID
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey(PRODUCT_ID)) {
			productId =  extras.getInt(PRODUCT_ID);			
		}

		setContentView(R.layout.social_comments_layout);

		// The overlay is added by code and removed by fillOutView or showError.
		busyView = (RelativeLayout) getLayoutInflater().inflate(R.layout.busy_layout, null);		
		LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT	, LinearLayout.LayoutParams.MATCH_PARENT);
		busyView.setLayoutParams(rParams);

		//imageView
		ImageView loadingImg = (ImageView)busyView.findViewById(R.id.LoadingImageView);
		// A missing background is skipped; any other background must be an AnimationDrawable or
		// the cast throws.
		AnimationDrawable loadingAnim = (AnimationDrawable)loadingImg.getBackground();
		if (loadingAnim != null) {
			loadingAnim.start();
		}

		getTopView().addView(busyView);

		final Typeface font = CommonUtilities.noveFont;
		
		Button backBtn=(Button)findViewById(R.id.modalDialogFragmentBackBtn);
		backBtn.setTypeface(font);
		backBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		//LISTA
		mListView = (ListView)findViewById(R.id.SocialCommentsListView);		

		setupButtons();


		requestData();
	}

	private ViewGroup getTopView() {
		// A null lookup is not stored, so a call before setContentView returns null and the next
		// call searches again.
		if (topView == null) {
			topView = (ViewGroup)findViewById(R.id.SocialCommentsTopContainer);
		}
		return topView;
	}

	@Override
	protected void onResume() {		
		super.onResume();
		// Screens smaller than large are held in portrait, as on the add screen.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}


	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	//*****************Request data****************************
	private void requestData() {

		// For productId 42 the path is /api/products/productreviews/42, made absolute by the
		// shared client.
		String reqUrl = "/api/products/productreviews/"+productId;

		// The request is tied to the base context, the same one onStop passes to cancelRequests.
		syncClient.get(getBaseContext(), syncClient.getAbsoluteUrl(reqUrl), null, new JsonHttpResponseHandler()
		{

			// Array replies are ignored, so then the overlay stays up; a failure ends the wait.
			@Override
			public void onSuccess(JSONArray JSON) {
			}

			@Override
			public void onFailure(Throwable throwable, String responseString ) {
				showError();
			}

			@Override
			public void onFailure(Throwable throwable, JSONArray errorResponse) {
				showError();
			}

			@Override
			public void onFailure(Throwable throwable, JSONObject errorResponse) {
				showError();
			}

			@Override
			public void onFailure(Throwable throwable) {
				showError();
			}

			@Override
			public void onSuccess(JSONObject jsonObj) {				   
				// An "error" key triggers a token refresh and ends the wait with the error; the
				// comments are not requested again.
				if (jsonObj.has("error")) {
					MadCommerceMobileAPIClient.sharedClient().getNewToken();
					showError();
				}
				else {
					parseComments(jsonObj);
				}
			}               

		});		

	}


	/**
	 * Each entry needs text, id, account_id, thumb, nickname, name and surname; the first missing
	 * or mistyped value ends the loop, and the entries parsed before it are still shown. With five
	 * entries where the third lacks surname, the list shows two; a reply without data shows an
	 * empty list. fillOutView runs in every case, so the overlay comes off.
	 */
	public void parseComments(JSONObject jsonObj) {
		List<CommentElement> receivedComments = new ArrayList<CommentElement>();

		try {
			JSONArray JSON = jsonObj.getJSONArray("data");

			for (int i= 0; i < JSON.length(); i++) {

				JSONObject o2 = JSON.getJSONObject(i);

				//COMMENT ELEMENT
				CommentElement cEl = new CommentElement();

				cEl.commentTxt = o2.getString("text");
				cEl.commentId = o2.getInt("id");

				cEl.user.userId = o2.getInt("account_id");
				cEl.user.thumb = o2.getString("thumb");
				cEl.user.userName = o2.getString("nickname");
				cEl.user.name = o2.getString("name");
				cEl.user.surname = o2.getString("surname");


				receivedComments.add(cEl);
			}


		} catch (JSONException e) {
			e.printStackTrace(); 
		}

		fillOutView(receivedComments);		

	}

	private void fillOutView(List<CommentElement> comments) {
		// The field now points at the new list; mAdapter still holds the list given in
		// setupButtons, and only the ListView gets the new adapter.
		sourceArray = comments; 

		mListView.setAdapter(new CommentListAdapter(getApplicationContext(), R.layout.comment_cell, sourceArray));	

		//remove busyView
		getTopView().removeView(busyView);

	}

	private void showError() {
		// Removing the overlay also keeps onRestart from sending the request again.
		getTopView().removeView(busyView);
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
	}

	private void setupButtons() {
		// Row taps are accepted but do nothing.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {


			}

		});

		// An empty adapter is set first, so the list has one before the reply arrives.
		mAdapter = new CommentListAdapter(getBaseContext(), R.layout.comment_cell, sourceArray);
		mListView.setAdapter(mAdapter);

		// Writing a comment needs a login, as following a user does.
		mAddBtn = (Button) findViewById(R.id.addCommentBtn);
		mAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When synchronousLogin() returns true the add screen opens with this product id;
				// when it returns false the login screen opens with pop_after set.
				if (MadCommerceMobileAPIClient.synchronousLogin()) {
					Intent aIntent = new Intent(CommentsListActivity.this, AddCommentActivity.class);
					aIntent.putExtra(AddCommentActivity.PRODUCT_ID, productId);
					startActivity(aIntent);
				} else {
					Intent lIntent = new Intent(CommentsListActivity.this, LoginActivity.class);
					lIntent.putExtra("pop_after", true);
					startActivity(lIntent);
				}
			}
		});
	}	



}
