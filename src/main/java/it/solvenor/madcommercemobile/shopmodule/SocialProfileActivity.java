/*
 * Shows a social profile screen for the account id and public flag in the launching intent's
 * extras. Buttons open follower or following lists and the account's wishlists, each in a new
 * activity that receives the account id. Only the wishlist screen also receives the public flag.
 * onStart and onStop report the screen to Google Analytics through EasyTracker.
 */
package it.solvenor.madcommercemobile.shopmodule;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.wise.R;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

public class SocialProfileActivity extends FragmentActivity{

	public static final String ACCOUNT_ID = "account_id";
	public static final String IS_PUBLIC = "public";
	
	private int accountId = 0;
	private boolean isPublic = false;
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the intent has no extras, and then these calls throw. A
		// missing key reads as 0 or false.
		accountId = extras.getInt(ACCOUNT_ID);
		isPublic = extras.getBoolean(IS_PUBLIC);
		
		setContentView(R.layout.social_profile_layout);
		
		Button backBtn = (Button) findViewById(R.id.modalDialogFragmentBackBtn);
		backBtn.setTypeface(CommonUtilities.noveFont);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		findViewById(R.id.followersBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserList(UserListActivity.FOLLOWERS);
			}
		});
		findViewById(R.id.followingsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserList(UserListActivity.FOLLOWINGS);
			}
		});
		findViewById(R.id.wishlistsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent wIntent = new Intent(SocialProfileActivity.this, SocialWishlistActivity.class);
				wIntent.putExtra(SocialWishlistActivity.ACCOUNT_ID, accountId);
				wIntent.putExtra(SocialWishlistActivity.IS_PUBLIC, isPublic);
				startActivity(wIntent);
			}
		});
	}
	
	private void openUserList(String listType) {
		Intent uIntent = new Intent(this, UserListActivity.class);
		// The list type is passed as the key of an extra whose value is true, not as a value under
		// a fixed key.
		uIntent.putExtra(listType, true);
		uIntent.putExtra(UserListActivity.ACCOUNT_ID, accountId);
		startActivity(uIntent);
	}
}
