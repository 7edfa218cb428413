/*
 * Sets up process-wide state when the app starts and exposes it to the rest of the program. It
 * deletes the SQLite database file when the stored schema marker is older than the bundled one,
 * then opens the database through MadCommerceMobileDbHandler and keeps the connection for
 * getSharedDb and the transaction helpers. It also seeds SharedPreferences, configures ImageLoader
 * and forwards local broadcasts from MwmcmIntentService to whichever MadBar was last passed to
 * setActiveBar. registerDeviceToken starts a chain of HTTP calls: it fetches a client-credentials
 * token, then putDeviceId sends the registration, and when that request finishes revokeAccessToken
 * releases the token. The client, base URL, credentials and token are kept in fields shared by
 * those steps.
 */
package it.solvenor.madcommercemobile;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.solvenor.madcommercemobile.madbar.MadBar;
import it.solvenor.madcommercemobile.madimage.MediaElement;
import it.solvenor.madcommercemobile.wise.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide a shared instance of dbhandler for MadCommerceMobile
 *
 */
public class McmApplication extends Application {
    public static final String APPLICATION_NAME = "madcommercemobile";
    public static final String ACCOUNT_TYPE = "it.solvenor";
    public static final int PAGE_SIZE = 20;
	/**
	 * Set in onCreate to the application context and holds null until then, so static users such
	 * as the InfoDialog constructor rely on onCreate having run.
	 */
	public static Context context;
	
	public static Boolean isTablet = false;

    /**
     * Obtained from the handler in onCreate; getSharedDb and the transaction methods all use it
     * and assume onCreate has already opened it.
     */
    private SQLiteDatabase connectedDb = null;
    private MadCommerceMobileDbHandler madCommerceMobileDb;
    /**
     * This field and the four below are set by registerDeviceToken and its token callback, and
     * read by the later steps putDeviceId and revokeAccessToken, so those steps only work after
     * registerDeviceToken has run.
     */
    private AsyncHttpClient syncClient;
    private String oauthClientId;
    private String oauthClientSecret;
    private String baseUrl;
    /**
     * Non-null only from a successful token response until revokeAccessToken runs, which uses it
     * as its guard.
     */
    private String accessToken;
    //appFolder for storage
    public static final String appFolder = "McM";
    /**
     * Receiver for forwarded broadcasts; while it is null, broadcasts are dropped.
     */
    private static MadBar mActiveBar = null;

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("Mcm application created LOCALE: " + Locale.getDefault().getLanguage());
        CookieSyncManager.createInstance(getBaseContext()); //needed to manage cookies while using WebView
        
