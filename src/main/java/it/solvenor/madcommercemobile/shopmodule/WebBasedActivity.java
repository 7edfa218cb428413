/*
 * Hosts a JavaScript-enabled web view that loads the URL passed in the intent and shares the app's
 * HTTP session with it. onCreate logs in, setupWebView copies the shared HTTP client's cookies
 * into the web view's cookie store, then loadData opens the page. The WebViewClient watches
 * finished and requested URLs to clear stored user data on logout, return to ShopActivity after a
 * registration or an unexpected edit page, report completed orders and registrations to analytics,
 * and drive an OAuth dialog through MadJsInterface. onBackPressed walks the web history, skipping
 * repeated entries, before leaving the activity.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebBasedActivity extends FragmentActivity {

	private static String USER_AGENT = null;
	
	public static final String PAGE_URL = "page_url";
	
	private WebView contentWebView;
	
	/**
	 * Used by loadData, the edit-page check and the OAuth reloads; stays null when the extra is
	 * absent.
	 */
	private String pageUrl;
	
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
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
				
		// Requires intent extras to be present; without the page_url key pageUrl stays null.
		if (extras.containsKey(PAGE_URL)==true) {
			pageUrl = extras.getString(PAGE_URL);			
		}
		
		setContentView(R.layout.web_based_layout);
		contentWebView = (WebView)findViewById(R.id.webBasedWebView);
		contentWebView.getSettings().setJavaScriptEnabled(true);
		
		Typeface font = CommonUtilities.noveFont;
		Button backBtn = (Button)findViewById(R.id.modalDialogFragmentBackBtn);
		backBtn.setTypeface(font);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//synchronous login when the view start show web page
		Log.d("logged_debug",MadCommerceMobileAPIClient.synchronousLogin().toString());
		
		// setupWebView runs before loadData so the JavaScript interface, cookies and client are in
		// place for the first load.
		setupWebView();
		loadData();
	}
	
	@Override
	public void onBackPressed() {
		// From the thank-you page, back finishes this activity and opens ShopActivity with
		// CLEAR_TOP instead of stepping back into checkout.
		if (contentWebView.getUrl()!=null && contentWebView.getUrl().contains("documents/thankyou")) {
			finish();
			Intent hIntent = new Intent(getBaseContext(), ShopActivity.class);
			hIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(hIntent);
			
		} else if (contentWebView.canGoBack()) {
			
			
			WebBackForwardList mWebBackForwardList = contentWebView.copyBackForwardList();
			String actualUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
			
			// i counts steps back. E.g. history A, B, C, C at index 3: i=1 finds C, i=2 finds B
			// and breaks, so goBackOrForward(-2) lands on B; if every earlier entry matches the
			// current URL, i ends past the index and the activity handles back itself.
			int i = 1;
			
			// skip back over history entries with the same url as the current one
			for (;i<=mWebBackForwardList.getCurrentIndex();i++) {
				String backUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()-i).getUrl();
				if (!actualUrl.equals(backUrl)) break;
			}
			
			if (i<=mWebBackForwardList.getCurrentIndex()) contentWebView.goBackOrForward(-i);
			else super.onBackPressed();
			
			
			
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	private void setupWebView() {		
		
		contentWebView.addJavascriptInterface(new MadJsInterface(), "JS_INTERFACE");
		DefaultHttpClient client = ((DefaultHttpClient)MadCommerceMobileAPIClient.sharedClient().getHttpClient());
		List<Cookie> cookies = client.getCookieStore().getCookies();
		
		// With no cookies in the HTTP client the web view's cookie store is left untouched.
		if (!cookies.isEmpty()) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			
			for (Cookie cookie : cookies) {
				// Each cookie is rebuilt as name=value;domain=... and set under its domain, so
				// path and expiry are not carried over; the store is synced after each one.
				String cooString = cookie.getName()+"="+ cookie.getValue()+";"+"domain="+cookie.getDomain();
				Log.d("cookie_debug",cookie.getName()+";domain="+cookie.getDomain()+" "+cookie.getPath());
				cookieManager.setCookie(cookie.getDomain(), cooString);
				CookieSyncManager.getInstance().sync();
			}
			
			Log.d("cookies_debug","cookies set: "+(cookieManager.getCookie("http://www.shop.example/")!=null));
		}		
		
		contentWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				Log.d("web_debug_finish",url);
				
				// Branches are tested in order, so a URL containing both logout and edit counts
				// only as logout.
				if (url.contains("logout")) {
					SharedPreferences prefs = getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEdit = prefs.edit();
					
					//user data
					prefsEdit.remove("account_id");
					prefsEdit.remove("user_account");
					
					
					// commit writes the removals synchronously before the activity moves on.
					prefsEdit.commit();
					
					// closeAfterLogout goes through onBackPressed, so the web view steps back in
					// history when it can rather than closing outright.
					closeAfterLogout();
				} else if (url.contains("edit") && pageUrl.contains("edit")==false) {
					// An edit page reached from a page URL that does not itself contain edit is
					// stopped and the app returns to ShopActivity.
					view.stopLoading();
					closeAndLogin();
				} else if (url.contains("dashboard")){
					Log.d("islogged_debug","call");
				} else if (url.contains("https://m.facebook.com/dialog/oauth")) {
					// Injects a script that hands the page's markup to processHTML, which reloads
					// pageUrl if the page calls window.close().
					view.loadUrl("javascript:window.JS_INTERFACE.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
					// Once the dialog lands exactly on its read endpoint, the starting page is
					// loaded again.
					if (url.equals("https://m.facebook.com/dialog/oauth/read"))
					view.loadUrl(pageUrl);
				} else if (url.contains("documents/thankyou")) {
					EasyTracker easyTracker = EasyTracker.getInstance(WebBasedActivity.this);					
					
					// MapBuilder.createEvent().build() returns a Map of event fields and values
					// that are set and sent with the hit.
					easyTracker.send(MapBuilder
						.createEvent("order",     // Event category (required)
					                 "order_finalized",  // Event action (required)
					                 url,   // Event label
					                 0L)            // Event value
					    .build()
					);
					
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				Log.d("web_debug_start",url);
				
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// The sentinel close-after-login URL is never loaded: it records a registration
				// event and returns to ShopActivity, and returning true tells the web view the
				// load is handled.
				if (url.equals("http://please.it/close/after/login")) {
					String cookies = CookieManager.getInstance().getCookie("http://www.shop.example/");
					
					Log.d("cookie_debug", "cookies present: "+(cookies!=null));
					
					EasyTracker easyTracker = EasyTracker.getInstance(WebBasedActivity.this);

					// MapBuilder.createEvent().build() returns a Map of event fields and values
					// that are set and sent with the hit.
					easyTracker.send(MapBuilder
						.createEvent("register",     // Event category (required)
					                 "user_register",  // Event action (required)
					                 "user registered within Android app",   // Event label
					                 0L)            // Event value
					    .build()
					);
					
					
					
					closeAndLogin();
					return true;
				} else if (url.contains("paypal")) {
					
				}
				// Every other URL gets the default handling.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
	}
	
	/**
	 * Registered as JS_INTERFACE in setupWebView; the OAuth branch of onPageFinished injects the
	 * call to processHTML.
	 */
	private class MadJsInterface {
		  @JavascriptInterface
		  public void processHTML(String html)
		  {
			  // The page may hold the sign-in's tokens: its size only goes to the log.
			  Log.d("html_debug", html.length() + " characters");
			  
			  if (html.contains("window.close()")) {
				  // The page calls in on its own thread; the web view is driven from the main one.
				  runOnUiThread(new Runnable() {
					  public void run() {
						  contentWebView.loadUrl(pageUrl);
					  }
				  });
			  }
		  }
	}
	
	private void closeAfterLogout() {
		// Back navigation decides whether to step back in web history or leave the activity.
		onBackPressed();
	}
	
	private void closeAndLogin() {		
		Intent hIntent = new Intent(getBaseContext(), ShopActivity.class);
		// CLEAR_TOP finishes the activities above an existing ShopActivity in the task, this one
		// included; if none exists a new one starts on top and this activity stays below it.
		hIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(hIntent);
	}
	
	private void loadData() {
		contentWebView.loadUrl(pageUrl);
	}
}
