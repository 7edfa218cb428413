package it.solvenor.madcommercemobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import it.solvenor.madcommercemobile.shopmodule.ShopSynchro;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one HTTP client of the app. Every API request goes through sharedClient(), so the
 * Authorization header and the session cookies live on this instance. Cookies stay in the
 * DefaultHttpClient's own store (no other cookie store is set), which WebBasedActivity copies
 * into the WebView. base_url, client_id and client_secret are read from the preferences, where
 * McmApplication puts them at launch.
 */
public class MadCommerceMobileAPIClient extends AsyncHttpClient {
	
	private static final String TOKEN_PATH = "oauth/token";
	/**
	 * A token this close to its expiry is replaced by refreshToken.
	 */
	private static final long TOKEN_MARGIN = 60 * 1000;
	
	private static MadCommerceMobileAPIClient sharedInstance = null;
	
	private volatile String accessToken = null;
	private volatile long tokenExpiration = 0;
	private volatile boolean requestingToken = false;
	
	/**
	 * The library hands replies to a response handler through a weak reference only, so a handler
	 * that nothing else holds can be collected before its replies reach the main thread, and they
	 * are then dropped (a sync step that never answers). Each one is held here from its request
	 * until the replies of the finished request have been handled.
	 */
	private final Map<RequestHandle, ResponseHandlerInterface> heldHandlers = new HashMap<RequestHandle, ResponseHandlerInterface>();
	
	/**
	 * Besides sharedClient(), McmApplication.registerDeviceToken makes a client of its own, which
	 * holds its response handlers the same way.
	 */
	MadCommerceMobileAPIClient() {
		super();
	}
	
	public static synchronized MadCommerceMobileAPIClient sharedClient() {
		if (sharedInstance == null) {
			sharedInstance = new MadCommerceMobileAPIClient();
		}
		return sharedInstance;
	}
	
	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
		RequestHandle request = super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
		synchronized (heldHandlers) {
			heldHandlers.put(request, responseHandler);
			for (final RequestHandle held : heldHandlers.keySet()) {
				if (held.isFinished()) {
					// Queued behind the replies the finished request posted to the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							synchronized (heldHandlers) {
								heldHandlers.remove(held);
							}
						}
					});
				}
			}
		}
		return request;
	}
	
	/**
	 * Joins base_url and an API path given with or without a leading "/". A query string in the
	 * path is kept as it is.
	 */
	public String getAbsoluteUrl(String relativeApiPath) {
		return getBaseUrl() + withoutLeadingSlash(relativeApiPath);
	}
	
	/**
	 * Address of a web page of the shop in the app's language: base_url + language + "/" + path.
	 */
	public static String getAbsoluteLocalizedUrl(String relativeWebPath) {
		return getBaseUrl() + CommonUtilities.DEFAULT_LANGUAGE + "/" + withoutLeadingSlash(relativeWebPath);
	}
	
	/**
	 * Blocking check of the user session (see ShopSynchro.synchronousIsLoggedIn). Callers are on
	 * the main thread. Never null.
	 */
	public static Boolean synchronousLogin() {
		return new ShopSynchro(McmApplication.getAppContext()).synchronousIsLoggedIn();
	}
	
	/**
	 * Asks for a new client_credentials token in the background and sets it on this client when
	 * it arrives. A call made while a request is running does nothing.
	 */
	public void getNewToken() {
		SharedPreferences prefs = getPrefs();
		if (prefs == null || requestingToken) return;
		requestingToken = true;
		
		RequestParams oauthParams = new RequestParams();
		oauthParams.put("grant_type", "client_credentials");
		oauthParams.put("client_id", prefs.getString("client_id", null));
		oauthParams.put("client_secret", prefs.getString("client_secret", null));
		
		post(getAbsoluteUrl(TOKEN_PATH), oauthParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				setToken(response);
			}
			
			@Override
			public void onFinish() {
				requestingToken = false;
			}
		});
	}
	
	/**
	 * Makes sure a valid token is set before it returns: when there is none, or it is about to
	 * expire, a new one is requested with a blocking call. StrictMode is relaxed for that call
	 * as in ShopSynchro.synchronousIsLoggedIn. On failure no token is set, and the first reply
	 * with "error" calls getNewToken.
	 */
	public void refreshToken() {
		if (accessToken != null && System.currentTimeMillis() < tokenExpiration - TOKEN_MARGIN) return;
		SharedPreferences prefs = getPrefs();
		if (prefs == null) return;
		
		StrictMode.ThreadPolicy stdPolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(newPolicy);
		try {
			List<NameValuePair> oauthParams = new ArrayList<NameValuePair>();
			oauthParams.add(new BasicNameValuePair("grant_type", "client_credentials"));
			addIfSet(oauthParams, "client_id", prefs.getString("client_id", null));
			addIfSet(oauthParams, "client_secret", prefs.getString("client_secret", null));
			HttpPost tokenPost = new HttpPost(getAbsoluteUrl(TOKEN_PATH));
			tokenPost.setEntity(new UrlEncodedFormEntity(oauthParams, "UTF-8"));
			
			HttpResponse response = getHttpClient().execute(tokenPost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				setToken(new JSONObject(EntityUtils.toString(entity)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			StrictMode.setThreadPolicy(stdPolicy);
		}
	}
	
	/**
	 * Puts the access_token of an oauth/token reply in the Authorization header, in the form
	 * McmApplication.registerDeviceToken uses: "bearer " + Base64 (NO_WRAP) of the token.
	 */
	private void setToken(JSONObject response) {
		try {
			String token = response.getString("access_token");
			String base64Token = Base64.encodeToString(token.getBytes("UTF-8"), Base64.NO_WRAP);
			removeHeader("Authorization");
			addHeader("Authorization", "bearer " + base64Token);
			long expiresIn = response.optLong("expires_in", 0);
			tokenExpiration = (expiresIn > 0) ? System.currentTimeMillis() + expiresIn * 1000 : Long.MAX_VALUE;
			accessToken = token;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private static void addIfSet(List<NameValuePair> params, String name, String value) {
		if (value != null) params.add(new BasicNameValuePair(name, value));
	}
	
	private static SharedPreferences getPrefs() {
		Context ctx = McmApplication.getAppContext();
		if (ctx == null) return null;
		return ctx.getSharedPreferences(McmApplication.APPLICATION_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * base_url from the preferences, ending with "/" ("" when it is not set).
	 */
	private static String getBaseUrl() {
		SharedPreferences prefs = getPrefs();
		String baseUrl = (prefs == null) ? "" : prefs.getString("base_url", "");
		if (baseUrl.length() > 0 && !baseUrl.endsWith("/")) baseUrl = baseUrl + "/";
		return baseUrl;
	}
	
	private static String withoutLeadingSlash(String path) {
		if (path == null) return "";
		int start = 0;
		while (start < path.length() && path.charAt(start) == '/') start++;
		return path.substring(start);
	}
}