        SharedPreferences prefs = this.getSharedPreferences(APPLICATION_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Marker for the bundled database schema. When the stored sqlite_version is below it (0 on
        // a first install), the database file is deleted so that createDataBase below builds it
        // again; the new marker is saved further down.
        int sqliteVersionUpdate = 20131118;
        int sqliteVersionActual = prefs.getInt("sqlite_version", 0);
        if (sqliteVersionActual < sqliteVersionUpdate) {
        	//delete db
        	File dbFile = new File(MadCommerceMobileDbHandler.getDbFullPath());
        	if (dbFile.exists()) dbFile.delete();
        }

		context = getApplicationContext();
        // The deletion above has to happen before this handler creates and opens the database,
        // otherwise the old file would be opened and kept.
        madCommerceMobileDb = new MadCommerceMobileDbHandler(getApplicationContext());
        madCommerceMobileDb.createDataBase();
        madCommerceMobileDb.openDataBase();
        connectedDb = madCommerceMobileDb.getSharedDb();
        //INIT SHARED PREFERENCES
        //sqlite version
        prefsEditor.putInt("sqlite_version", sqliteVersionUpdate);
        //default languageId
		prefsEditor.putInt("default_language", madCommerceMobileDb.getLanguageId());
        //twelve hours = sync timeout
        prefsEditor.putLong("sync_timeout", 12*60*60*1000);
        prefsEditor.putInt("default_timeout", 3);
        // was_showing is cleared on every start, so a value stored during a previous run never
        // survives a relaunch.
        prefsEditor.remove("was_showing");

        prefsEditor.putString("app_name", "MadCommerce");
        prefsEditor.putInt("menu_root", 7);
        prefsEditor.putInt("page_size", PAGE_SIZE);
        // Every start resets account_id to 0 and user_account to null, so stored account state
        // does not carry over between launches.
        prefsEditor.putInt("account_id", 0);
        prefsEditor.putString("user_account", null);
        //API settings (res/values/settings.xml)
        prefsEditor.putString("base_url", getString(R.string.base_url));
        // base_url, client_id and client_secret are copied from string resources on each start;
        // registerDeviceToken reads them back from these preferences.
        prefsEditor.putString("client_id", getString(R.string.client_id));
        prefsEditor.putString("client_secret", getString(R.string.client_secret));
        // commit writes synchronously, so every value above can be read as soon as onCreate
        // returns.
        prefsEditor.commit();

        //IMAGE LOADER CONFIG
        File cacheDir = new File(getCacheDir() ,"imgcachedir");
        // The disc cache lives under the app cache dir, is created once if it is absent, and is
        // handed to an unlimited disc cache.
        if(!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        // Create configuration for ImageLoader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY)
                .discCache(new UnlimitedDiscCache(cacheDir))
        		.build();
		// Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        
        //REGISTER INTENT FILTER TO BROADCAST
        IntentFilter filter = new IntentFilter(MwmcmIntentService.ACTION);
        // The receiver is registered with LocalBroadcastManager, so it only sees broadcasts sent
        // within this process, such as the ones MwmcmIntentService sends with the same action.
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, filter);
    }
    
    /**
     * Reads the wsmcm string extra and hands it to the active MadBar; intents without extras, or
     * intents arriving while no bar is set, are ignored.
     */
    private BroadcastReceiver onNotice= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                System.out.println("received a broadcast! ");
                if (extras != null) {
                        String mwmcm = extras.getString("wsmcm");
                        if (mActiveBar != null) {
                        	mActiveBar.handleMadUrl(mwmcm);
                        }
                }
        }
    };
    
    public SQLiteDatabase getSharedDb() {
        return connectedDb;
    }

    public List<MediaElement> getAllMedias() {
        return madCommerceMobileDb.getAllMedias();
    }
    
    public void storeMediaElement(MediaElement ce) {
        madCommerceMobileDb.storeMediaElement(ce);
    }
    
    public void deleteMediaElement(int cId) {
    	madCommerceMobileDb.deleteMediaElementFS(cId);
    }
	
	public static Context getAppContext() {
		return McmApplication.context;
	}

    public static void setActiveBar(MadBar mBar) {
        mActiveBar = mBar;
    }

    @SuppressLint("NewApi")
    public void beginTransaction() {
    	connectedDb.beginTransaction();
    }
    
    /**
     * Marks the transaction successful and ends it only when one is open, so calling this without
     * a matching beginTransaction does nothing.
     */
    public void commitTransaction() {
    	//needs to check if db is in transaction before committing
    	//otherwise we get an exception
    	if (connectedDb.inTransaction()) {
    		connectedDb.setTransactionSuccessful();
    		connectedDb.endTransaction();
    	}
    }
    
    /**
     * Ending without setTransactionSuccessful makes SQLite discard the changes; like commit, this
     * does nothing when no transaction is open.
     */
    public void rollBackTransaction() {
    	if (connectedDb.inTransaction()) {
    		connectedDb.endTransaction();
    	}
    }

    /**
     * Each call replaces syncClient with a new MadCommerceMobileAPIClient, so the Authorization
     * header added later applies only to this call's chain. The credentials and base URL come from
     * the preferences written in onCreate, and each endpoint path is appended to base_url with no
     * separator added.
     */
    public void registerDeviceToken(final String registrationId) {
        System.out.println("STARTING REGISTRATION");

        syncClient = new MadCommerceMobileAPIClient();

        String oauthUrl = "oauth/token";
        //get oAuth2 configuration
        SharedPreferences prefs = this.getSharedPreferences(McmApplication.APPLICATION_NAME, MODE_PRIVATE);
        this.oauthClientId = prefs.getString("client_id", null);
        this.oauthClientSecret = prefs.getString("client_secret", null);
        this.baseUrl = prefs.getString("base_url", "");

        RequestParams oauthParams = new RequestParams();
        oauthParams.put("grant_type", "client_credentials");
        oauthParams.put("client_id", this.oauthClientId);
        oauthParams.put("client_secret", this.oauthClientSecret);

        // Only the JSON-object success callback is overridden, so the chain continues to
        // registration and revocation only down that path.
        syncClient.post(baseUrl + oauthUrl, oauthParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response){
                    System.out.println("TEST_ oauth response received");
                    try {
                        //do not put device if oauth does not work
                        String accessToken = response.getString("access_token");
                        // getString throws JSONException when access_token is missing, and the
                        // outer catch turns that into an early return, so putDeviceId runs only
                        // after a token is in place.
                        if (accessToken == null) return;
                        //add header authentication to AsyncHttpClient
                        String base64Token;
                        try {
                            byte[] data = accessToken.getBytes("UTF-8");
                            if (data == null) return;
                            // The token is Base64-encoded without line breaks and then sent as a
                            // bearer Authorization header on syncClient for the PUT that follows.
                            base64Token = Base64.encodeToString(data, Base64.NO_WRAP);
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                            return;
                        }
                        syncClient.addHeader("Authorization", "bearer " + base64Token);
                        // Keeping the raw token lets revokeAccessToken send it after the PUT
                        // finishes.
                        McmApplication.this.accessToken = accessToken;
                        System.out.println("access token received");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    //PUT REGISTRATION ID
                    putDeviceId(registrationId);
                }
                
        });
    }

    /**
     * Posts the stored token with the client credentials to oauth/revoke and clears the field
     * straight away, without waiting for a response, so a second call does nothing. Apart from one
     * log line, the response callbacks do nothing.
     */
    private void revokeAccessToken() {
        if (accessToken != null) {
            System.out.println("blahblah");
            String oauthRevokeUrl = "oauth/revoke";
            RequestParams revokeParams = new RequestParams();
            revokeParams.put("token", this.accessToken);
            revokeParams.put("client_id", this.oauthClientId);
            revokeParams.put("client_secret", this.oauthClientSecret);
            System.out.println("revoking access token");
            syncClient.post(baseUrl + oauthRevokeUrl, revokeParams, new JsonHttpResponseHandler() {
                //do nothing
                @Override
                public void onSuccess(JSONObject response){   
                    System.out.println("TEST_" + response);
                }
                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    
                } 
                @Override
                public void onFailure(Throwable arg0) { 
                    
                } 
                @Override
                public void onFailure(Throwable arg0, String arg1) { 
                     
                } 
                @Override
                public void onFailure(Throwable arg0, JSONArray arg1) { 
                    
                } 
                @Override
                public void onSuccess(JSONArray arg0) {
                    
                }
            });
            this.accessToken = null;
        }
    }

    /**
     * Sends the registration id as token, with a fixed bubblecount of 0 and type of 1, as a PUT
     * through the authorized syncClient. onFinish runs after either success or failure, so the
     * token is revoked in both cases.
     */
    private void putDeviceId(String deviceId) {
        String deviceUrl = "api/mobiledevices/item";

        RequestParams putParams = new RequestParams();

        putParams.put("token", deviceId);
        putParams.put("bubblecount", "0");
        putParams.put("type", "1");

        System.out.println(putParams.toString());

        syncClient.put(this.baseUrl + deviceUrl, putParams, new AsyncHttpResponseHandler() {
                @Override 
                public void onSuccess(String response) {
                    System.out.println("success reg");
                }
                @Override
                public void onFailure(Throwable arg0, String arg1) {
                    System.out.println("failed reg");
                }
                @Override
                public void onSuccess(int arg0, String arg1) {
                    System.out.println("success reg");
                }
                @Override
                public void onFinish() {
                    revokeAccessToken();
                }
        });
    }
}
