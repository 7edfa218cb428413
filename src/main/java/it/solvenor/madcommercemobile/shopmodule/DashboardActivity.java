/*
 * Account dashboard screen showing five fixed rows, each of which opens a localized web page in
 * WebBasedActivity, plus back and logout buttons. DashboardAdapter has no backing data: it draws
 * each row's icon and texts from its position, and getCount fixes the row count at five. The item
 * click listener maps the same positions to page paths, so the two switches must stay in the same
 * order. Logout calls the shared sync manager's doLogout, removes the stored account keys from
 * preferences and closes the screen.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

public class DashboardActivity extends FragmentActivity {
	
	private ListView listView;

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
		
		setContentView(R.layout.dashboard_activity_layout);
		
		Typeface font = CommonUtilities.noveFont;
		
		Button backBtn = (Button)findViewById(R.id.modalDialogFragmentBackBtn);
		backBtn.setTypeface(font);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Button logoutBtn = (Button)findViewById(R.id.logout_button);
		logoutBtn.setTypeface(font);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// syncManager is a static field of ShopActivity, so this logs out through the
				// instance shared with that screen.
				ShopActivity.syncManager.doLogout();
			
				final SharedPreferences prefs = getSharedPreferences("madcommercemobile", MODE_PRIVATE);
				
				SharedPreferences.Editor prefsEditor = prefs.edit();
				
				// Removes only these four account keys; any other keys in the "madcommercemobile"
				// preferences are kept.
				prefsEditor.remove("account_id");
				prefsEditor.remove("user_account");
				prefsEditor.remove("account_name");
				prefsEditor.remove("account_pwd");
				
				// commit writes the changes synchronously, so they are stored before the activity
				// finishes.
				prefsEditor.commit();
					
				finish();
			}
		});
		
		TextView titleLabel = (TextView)findViewById(R.id.DashBoardTitleView);
		titleLabel.setTypeface(font);
		
		listView = (ListView)findViewById(R.id.DashboardListView);
		// No list is passed because rows are drawn from their position alone and the count is
		// fixed in getCount.
		listView.setAdapter(new DashboardAdapter(this, null));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				// Positions must follow the order used in DashboardAdapter.getView: 0 personal
				// details, 1 shipping, 2 history, 3 password, 4 contacts.
				switch(position)
				{
					case 0:
						Intent wIntent = new Intent(getBaseContext(), WebBasedActivity.class);
						// Each case passes a relative path through getAbsoluteLocalizedUrl and
						// hands the result to WebBasedActivity as page_url.
						wIntent.putExtra("page_url", MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("accounts/social"));
						startActivity(wIntent);
						break;
					case 1:
						Intent sIntent = new Intent(getBaseContext(), WebBasedActivity.class);
						sIntent.putExtra("page_url", MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("addresses/add"));
						startActivity(sIntent);
						break;
						
					case 2:
						Intent oIntent = new Intent(getBaseContext(), WebBasedActivity.class);
						oIntent.putExtra("page_url", MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("documents/index/orders"));
						startActivity(oIntent);
						break;
						
					case 3:
						Intent pIntent = new Intent(getBaseContext(), WebBasedActivity.class);
						pIntent.putExtra("page_url", MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("accounts/dashboard"));
						startActivity(pIntent);
						break;
					case 4:
						Intent cIntent = new Intent(getBaseContext(), WebBasedActivity.class);
						cIntent.putExtra("page_url", MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("mails/form/"));
						startActivity(cIntent);
						break;
				}
			}
		});
	}
	
	/**
	 * Stateless adapter whose rows are decided entirely by position.
	 */
	private class DashboardAdapter extends ArrayAdapter<Object>
	{
		private LayoutInflater inflater;

		public DashboardAdapter(Context context, List<Object> objects) {
			super(context, R.layout.dashboard_cell_layout, objects);
			inflater = LayoutInflater.from(context);
		}	

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused as they are, and every field is set again below, so nothing
			// from an earlier row carries over.
			if (convertView == null)
		      convertView = (RelativeLayout)inflater.inflate(R.layout.dashboard_cell_layout, parent, false);
			
			ImageView imgView = (ImageView)convertView.findViewById(R.id.DashboardCellImgView);
			TextView titleLabel = (TextView)convertView.findViewById(R.id.DashboardCellTitleLabel);
			TextView descriptionLabel = (TextView)convertView.findViewById(R.id.DashboardCellDescriptionLabel);
			
			Typeface font = CommonUtilities.noveFont;
			
			titleLabel.setTypeface(font);
			descriptionLabel.setTypeface(font);
			
			// Only positions 0 to 4 occur, because getCount returns 5.
			switch(position)
			{
				case 0:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.personal_details));
					titleLabel.setText(getResources().getString(R.string.p_details_title));
					descriptionLabel.setText(getResources().getString(R.string.p_details_desc));
					break;
				case 1:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.shipping));
					titleLabel.setText(getResources().getString(R.string.shipping_title));
					descriptionLabel.setText(getResources().getString(R.string.shipping_desc));
					break;
				case 2:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.history));
					titleLabel.setText(getResources().getString(R.string.history_title));
					descriptionLabel.setText(getResources().getString(R.string.history_desc));
					break;
				case 3:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.password));
					titleLabel.setText(getResources().getString(R.string.password_title));
					descriptionLabel.setText(getResources().getString(R.string.password_desc));
					break;
				case 4:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.contacts_dash));
					titleLabel.setText(getResources().getString(R.string.contacts_title));
					descriptionLabel.setText(getResources().getString(R.string.contacts_desc));
					break;
			}
			
			return convertView;
		}

		@Override
		public int getCount() {
			// Fixed to match the five cases in getView and in the click listener.
			return 5;
		}
	}
}
