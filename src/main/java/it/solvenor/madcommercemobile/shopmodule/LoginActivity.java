/*
 * Shows a login form, prefills it from credentials kept in the "madcommercemobile" shared
 * preferences, and posts the username and password to the account login endpoint through the
 * shared API client. A JSON object reply decides the outcome: an "error" key asks the client for a
 * new token and shows an error, and a nonzero "account_id" is stored with the username before
 * finalizeLogin either leaves the screen or opens checkout. The POP_AFTER and FINALIZE_AFTER
 * intent extras, read in onCreate, choose that last step and the address registration returns to.
 * The forgot button posts the typed username to the password-forgotten endpoint and reports its
 * "emailsent" flag, and onStop cancels pending requests.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.MadCrypto;
import it.solvenor.madcommercemobile.wise.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity
{
    /**
     * Intent extra keys read in onCreate; FINALIZE_AFTER makes a successful login open checkout
     * and points registration back at checkout, while POP_AFTER, when also true, wins in
     * finalizeLogin and simply goes back.
     */
    public static final String POP_AFTER			= "pop_after";
    public static final String FINALIZE_AFTER		= "finalize_after";

	/**
	 * Boxed flags default to false and stay false when the launching intent lacks the matching
	 * key.
	 */
	public Boolean				popAfterLogin		= false;
    public Boolean				finalizeAfterLogin	= false;

	public ShopActivity			parentActivity;

	private EditText			userField;
	private EditText			passwdField;

	private Button				loginBtn;
	private Button				registerBtn;
	private Button				forgotBtn;

	/**
	 * The same shared client sends both requests here and is told in onStop to cancel them.
	 */
	private MadCommerceMobileAPIClient	syncClient				= MadCommerceMobileAPIClient.sharedClient();

	/**
	 * When true, setupData logs in straight away from stored credentials and doLogin leaves the
	 * login button enabled.
	 */
	private Boolean				autoLogin				= false;

	@Override
	public void onStart()
	{
		super.onStart();
		// Starts analytics tracking for this screen; paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		// Cancels in-flight login and password requests that were started with the same base
		// context; true allows running ones to be interrupted.
		syncClient.cancelRequests(getBaseContext(), true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle callIntentBundle = this.getIntent().getExtras();

        // Extras are checked with containsKey, so an absent key keeps the false default rather
        // than reading one.
        if(callIntentBundle.containsKey(POP_AFTER))
            popAfterLogin = callIntentBundle.getBoolean(POP_AFTER);

        if(callIntentBundle.containsKey(FINALIZE_AFTER))
            finalizeAfterLogin = callIntentBundle.getBoolean(FINALIZE_AFTER);

		setContentView(R.layout.login_dialog_layout);

		// setup views
		userField = (EditText) findViewById(R.id.LoginActivityUserField);
		passwdField = (EditText) findViewById(R.id.LoginActivityPasswordField);
		loginBtn = (Button) findViewById(R.id.LoginActivityLoginButton);
		registerBtn = (Button) findViewById(R.id.LoginActivityRegisterButton);
		forgotBtn = (Button) findViewById(R.id.LoginActivityForgotBtn);

		TextView labelOne = (TextView) findViewById(R.id.LoginActivityLabelOne);
		TextView labelTwo = (TextView) findViewById(R.id.LoginActivityLabelTwo);
		TextView titleLabel = (TextView) findViewById(R.id.DashBoardTitleView);

		Typeface font = CommonUtilities.noveFont;

		// The on-screen back button acts exactly like the hardware back key.
		Button backBtn = (Button) this.findViewById(R.id.modalDialogFragmentBackBtn);

		backBtn.setTypeface(font);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		titleLabel.setTypeface(font);
		labelOne.setTypeface(font);
		labelTwo.setTypeface(font);
		loginBtn.setTypeface(font);
		registerBtn.setTypeface(font);
		forgotBtn.setTypeface(font);

		// fill buttons
		setupButtons();

		// setup view
		setupData();
		// Moves initial focus to the container layout instead of the first text field.
		findViewById(R.id.loginFormMainLayout).requestFocus();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Masks out the size bits of screenLayout; small and normal screens (values 1 and 2, below
		// LARGE's 3), and an undefined size of 0, are locked to portrait, allowing upside-down via
		// the sensor, while large and xlarge screens may rotate.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		if (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Only calls super, so the POP_AFTER and FINALIZE_AFTER flags read in onCreate keep their
		// values when a new intent arrives.
		super.onNewIntent(intent);
	}

	private void setupData()
	{
		// Same preferences file that doLogin writes account_name, account_pwd, account_id and
		// user_account into.
		SharedPreferences mPrefs = getSharedPreferences("madcommercemobile", MODE_PRIVATE);

		// The presence of a stored account name alone decides whether the form is filled; without
		// one both fields stay empty.
		if (mPrefs.getString("account_name", null) != null)
		{
			try
			{
				Log.d("accounts_debug", "Found credentials: " + mPrefs.getString("account_name", ""));

				if (autoLogin)
				{
					// Fresh EditTexts not attached to the layout receive the stored credentials,
					// so doLogin reads them while the visible form stays untouched.
					userField = new EditText(this);
					passwdField = new EditText(this);

					userField.setText(mPrefs.getString("account_name", ""));
					// Decrypts the stored password with the same key string that doLogin uses to
					// encrypt it.
					passwdField.setText(MadCrypto.decrypt("CRYPTO_KEY_PLACEHOLDER", mPrefs.getString("account_pwd", "")));
					doLogin();
				}
				else
				{
					userField.setText(mPrefs.getString("account_name", ""));
					passwdField.setText(MadCrypto.decrypt("CRYPTO_KEY_PLACEHOLDER", mPrefs.getString("account_pwd", "")));
				}
			}
			catch (Exception e)
			{
				// Any failure, including in decryption, is only printed; whatever was set before
				// it stays, e.g. the username is filled but the password field is left empty.
				e.printStackTrace();
			}
		}
		else
		{
			Log.d("accounts_debug", "no user credentials found");
		}
	}

	private void setupButtons()
	{
		// Each tap starts a new login post; doLogin disables the button to block repeats.
		loginBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				doLogin();
			}
		});

		registerBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent rIntent = new Intent(getApplicationContext(),WebBasedActivity.class);
                String rString;
                // The register page receives an r parameter as its return target: the localized
                // checkout address when finalizeAfterLogin is set, otherwise a fixed
                // close-after-login address.
                if(finalizeAfterLogin)
                    rString = "?r="+MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("carts/checkout");
                else
                    rString = "?r=http://please.it/close/after/login";

				// The r query string is appended to "accounts/register" before the whole path is
				// localized and made absolute.
				rIntent.putExtra("page_url",MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("accounts/register"+rString));
				startActivity(rIntent);
			}
		});

		forgotBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The username field doubles as the email for the reset request, so empty text
				// shows login_data_error instead of posting.
				if (userField.getText().length() > 0)
				{
					rememberPassword(userField.getText().toString());
				}
				else
				{
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);
					errorAlert.setTitle(getResources().getString(R.string.error));
					errorAlert.setMessage(getResources().getString(R.string.login_data_error));
					errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
					errorAlert.create().show();
				}
			}
		});
	}

	private void doLogin()
	{
		// The button is disabled while the post is pending; every error branch below re-enables
		// it, while success leaves it disabled because the screen then closes or opens checkout.
		if (!autoLogin) loginBtn.setEnabled(false);

		RequestParams postParams = new RequestParams();
		postParams.put("username", userField.getText().toString());
		postParams.put("password", passwdField.getText().toString());

		Log.d("login_debug", "username: " + userField.getText().toString());
		
		// The response handler picks a callback by reply shape; an array reply and all failure
		// overloads end with the same generic error dialog.
		syncClient.post(getBaseContext(), syncClient.getAbsoluteUrl("api/accounts/login"), postParams, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONArray JSON)
			{
				Log.d("login_debug", JSON.toString());
				
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);
				errorAlert.setTitle(getResources().getString(R.string.error));
				errorAlert.setMessage(getResources().getString(R.string.error_occurred));
				errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
				errorAlert.create().show();
				
				loginBtn.setEnabled(true);
			}

			@Override
			public void onFailure(Throwable error, String content)
			{
				Log.d("login_debug", content);
				
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);
				errorAlert.setTitle(getResources().getString(R.string.error));
				errorAlert.setMessage(getResources().getString(R.string.error_occurred));
				errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
				errorAlert.create().show();

				loginBtn.setEnabled(true);
			}

			@Override
			public void onFailure(Throwable error, JSONArray content)
			{
				Log.d("login_debug", content.toString());
				
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);
				errorAlert.setTitle(getResources().getString(R.string.error));
				errorAlert.setMessage(getResources().getString(R.string.error_occurred));
				errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
				errorAlert.create().show();

				loginBtn.setEnabled(true);
			}

			@Override
			public void onFailure(Throwable error, JSONObject content)
			{
				Log.d("login_debug", error.toString());
				
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);
				errorAlert.setTitle(getResources().getString(R.string.error));
				errorAlert.setMessage(getResources().getString(R.string.error_occurred));
				errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
				errorAlert.create().show();

				loginBtn.setEnabled(true);
			}
			
			@Override
			public void onFailure(Throwable error)
			{
				Log.d("login_debug", error.toString());
				
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);
				errorAlert.setTitle(getResources().getString(R.string.error));
				errorAlert.setMessage(getResources().getString(R.string.error_occurred));
				errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
				errorAlert.create().show();

				loginBtn.setEnabled(true);
			}

			@Override
			public void onSuccess(JSONObject JSON)
			{
				Log.d("login_debug_received", JSON.toString());
				
				// An "error" key makes the client fetch a new token before the user is shown the
				// generic error.
				if (JSON.has("error"))
				{
					MadCommerceMobileAPIClient.sharedClient().getNewToken();
					
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);
					errorAlert.setTitle(getResources().getString(R.string.error));
					errorAlert.setMessage(getResources().getString(R.string.error_occurred));
					errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
					errorAlert.create().show();

					loginBtn.setEnabled(true);
				}
				else
				{
					try
					{
						// Success requires a nonzero account_id; 0 or a missing key falls to the
						// branch below.
						if (JSON.has("account_id") && JSON.getInt("account_id") != 0)
						{							
							SharedPreferences prefs = getSharedPreferences("madcommercemobile", MODE_PRIVATE);
							SharedPreferences.Editor prefsEdit = prefs.edit();
							// account_id and user_account are rewritten on every successful login,
							// before the stored-credential check.
							prefsEdit.putInt("account_id", JSON.getInt("account_id"));
							prefsEdit.putString("user_account", userField.getText().toString());
							prefsEdit.commit();
							
							// Credentials are rewritten and the analytics event sent only when the
							// username differs from the stored account_name; logging in again as
							// the stored name keeps the previously stored password and sends no
							// event.
							if (prefs.getString("account_name", null) == null || !prefs.getString("account_name", null).equals(userField.getText().toString()))
							{
								SharedPreferences.Editor blockEdit = prefs.edit();
								blockEdit.putString("account_name", userField.getText().toString());
								try
								{

									// If encryption throws, the new account_name is still
									// committed below but account_pwd keeps its previous value.
									blockEdit.putString("account_pwd", MadCrypto.encrypt("CRYPTO_KEY_PLACEHOLDER", passwdField.getText().toString()));
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								blockEdit.commit();
								
								EasyTracker easyTracker = EasyTracker.getInstance(LoginActivity.this);
								// Event label is the username and its value is the account id as a
								// Long.
								easyTracker.send(MapBuilder.createEvent("account", "user_login", userField.getText().toString(), Long.valueOf(JSON.getInt("account_id"))).build());
							}
							// Reached for every nonzero account_id, whether or not the credentials
							// were rewritten.
							finalizeLogin();
						}
						else
						{
							// No account in the reply, with a status or without: the login is refused.
							AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);
							errorAlert.setTitle(getResources().getString(R.string.error));
							errorAlert.setMessage(getResources().getString(R.string.login_data_error));
							errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
							errorAlert.create().show();
							
							loginBtn.setEnabled(true);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void finalizeLogin()
	{
		// Precedence is POP_AFTER, then FINALIZE_AFTER, else back; with both extras true the
		// screen just goes back.
		if (popAfterLogin)
		{
			onBackPressed();
		}
		else if (finalizeAfterLogin)
		{
            Intent fIntent = new Intent(getApplicationContext(),WebBasedActivity.class);
			fIntent.putExtra("page_url",MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("carts/checkout"));
			// Opens checkout without finishing this activity, so it stays on the back stack with
			// its login button still disabled.
			startActivity(fIntent);			
		}
		else
		{
			onBackPressed();
		}
	}

	private void rememberPassword(String email)
	{
		RequestParams postParams = new RequestParams();
		// The typed username is sent under the "email" parameter name.
		postParams.put("email", email);

		// Mirrors doLogin's handler but never touches the login button; array replies and all
		// failures show the generic error.
		syncClient.post(getBaseContext(), syncClient.getAbsoluteUrl("api/accounts/passwordforgotten"), postParams, new JsonHttpResponseHandler()
		{
            @Override
            public void onSuccess(JSONArray JSON) {

                AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);

                errorAlert.setTitle(getResources().getString(R.string.error));
                errorAlert.setMessage(getResources().getString(R.string.error_occurred));
                errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
                errorAlert.create().show();

                Log.d("remember_debug",JSON.toString());
            }

            @Override

            public void onFailure(Throwable error, String content) {
                AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);

                errorAlert.setTitle(getResources().getString(R.string.error));
                errorAlert.setMessage(getResources().getString(R.string.error_occurred));
                errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
                errorAlert.create().show();
                Log.d("remember_debug", content);
            }

            @Override
            public void onFailure(Throwable error, JSONArray content) {

                AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);

                errorAlert.setTitle(getResources().getString(R.string.error));
                errorAlert.setMessage(getResources().getString(R.string.error_occurred));
                errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
                errorAlert.create().show();

                Log.d("remember_debug",content.toString());
            }

            @Override
            public void onFailure(Throwable error, JSONObject content) {
                AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);

                errorAlert.setTitle(getResources().getString(R.string.error));
                errorAlert.setMessage(getResources().getString(R.string.error_occurred));
                errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
                errorAlert.create().show();
                Log.d("remember_debug",error.toString());
            }

            @Override
            public void onFailure(Throwable error){
                AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);

                errorAlert.setTitle(getResources().getString(R.string.error));
                errorAlert.setMessage(getResources().getString(R.string.error_occurred));
                errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
                errorAlert.create().show();

                Log.d("remember_debug", error.toString());
            }

			@Override
			public void onSuccess(JSONObject JSON)
			{
				if (JSON.has("error"))
				{
					// As in doLogin, an "error" key triggers a token refresh before the error
					// dialog.
					MadCommerceMobileAPIClient.sharedClient().getNewToken();
					
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);

					errorAlert.setTitle(getResources().getString(R.string.error));
					errorAlert.setMessage(getResources().getString(R.string.error_occurred));
					errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
					errorAlert.create().show();
				}
				else
				{
					Log.d("forgotten_debug", JSON.toString());
					try
					{
						// getBoolean throws JSONException when "emailsent" is missing or not a
						// boolean or "true"/"false" string; that is only printed and no dialog
						// appears.
						if (JSON.getBoolean("emailsent"))
						{
							AlertDialog.Builder successAlert = new AlertDialog.Builder(LoginActivity.this);
							successAlert.setTitle(getResources().getString(R.string.done));
							// The done string serves as both title and message.
							successAlert.setMessage(getResources().getString(R.string.done));
							successAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
							successAlert.create().show();
						}
						else
						{
							AlertDialog.Builder errorAlert = new AlertDialog.Builder(LoginActivity.this);

							errorAlert.setTitle(getResources().getString(R.string.error));
							errorAlert.setMessage(getResources().getString(R.string.login_data_error));
							errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
							errorAlert.create().show();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
}
