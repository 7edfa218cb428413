/*
 * Lets the user write a review text for one product and send it, while showing their saved avatar
 * cropped to a circle. onCreate reads the product id from the launching intent, builds the views
 * and wires the add button to doAddComment, which PUTs the id and the field's text through the
 * shared API client. A JSON object reply without an "error" key closes the screen through
 * onBackPressed; the other replies and failures show a toast. Requests started here are cancelled
 * in onStop, and screens smaller than large are held in portrait on each resume.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.wise.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddCommentActivity extends FragmentActivity{

	public static final String ACCOUNT_ID = "account_id";
	public static final String PRODUCT_ID = "product_id";


	/**
	 * Holds the comment body; its text is read only when the add button is pressed.
	 */
	EditText mTextField;

	/**
	 * Both stay 0 if the launching intent lacks the matching extra, and the comment is then sent
	 * with product_id 0.
	 */
	private int productId = 0,accountId = 0;
	//http Request
	MadCommerceMobileAPIClient syncClient = MadCommerceMobileAPIClient.sharedClient();

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the requests tied to this base context and interrupts a running one, so a
		// comment still being sent when the screen stops is dropped and not sent again.
		syncClient.cancelRequests(getBaseContext(), true);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras.containsKey(PRODUCT_ID)) {
			productId =  extras.getInt(PRODUCT_ID);
		}
		if (extras.containsKey(ACCOUNT_ID)) {
			accountId = extras.getInt(ACCOUNT_ID);
		}

		setContentView(R.layout.add_comment_layout);

		final Typeface font = CommonUtilities.noveFont;

		ImageButton backBtn=(ImageButton)findViewById(R.id.modalDialogFragmentBackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView titleView = (TextView)findViewById(R.id.AddCommentTitleView);
		titleView.setTypeface(font);

		mTextField = (EditText)findViewById(R.id.AddCommentTextField);
		mTextField.setTypeface(font);

		ImageButton addBtn = (ImageButton)findViewById(R.id.AddCommentAddBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doAddComment();
			}
		});

		//avatar, drawn as a circle
		ImageView avatarView = (ImageView)findViewById(R.id.AddCommentAvatarImg);
		// The avatar is loaded only when a user_thumb URL is saved; otherwise the image view keeps
		// what the layout gives it.
		SharedPreferences  prefs = getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
		if (prefs.contains("user_thumb")) {
			ImageLoader imgLoader = ImageLoader.getInstance();
			// Shows the people placeholder until the image arrives, caches it in memory and on
			// disc, and runs the circle crop before display.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.people_placeholder)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.postProcessor(new BitmapProcessor() {
				public Bitmap process(Bitmap bmp) {

					int w = bmp.getWidth();
					int h = bmp.getHeight();

					// The new bitmap starts fully transparent, so everything outside the circle
					// stays see-through.
					Bitmap roundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
					BitmapShader shader = new BitmapShader(bmp,  BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
					Paint paint = new Paint() {{	
						setAntiAlias(true);
					}};

					paint.setShader(shader);
					Canvas c = new Canvas(roundBitmap);
					// Centre and radius are integer halves of the size, and the radius uses the
					// width only: a 200x200 image gives a circle at (100,100) of radius 100
					// touching all four edges, while a 200x100 one still gets radius 100 and is
					// cut flat at top and bottom.
					c.drawCircle(w/2, h/2, w/2, paint);

					return roundBitmap;
				}
			})
			.build();
			imgLoader.displayImage(prefs.getString("user_thumb", null),avatarView,options);
			Log.d("logged_debug",prefs.getString("user_thumb", ""));
		}
	}

	@Override
	protected void onResume() {		
		super.onResume();
		// Screens whose size class is below large, so small and normal ones, are locked to
		// portrait either way up by sensor; larger screens keep the orientation set elsewhere.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	//*************ADD COMMENT

	private void doAddComment() { 


		// The product id goes as a string and the field's text goes unchanged, so an empty field
		// is sent as an empty text.
		String reqUrl = "/api/productreviews/itemmobile/";

		RequestParams putParams = new RequestParams ();
		putParams.put(PRODUCT_ID, ""+productId);
		putParams.put("text", mTextField.getText().toString());		

		syncClient.put(getBaseContext(), syncClient.getAbsoluteUrl(reqUrl), putParams, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONArray responseJSON) {

				Log.d("social_debug",responseJSON.toString());			  
				Toast.makeText(getApplicationContext(), "errore!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(Throwable throwable, String responseString ) {
				Log.d("social_debug",responseString);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(Throwable throwable, JSONArray errorResponse) {
				Log.d("social_debug",errorResponse.toString());
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(Throwable throwable, JSONObject errorResponse) {
				Log.d("social_debug", throwable.toString());
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(Throwable throwable) {
				Log.d("social_debug", throwable.toString());
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();

			}

			@Override
			public void onSuccess(JSONObject JSON) {

				// An object with an "error" key asks the shared client for a new token and shows
				// the error without resending; any other object counts as success and closes the
				// screen.
				if (JSON.has("error")) {
					MadCommerceMobileAPIClient.sharedClient().getNewToken();					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				}
				else {
					onBackPressed();					
				}
			}
		});
	}		

}
