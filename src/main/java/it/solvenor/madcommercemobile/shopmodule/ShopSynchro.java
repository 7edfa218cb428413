/*
 * Keeps a local database of shop catalogue tables in step with a remote API, and serves the shop
 * screen's live requests for products, brands, the cart, coupons and account state. A sync is a
 * chain of asynchronous GETs. Each success callback parses one JSON array, upserts its rows
 * through the attached ShopDbConnection, deletes local rows the reply no longer lists, and only
 * then requests the next table; the chain ends with a localize call that seeds country and
 * currency preferences. A failure or a JSON-object reply anywhere in the chain goes to abortAll,
 * which cancels requests, rolls back the application transaction opened at start and reloads the
 * view. Success commits that transaction, sets synced and arms a timer that clears it after the
 * stored timeout. rootActivity and the db connection must be set before a sync starts, and the
 * on-demand requests share busyView and syncing with the chain, aborting a sync that is still
 * running.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.madimage.MediaElement;
import it.solvenor.madcommercemobile.wise.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update local database(syncing api) and handles sync for loading data from api requests to page structure.
 * 
 * @see {@link ShopDbConnection}
 * @see {@link ShopActivity}
 */
public class ShopSynchro {
	/**
	 * Screen that every callback reports to, and the source of the application context, inflater
	 * and preferences. The constructor does not assign it, so callers must set it before calling
	 * any other method; otherwise the first dereference throws NullPointerException.
	 */
	public ShopActivity rootActivity;
	/**
	 * Loading overlay added to the activity's top view. While it is non-null, startSyncThenReload
	 * returns at its guard, so each path that ends a load removes it and sets the field back to
	 * null.
	 */
	ViewGroup busyView;
	/**
	 * synced is true from a committed sync until the expiry timer clears it. syncing is true only
	 * from start until getCountryId or abortAll runs; hideBusyView and
	 * getProductsForPageWithParams both read it.
	 */
	public Boolean synced, syncing;
	/**
	 * Target of every upsert and delete in the sync chain; startSyncThenReload skips to abortAll
	 * when it is null.
	 */
	private ShopDbConnection connectedDb;
	/**
	 * Client that builds absolute URLs and sends every request here. cancelRequests on it acts on
	 * all requests tied to the application context, not only on those sent by this object.
	 */
	private MadCommerceMobileAPIClient syncClient;
	/**
	 * Checked and dismissed when a sync completes or a reload finishes; it must be null for a sync
	 * to start.
	 */
	private Dialog syncDialog;
	private Thread runnerThread;
	/**
	 * Built with no Looper argument, so it binds to the thread that creates this object, and the
	 * expiry Runnable runs there. It holds at most one pending invalidation, because getCountryId
	 * clears it before posting.
	 */
	private final Handler syncTimer = new Handler();
	/**
	 * Delay in milliseconds after a successful sync before synced is cleared; read once from
	 * preferences in the constructor.
	 */
	private long syncExpiration;
	
	/**
	 * Reads the expiry only here, so a later change to the sync_timeout preference affects only
	 * instances created afterwards.
	 */
	public ShopSynchro(Context ctx){
		
		synced = false;
		syncing = false;
		syncClient = MadCommerceMobileAPIClient.sharedClient();
		SharedPreferences prefs = ctx.getSharedPreferences("madcommercemobile" , Context.MODE_PRIVATE);
		// The default 3600000 ms is one hour when no sync_timeout is stored; the value goes
		// unchanged to postDelayed in getCountryId.
		syncExpiration = prefs.getLong("sync_timeout", 3600000);
	}
	
	/**
	 * Attach shopDbConnection.
	 * 
	 * @param connection the store connection to use to perform data operation on it
	 */
	public void setDbConnection(ShopDbConnection connection){
		
		// Must be called before startSyncThenReload. Without a connection, a start request only
		// rolls back and reloads from what is stored.
		connectedDb = connection;
	}
	
	/**
	 * Flag from the latest startSyncThenReload, kept so abortAll can pass the same value to
	 * loadData. abortAll may run much later, from a response callback or from
	 * getProductsForPageWithParams.
	 */
	private Boolean reload;

	/**
	 * Start the syncing process. Check that a db connection is attached first.
	 * 
	 * @param reload data should be reloaded or not
	 */
	public void startSyncThenReload(Boolean reload){
		// A visible overlay or dialog means progress is already on screen, so a second call
		// returns without opening a transaction or changing any state.
		if(busyView == null && syncDialog == null){
			Log.d("sync_debug", "sync start.");
			// The transaction begun on the application right after this is closed later: by
			// commitTransaction in getCountryId when the whole chain completes, or by
			// rollBackTransaction in abortAll on failure or skip.
			this.reload = reload;
			((McmApplication)rootActivity.getApplication()).beginTransaction();
			// Runs the chain unless there is no db connection, or unless a reload is asked for
			// while the data is still fresh. Traced: synced=true with reload=true goes to
			// abortAll, which rolls back and calls loadData(true) on the stored tables.
			// synced=true with reload=false runs a background sync with no overlay. synced=false
			// always syncs when a connection is attached.
			if((connectedDb != null) && !(synced && reload)){
				// Only a reload shows the overlay; a background sync leaves the current content
				// visible and interactive.
				if(this.reload){
					busyView = (RelativeLayout)rootActivity.getLayoutInflater().inflate(R.layout.busy_layout,null);
					// MATCH_PARENT in both directions makes the overlay fill the view it is added
					// to.
					LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
					busyView.setLayoutParams(rParams);
					ImageView loadingImg = (ImageView)busyView.findViewById(R.id.LoadingImageView);
					// The spinner is the ImageView's background drawable, and the cast expects
					// busy_layout to set an AnimationDrawable there. A null background only skips
					// starting the animation.
					AnimationDrawable loadingAnim = (AnimationDrawable)loadingImg.getBackground();

					if(loadingAnim != null)
						loadingAnim.start();
					rootActivity.getTopView().addView(busyView);
				}
				// Clears any earlier error view before the new attempt, so an old error is not
				// left on screen while the sync runs.
				rootActivity.hideErrorViews();
				
				// Returns at once; everything after the first request happens in response
				// callbacks.
				start();
			} else {
				// The skip path also goes through abortAll, so the transaction just opened is
				// rolled back and loadData(reload) runs on the stored tables, without any network
				// request.
				abortAll();
			}
		}
	}
	
	/**
	 * Load json data for shortcuts and passes it to {@link #syncShortcuts} if it's loaded successfully or call {@link #abortAll} in case of errors.
	 * 
	 */
	private void start(){
		// Set before the first request, so a product load started meanwhile sees a sync in
		// progress and aborts it.
		syncing = true;
		// start download of contents on separate thread
		Log.d("sync_debug", "CHECK C " + syncClient.getAbsoluteUrl("api/shortcuts/index"));
		// First link of the chain. Each later table is requested only from the previous table's
		// success callback, so tables are processed strictly in sequence and any failure stops all
		// the steps after it.
		syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/shortcuts/index"), null, new JsonHttpResponseHandler() {
			
		    // An array reply is the normal payload and moves on to storing shortcuts.
		    @Override
		    public void onSuccess(JSONArray responseJSON) {
		    	Log.d("sync_debug", "CHECK D");
		    	syncShortcuts(responseJSON);
		    }
		    
		    // statusCode 0 means no HTTP response arrived, such as with no connectivity, and shows
		    // the network error view; any real HTTP status shows the generic error view. Both then
		    // abort the whole sync.
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
		        super.onFailure(statusCode, headers, responseBody, error);
		        Log.d("sync_debug", "CHECK E");
		        if(statusCode == 0)
		        	rootActivity.showNetworkErrorView();
		        else
		        	rootActivity.showErrorView();
		        abortAll();
		    }
		    
		    // An object where an array is expected is treated as an API error. A new token is
		    // requested and the sync is aborted, not retried, so a retry only happens on the next
		    // startSyncThenReload call.
		    @Override
		    public void onSuccess(JSONObject responseObject){
		    	Log.d("sync_debug", "CHECK F");
		    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
		    	
		    	rootActivity.showErrorView();
	    		abortAll();
		    }
		    
		    public void onStart(){
		    	super.onStart();
		    	Log.d("sync_debug", "CHECK 1");
	        }
		    
		    @Override
	        public void onFinish(){
	            super.onFinish();
	            Log.d("sync_debug", "CHECK G");
	            
	        }
		});
	}

	/**
	 * Parse shortcuts json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncLanguages} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the shortcuts info
	 */
	private void syncShortcuts(JSONArray JSON){
		// Same three phases as every sync step below: parse whatever entries parse, upsert each
		// received row, then delete local rows whose id the server no longer lists.
		ShortcutElement sEl;
		List<ShortcutElement> receivedShortcuts = new ArrayList<ShortcutElement>();
		JSONObject jsonElement;
		// An entry that lacks any of the nine keys, or holds a value of the wrong type, throws
		// JSONException and is skipped; the remaining entries are still processed.
		for (int i = 0; i < JSON.length(); i++) {
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // toString(1) pretty-prints with a one-space indent for the log. It can also throw
                // JSONException, which drops the entry the same way a parse error does.
                Log.d("shortcuts_debug", jsonElement.toString(1));
                // fetch JSONObject value
                sEl = new ShortcutElement();
                sEl.sCreation = jsonElement.getString("creation");
                sEl.sId = jsonElement.getInt("id");
                sEl.langId = jsonElement.getInt("language_id");
                sEl.sModified = jsonElement.getString("modified");
                sEl.sMwmcm = jsonElement.getString("mwmcm");
                // online and type arrive as integers and become booleans through > 0, so 1 or 2
                // give true and 0 or a negative value gives false.
                sEl.online = (jsonElement.getInt("online") > 0);
                sEl.sPosition = jsonElement.getInt("position");
                sEl.sType = (jsonElement.getInt("type") > 0);
                sEl.sName = jsonElement.getString("name");
                receivedShortcuts.add(sEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception "+ e.getMessage());
            }
	    }
		
		// The local snapshot is taken before storing, so the deletion pass compares against the
		// table as it was before this reply, and rows first added by the upsert below are never
		// deleted.
		List<ShortcutElement> localShortcuts = connectedDb.getAllShortcutsFS();
		Log.d("shortcuts_debug","received:" + receivedShortcuts.size());
		// Every received row is stored whether it is new or already present; the connection
		// decides between insert and update.
		for(ShortcutElement receivedSEl : receivedShortcuts){
			 connectedDb.storeShortcutElement(receivedSEl);
		 }
		
		 // remove delete items from local database
		 for(ShortcutElement localShortcut : localShortcuts){
			 // Each local row is checked by a linear scan of the received list, so the cost is
			 // local count times received count. Example: local ids 1, 2, 3 and received ids 2, 3,
			 // 4 store 2, 3 and 4 and delete only 1. An entry the server sent but that failed to
			 // parse counts as absent, so its local copy is deleted too, and an empty array
			 // deletes every local shortcut.
			 Boolean found = false;
			 for(ShortcutElement remoteShortcut : receivedShortcuts){
				if(localShortcut.sId == remoteShortcut.sId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteShortcutElement(localShortcut.sId);
			 }
		 }
		 // Languages are requested only after shortcuts are stored and pruned. The handler matches
		 // start's: an array continues the chain, while a failure or an object aborts it.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/languages/index"), null, new JsonHttpResponseHandler() {
				
		    @Override
		    public void onSuccess(JSONArray responseJSON) {
		    	syncLanguages(responseJSON);
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
		        super.onFailure(statusCode, headers, responseBody, error);
		        if(statusCode == 0)
		        	rootActivity.showNetworkErrorView();
		        else
		        	rootActivity.showErrorView();
		        abortAll();
		    }
		    
		    @Override
		    public void onSuccess(JSONObject responseObject){
		    	
		    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
		    	
		    	rootActivity.showErrorView();
	    		abortAll();
		    }
		    
		});
	}

	
	/**
	 * Parse languages json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncMedias} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the languages info
	 */
	private void syncLanguages(JSONArray JSON){
		// Languages carry five fields, all required; the code string is stored exactly as
		// received.
		LanguageElement lEl;
		List<LanguageElement> receivedLanguages = new ArrayList<LanguageElement>();
		JSONObject jsonElement;
		// An entry missing creation, id, modified, name or code is skipped, and, as with every
		// skipped entry, its stored copy is pruned below.
		for (int i = 0; i < JSON.length(); i++) {
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // fetch JSONObject value
                lEl = new LanguageElement();
                lEl.lCreation = jsonElement.getString("creation");
                lEl.lId = jsonElement.getInt("id");
                lEl.lModified = jsonElement.getString("modified");
                lEl.lName = jsonElement.getString("name");
                lEl.lCode = jsonElement.getString("code");
                receivedLanguages.add(lEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception "+ e.getMessage());
            }
	    }
		
		// Snapshot taken before the upsert, as in the shortcut step, so only rows that existed
		// before this reply can be pruned.
		List<LanguageElement> localLanguages = connectedDb.getAllLanguages();
		
		for(LanguageElement receivedLEl : receivedLanguages){
			 connectedDb.storeLanguageElement(receivedLEl);
		 }
		
		 // remove delete items from local database
		 for(LanguageElement localLanguage : localLanguages){
			 Boolean found = false;
			 for(LanguageElement remoteLanguage : receivedLanguages){
				// Example: if the server now lists only language ids 1 and 2, a stored language 3
				// is deleted after 1 and 2 are upserted.
				if(localLanguage.lId == remoteLanguage.lId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteLanguageElement(localLanguage.lId);
			 }
		 }
		 // Medias follow languages. A failure here leaves the shortcut and language writes inside
		 // the open transaction that abortAll then passes to rollBackTransaction.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/medias/index"), null, new JsonHttpResponseHandler() {
				
		    @Override
		    public void onSuccess(JSONArray responseJSON) {
		    	
		    	syncMedias(responseJSON);
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
		        super.onFailure(statusCode, headers, responseBody, error);
		        if(statusCode == 0)
		        	rootActivity.showNetworkErrorView();
		        else
		        	rootActivity.showErrorView();
		        abortAll();
		    }
		    
		    @Override
		    public void onSuccess(JSONObject responseObject){
		    	
		    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
		    	
		    	rootActivity.showErrorView();
	    		abortAll();
		    }
		    
		});
	}

	
	
	/**
	 * Parse medias json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncBrandTexts} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the medias info
	 */
	private void syncMedias(JSONArray JSON){
		
		MediaElement mEl;
		List<MediaElement> receivedMedias = new ArrayList<MediaElement>();
		JSONObject jsonElement;
		// Prints the raw number of array entries, which can be larger than the number stored when
		// some entries fail to parse.
		System.out.println("medias json: " + JSON.length());
		
		// Unlike the other steps, the element is created before the try. A parse failure still
		// discards it, because the add is the last statement inside the try.
		for (int i = 0; i < JSON.length(); i++) {
			mEl  = new MediaElement();
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // fetch JSONObject value
                mEl.mId = jsonElement.getInt("id");
                // news_id, service_id, pdftext_id, pos_id and shortcut_id are all required
                // integers. A missing key or a JSON null in any of them makes getInt throw, which
                // drops the whole media entry.
                mEl.newsId = jsonElement.getInt("news_id");
                mEl.serviceId = jsonElement.getInt("service_id");
                mEl.pdfTextId = jsonElement.getInt("pdftext_id");
                mEl.mUrl = jsonElement.getString("url");
                mEl.mPosition = jsonElement.getInt("position");
                mEl.mCreation = jsonElement.getString("creation");
                mEl.mModified = jsonElement.getString("modified");
                // video becomes true for any positive integer and false for 0.
                mEl.mVideo = (jsonElement.getInt("video") > 0);
                mEl.posId = jsonElement.getInt("pos_id");
                mEl.shortcutId = jsonElement.getInt("shortcut_id");
                receivedMedias.add(mEl);
           } catch (JSONException e) {
                System.err.println("error parsing json");
            }
	    }
		
		// Pre-upsert snapshot used by the pruning loop below.
		List<MediaElement> localMedias = connectedDb.getAllMedias();
		
		for(MediaElement receivedMEl : receivedMedias){
			 connectedDb.storeMediaElement(receivedMEl);
		 }
		
		 // remove delete items from local database
		 for(MediaElement localMediaEl : localMedias){
			 // Example: stored media 10 and 11 with received 11 and 12 store 11 and 12, then
			 // delete 10.
			 Boolean found = false;
			 for(MediaElement remoteMediaEl : receivedMedias){
				if(localMediaEl.mId == remoteMediaEl.mId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteMediaElement(localMediaEl.mId);
			 }
		 }
		 // Brand texts are requested next, with the same abort handling on failure or an object
		 // reply.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/brandtexts/index"), null, new JsonHttpResponseHandler() {
				
		    @Override
		    public void onSuccess(JSONArray responseJSON) {
		    	syncBrandTexts(responseJSON);
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
		        super.onFailure(statusCode, headers, responseBody, error);
		        if(statusCode == 0)
		        	rootActivity.showNetworkErrorView();
		        else
		        	rootActivity.showErrorView();
		        abortAll();
		    }
		    
		    @Override
		    public void onSuccess(JSONObject responseObject){
		    	
		    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
		    	
		    	rootActivity.showErrorView();
	    		abortAll();
		    }
		    
		});
	}

	
	
	
	/**
	 * Parse brandText json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncBrands} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the brandText info
	 */
	private void syncBrandTexts(JSONArray JSON){

		BrandTextElement btEl;
		List<BrandTextElement> receivedBrandTexts = new ArrayList<BrandTextElement>();
		JSONObject jsonElement;
		
		// abstract0 and text0 fill btAbstract and btText. getString turns a number into its text
		// form and a JSON null into the text null, but a missing key throws and drops the row.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // fetch JSONObject value
                btEl  = new BrandTextElement();
                btEl.btId = jsonElement.getInt("id");
                btEl.brandId = jsonElement.getInt("brand_id");
                btEl.langId = jsonElement.getInt("language_id");
                btEl.btAbstract = jsonElement.getString("abstract0");
                btEl.btText = jsonElement.getString("text0");
                btEl.btCreation = jsonElement.getString("creation");
                btEl.btModified = jsonElement.getString("modified");
                receivedBrandTexts.add(btEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception "+ e.getMessage());
            }
	    }
		
		// Snapshot taken before storing, so rows first inserted by this reply are not candidates
		// for deletion.
		List<BrandTextElement> localBrandTexts = connectedDb.getAllBrandTextsFS();
		
		for(BrandTextElement receivedBtEl : receivedBrandTexts){
			 connectedDb.storeBrandTextElement(receivedBtEl);
		 }
		
		 // remove delete items from local database
		 for(BrandTextElement localBrandText : localBrandTexts){
			 // A stored brand text whose btId is absent from the parsed list is removed. This
			 // includes ids the server sent in an entry that failed to parse.
			 Boolean found = false;
			 for(BrandTextElement remoteBrandText : receivedBrandTexts){
				if(localBrandText.btId == remoteBrandText.btId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteBrandtTextElement(localBrandText.btId);
			 }
		 }
		 
		 // Brands follow brand texts in the chain.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/brands/index"), null, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(JSONArray responseJSON) {
			    	syncBrands(responseJSON);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        abortAll();
			    }
			    
			    @Override
			    public void onSuccess(JSONObject responseObject){
			    	
			    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	
			    	rootActivity.showErrorView();
		    		abortAll();
			    }
			   
			});
	}


	
	/**
	 * Parse brands json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncPageTexts} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the brands info
	 */
	private void syncBrands(JSONArray JSON){
		BrandElement bEl;
		List<BrandElement> receivedBrands = new ArrayList<BrandElement>();
		JSONObject jsonElement;
		
		// The three flags come from hasproducts0, hasproducts1 and hasproducts2 compared with ==
		// 1, so only exactly 1 sets a flag. A value of 2 leaves it false, unlike the > 0 tests
		// used in other steps.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                
                // fetch JSONObject value
                bEl  = new BrandElement();
                bEl.bId = jsonElement.getInt("id");
                bEl.bName = jsonElement.getString("name");
                bEl.bCreation = jsonElement.getString("creation");
                bEl.bModified = jsonElement.getString("modified");
                bEl.hasWoman = (jsonElement.getInt("hasproducts0") == 1);
                bEl.hasMen = (jsonElement.getInt("hasproducts1") == 1);
                bEl.hasJedi = (jsonElement.getInt("hasproducts2") == 1);
                receivedBrands.add(bEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception aa "+ e.getMessage());
            }
	    }
		
		// Pre-upsert snapshot for the pruning pass.
		List<BrandElement> localBrands = connectedDb.getAllBrandsFS();
		
		for(BrandElement receivedBEl : receivedBrands){
			 connectedDb.storeBrandElement(receivedBEl);
		 }
		
		 // remove delete items from local database
		 for(BrandElement localBrand : localBrands){
			 // Example: stored brands 4 and 9 with received brand 9 only delete brand 4 after 9 is
			 // stored.
			 Boolean found = false;
			 for(BrandElement remoteBrand : receivedBrands){
				if(localBrand.bId == remoteBrand.bId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteBrandElement(localBrand.bId);
			 }
		 }
		 
		 // Page texts are requested next.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/pagetexts/index"), null, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(JSONArray responseJSON) {
			    	syncPageTexts(responseJSON);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        abortAll();
			    }
			    
			    @Override
			    public void onSuccess(JSONObject responseObject){
			    	
			    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	
			    	rootActivity.showErrorView();
		    		abortAll();
			    }
			   
			});
	}

	 
	/**
	 * Parse pagesTexts json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncPages} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the pagesTexts info
	 */
	private void syncPageTexts(JSONArray JSON){
		PageTextElement ptEl;
		List<PageTextElement> receivedPageTexts = new ArrayList<PageTextElement>();
		JSONObject jsonElement;
		
		// Page texts need nine keys, including link. page_id and language_id are stored as given,
		// without looking up the page or the language.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                
                // fetch JSONObject value
                ptEl  = new PageTextElement();
                ptEl.ptId = jsonElement.getInt("id");
                ptEl.pageId = jsonElement.getInt("page_id");
                ptEl.langId = jsonElement.getInt("language_id");
                ptEl.ptName = jsonElement.getString("name");
                ptEl.ptTitle = jsonElement.getString("title");
                ptEl.ptDescription = jsonElement.getString("description");
                ptEl.ptCreation = jsonElement.getString("creation");
                ptEl.ptModified = jsonElement.getString("modified");
                ptEl.ptLink = jsonElement.getString("link");
                
                receivedPageTexts.add(ptEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception bb "+ e.getMessage());
            }
	    }
		
		// Snapshot taken before the upsert, as in every step.
		List<PageTextElement> localPageTexts = connectedDb.getAllPageTextsFS();
		
		for(PageTextElement receivedPtEl : receivedPageTexts){
			 connectedDb.storePageTextElement(receivedPtEl);
		 }
		
		 // remove delete items from local database
		 for(PageTextElement localPageText : localPageTexts){
			 // Local page texts missing from the parsed reply are deleted by ptId.
			 Boolean found = false;
			 for(PageTextElement remotePageText : receivedPageTexts){
				if(localPageText.ptId == remotePageText.ptId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deletePageTextElement(localPageText.ptId);
			 }
		 }
		 
		 // Pages are requested only after their texts; the text rows are therefore written before
		 // the page rows in the same run.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/pages/index"), null, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(JSONArray responseJSON) {
			    	syncPages(responseJSON);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        abortAll();
			    }
			    
			    @Override
			    public void onSuccess(JSONObject responseObject){
			    	
			    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	
			    	rootActivity.showErrorView();
		    		abortAll();
			    }
			   
			});
	}
	
	/**
	 * Parse pages json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncSupercolorTexts} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the pages info
	 */
	private void syncPages(JSONArray JSON){
		PageElement pEl;
		List<PageElement> receivedPages = new ArrayList<PageElement>();
		JSONObject jsonElement;
		
		// system and private are read as strings and passed to Boolean.parseBoolean, which gives
		// true only for the text true in any letter case. A JSON true becomes the text true and so
		// gives true, while 1 becomes the text 1 and gives false. online still uses > 0.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                
                // fetch JSONObject value
                pEl  = new PageElement();
                pEl.pId = jsonElement.getInt("id");
                pEl.parentId = jsonElement.getInt("parent_id");
                pEl.pName = jsonElement.getString("name");
                pEl.system = Boolean.parseBoolean(jsonElement.getString("system"));
                pEl.pPrivate = Boolean.parseBoolean(jsonElement.getString("private"));
                pEl.online = (jsonElement.getInt("online") > 0);
                pEl.pPosition = jsonElement.getInt("position");
                pEl.pCreation = jsonElement.getString("creation");
                pEl.pModified = jsonElement.getString("modified");
                receivedPages.add(pEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception cc "+ e.getMessage());
            }
	    }
		
		// Pre-upsert snapshot of pages.
		List<PageElement> localPages = connectedDb.getAllPagesFS();
		
		for(PageElement receivedPEl : receivedPages){
			 connectedDb.storePageElement(receivedPEl);
		 }
		
		 // remove delete items from local database
		 for(PageElement localPage : localPages){
			 // Example: stored pages 1, 2 and 3 with received pages 1 and 3 delete page 2.
			 Boolean found = false;
			 for(PageElement remotePage : receivedPages){
				if(localPage.pId == remotePage.pId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deletePageElement(localPage.pId);
			 }
		 }
		 
		 // Supercolor texts are requested next.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/supercolortexts/index"), null, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(JSONArray responseJSON) {
			    	
			    	syncSupercolorTexts(responseJSON);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        abortAll();
			    }
			    
			    @Override
			    public void onSuccess(JSONObject responseObject){
			    	
			    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	
			    	rootActivity.showErrorView();
		    		abortAll();
			    }
			   
			});
	}
	

	
	
	
	
	
	/**
	 * Parse superColorTexts json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncSuperColors} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the superColorTexts info
	 */
	private void syncSupercolorTexts(JSONArray JSON){
		SupercolorTextElement sctEl;
		List<SupercolorTextElement> receivedSuperColorTexts = new ArrayList<SupercolorTextElement>();
		JSONObject jsonElement;
		
		// supercolor_id links each text to a supercolor, and these texts are stored one step
		// before the supercolors themselves.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                
                // fetch JSONObject value
                sctEl  = new SupercolorTextElement();
                sctEl.sctId = jsonElement.getInt("id");
                sctEl.sctName = jsonElement.getString("name");
        		sctEl.scId = jsonElement.getInt("supercolor_id");
        		sctEl.langId = jsonElement.getInt("language_id");
        		sctEl.sctCreation = jsonElement.getString("creation");
        		sctEl.sctModified = jsonElement.getString("modified");
                
                receivedSuperColorTexts.add(sctEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception dd "+ e.getMessage());
            }
	    }
		
		// Snapshot taken before storing the received texts.
		List<SupercolorTextElement> localSuperColorTexts = connectedDb.getAllSupercolorTextsFS();
		
		for(SupercolorTextElement receivedSctEl : receivedSuperColorTexts){
			 connectedDb.storeSupercolorTextElement(receivedSctEl);
		 }
		
		 // remove delete items from local database
		 for(SupercolorTextElement localSuperColorText : localSuperColorTexts){
			 // Stored texts whose sctId is not in the parsed reply are deleted.
			 Boolean found = false;
			 for(SupercolorTextElement remoteSuperColorText : receivedSuperColorTexts){
				if(localSuperColorText.sctId == remoteSuperColorText.sctId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteSupercolorTextElement(localSuperColorText.sctId);
			 }
		 }
		 
		 // Supercolors follow their texts.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/supercolors/index"), null, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(JSONArray responseJSON) {
			    	syncSuperColors(responseJSON);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        abortAll();
			    }
			    
			    @Override
			    public void onSuccess(JSONObject responseObject){
			    	
			    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	
			    	rootActivity.showErrorView();
		    		abortAll();
			    }
			   
			});
	}

	
	/**
	 * Parse superColors json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncSupersizeTexts} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the superColors info
	 */
	private void syncSuperColors(JSONArray JSON){
		SupercolorElement scEl;
		List<SupercolorElement> receivedSupercolors = new ArrayList<SupercolorElement>();
		JSONObject jsonElement;
		
		// rgb is kept as the received string; nothing here checks or converts its format.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // fetch JSONObject value
                scEl  = new SupercolorElement();
                scEl.scId = jsonElement.getInt("id");
                scEl.scName = jsonElement.getString("name");
                scEl.position = jsonElement.getInt("position");
        		scEl.scCreation = jsonElement.getString("creation");
        		scEl.scModified = jsonElement.getString("modified");
        		scEl.scRgb = jsonElement.getString("rgb");      
                receivedSupercolors.add(scEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception ee "+ e.getMessage());
            }
	    }
		
		// Pre-upsert snapshot of supercolors.
		List<SupercolorElement> localSupercolors = connectedDb.getAllSupercolorsFS();
		
		for(SupercolorElement receivedScEl : receivedSupercolors){
			 connectedDb.storeSupercolorElement(receivedScEl);
		 }
		
		 // remove delete items from local database
		 for(SupercolorElement localSupercolor : localSupercolors){
			 // Example: stored supercolors 5 and 6 with an empty reply array delete both, since
			 // nothing is matched.
			 Boolean found = false;
			 for(SupercolorElement remoteSupercolor : receivedSupercolors){
				if(localSupercolor.scId == remoteSupercolor.scId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteSupercolorElement(localSupercolor.scId);
			 }
		 }
		 
		 // Supersize texts are requested next.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/supersizetexts/index"), null, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(JSONArray responseJSON) {
			    	syncSupersizeTexts(responseJSON);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        abortAll();
			    }
			    
			    @Override
			    public void onSuccess(JSONObject responseObject){
			    	
			    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	
			    	rootActivity.showErrorView();
		    		abortAll();
			    }
			   
			});
	}

	
	
	
	
	/**
	 * Parse superSizeTexts json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncSupersizes} where db entries are removed after being locally saved.. 
	 * 
	 * @param JSON an json array containing the superSizeTexts info
	 */
	private void syncSupersizeTexts(JSONArray JSON){
		SupersizeTextElement sstEl;
		List<SupersizeTextElement> receivedSupersizeTexts = new ArrayList<SupersizeTextElement>();
		JSONObject jsonElement;
		
		// supersize_id links each text to a supersize stored in the next step; all six keys are
		// required.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // fetch JSONObject value
                sstEl  = new SupersizeTextElement();
                sstEl.sstId = jsonElement.getInt("id");
                sstEl.ssId = jsonElement.getInt("supersize_id");
                sstEl.sstName = jsonElement.getString("name");
                sstEl.langId = jsonElement.getInt("language_id");
        		sstEl.sstCreation = jsonElement.getString("creation");
        		sstEl.sstModified = jsonElement.getString("modified");
                receivedSupersizeTexts.add(sstEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception ff "+ e.getMessage());
            }
	    }
		
		// Snapshot taken before the upsert.
		List<SupersizeTextElement> localSupersizeTexts = connectedDb.getAllSupersizeTextsFS();
		
		for(SupersizeTextElement receivedSstEl : receivedSupersizeTexts){
			 connectedDb.storeSupersizeTextElement(receivedSstEl);
		 }
		
		 // remove delete items from local database
		 for(SupersizeTextElement localSupersizeText : localSupersizeTexts){
			 // Stored texts whose sstId is not in the parsed reply are deleted.
			 Boolean found = false;
			 for(SupersizeTextElement remoteSupersizeText : receivedSupersizeTexts){
				if(localSupersizeText.sstId == remoteSupersizeText.sstId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteSupersizeTextElement(localSupersizeText.sstId);
			 }
		 }
		 
		 // Supersizes follow their texts.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/supersizes/index"), null, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(JSONArray responseJSON) {
			    	syncSupersizes(responseJSON);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        abortAll();
			    }
			    
			    @Override
			    public void onSuccess(JSONObject responseObject){
			    	
			    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	
			    	rootActivity.showErrorView();
		    		abortAll();
			    }
			   
			});
	}
	

	/**
	 * Parse superSizes json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncCountries} where db entries are removed after being locally saved.. 
	 * @param JSON the harvested JSON containing superSizes data
	 */
	private void syncSupersizes(JSONArray JSON){
		SupersizeElement ssEl;
		List<SupersizeElement> receivedSupersizes = new ArrayList<SupersizeElement>();
		JSONObject jsonElement;
		
		// Five required keys per supersize; position is stored as the integer received.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // fetch JSONObject value
                ssEl  = new SupersizeElement();
                ssEl.ssId = jsonElement.getInt("id");
                ssEl.ssName = jsonElement.getString("name");
                ssEl.position = jsonElement.getInt("position");
        		ssEl.ssCreation = jsonElement.getString("creation");
        		ssEl.ssModified = jsonElement.getString("modified");
                receivedSupersizes.add(ssEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception gg "+ e.getMessage());
            }
	    }
		// Pre-upsert snapshot of supersizes.
		List<SupersizeElement> localSupersizes = connectedDb.getAllSupersizesFS();
		
		for(SupersizeElement receivedSsEl : receivedSupersizes){
			 connectedDb.storeSupersizeElement(receivedSsEl);
		 }
		
		 // remove old items from local database
		 for(SupersizeElement localSupersize : localSupersizes){
			 // Example: stored supersizes 1 and 2 with received 2 and 3 store 2 and 3, then delete
			 // 1.
			 Boolean found = false;
			 for(SupersizeElement remoteSupersize : receivedSupersizes){
				if(localSupersize.ssId == remoteSupersize.ssId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteSupersizeElement(localSupersize.ssId);
			 }
		 }
		 
		 // Countries are requested next.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/countries/index"), null, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(JSONArray responseJSON) {
			    	syncCountries(responseJSON);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        abortAll();
			    }
			    
			    @Override
			    public void onSuccess(JSONObject responseObject){
			    	
			    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	
			    	rootActivity.showErrorView();
		    		abortAll();
			    }
			   
			});
	}
	
	/**
	 * Parse countries json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #syncCurrencies} where db entries are removed after being locally saved.. 
	 * @param JSON the harvested JSON containing country data
	 */
	private void syncCountries(JSONArray JSON){
		CountryElement cEl;
		List<CountryElement> receivedCountries = new ArrayList<CountryElement>();
		JSONObject jsonElement;
		
		// currency_id is stored on each country, while the currencies themselves arrive in the
		// next step.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // fetch JSONObject value
                cEl  = new CountryElement();
                cEl.cId = jsonElement.getInt("id");
                cEl.currencyId = jsonElement.getInt("currency_id");
                cEl.cName = jsonElement.getString("name");
        		cEl.cCreation = jsonElement.getString("creation");
        		cEl.cModified = jsonElement.getString("modified");
                receivedCountries.add(cEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception hh "+ e.getMessage());
            }
	    }
		
		// Snapshot taken before storing the received countries.
		List<CountryElement> localCountries = connectedDb.getAllCountries();
		
		for(CountryElement receivedCEl : receivedCountries){
			 connectedDb.storeCountryElement(receivedCEl);
		 }
		
		 // remove old items from local database
		 for(CountryElement localCountry : localCountries){
			 // Stored countries whose cId is not in the parsed reply are deleted.
			 Boolean found = false;
			 for(CountryElement remoteCountry : receivedCountries){
				if(localCountry.cId == remoteCountry.cId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteCountryElement(localCountry.cId);
			 }
		 }
		 
		 // Currencies are the last table; getCountryId needs them stored before it runs.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/currencies/index"), null, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(JSONArray responseJSON) {
			    	syncCurrencies(responseJSON);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        abortAll();
			    }
			    
			    @Override
			    public void onSuccess(JSONObject responseObject){
			    	
			    	MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	
			    	rootActivity.showErrorView();
		    		abortAll();
			    }
			   
			});
	}
	
	

	/**
	 * Parse currencies json and store them into local db then compare them with ones previously stored in db and remove obsolete entries before passing processing to {@link #getCountryId} where db entries are removed after being locally saved.. 
	 * @param JSON the harvested JSON containing currencies data
	 */
	private void syncCurrencies(JSONArray JSON){
		CurrencyElement cEl;
		List<CurrencyElement> receivedCurrencies = new ArrayList<CurrencyElement>();
		JSONObject jsonElement;
		
		// conversion is read as a double; getCountryId later caches it in preferences as a float,
		// which narrows its precision.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // fetch JSONObject value
                cEl  = new CurrencyElement();
                cEl.cId = jsonElement.getInt("id");
                cEl.cCode = jsonElement.getString("code");
                cEl.cName = jsonElement.getString("name");
        		cEl.cSymbol = jsonElement.getString("symbol");
        		cEl.conversion = jsonElement.getDouble("conversion");
        		cEl.position = jsonElement.getInt("position");
        		cEl.cCreation = jsonElement.getString("creation");
        		cEl.cModified = jsonElement.getString("modified");
                receivedCurrencies.add(cEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception ii "+ e.getMessage());
            }
	    }
		
		// Pre-upsert snapshot of currencies.
		List<CurrencyElement> localCurrencies = connectedDb.getAllCurrencies();
		
		for(CurrencyElement receivedCEl : receivedCurrencies){
			 connectedDb.storeCurrencyElement(receivedCEl);
		 }
		
		 // remove old items from table
		 for(CurrencyElement localCurrency : localCurrencies){
			 // Example: stored currencies 1 and 2 with received currency 1 delete currency 2.
			 Boolean found = false;
			 for(CurrencyElement remoteCurrency : receivedCurrencies){
				if(localCurrency.cId == remoteCurrency.cId){
				   found = true;
				   break;
				}
			 }
			 if(!found){
				 connectedDb.deleteCurrencyElement(localCurrency.cId);
			 }
		 }
		 
		 // The final request is handled as an object. Only failure and object replies are
		 // overridden: an object with an error key aborts like the earlier steps, and any other
		 // object finishes the sync through getCountryId.
		 syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/countries/localize"), null, new JsonHttpResponseHandler() {
		    
			@Override
		    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
		        super.onFailure(statusCode, headers, responseBody, error);
		        if(statusCode == 0)
		        	rootActivity.showNetworkErrorView();
		        else
		        	rootActivity.showErrorView();
		        abortAll();
		    }
			    
		    @Override
		    public void onSuccess(JSONObject jsonObj){
		    	// The error check is a key test, not a status code: any reply object holding an
		    	// error key aborts the sync.
		    	if(jsonObj.has("error")){
		            MadCommerceMobileAPIClient.sharedClient().getNewToken();
		            	
			    	rootActivity.showErrorView();
		    		abortAll();
		    	} else {
		    		getCountryId(jsonObj);
		    	}
		    }
		   
		});
	}
	
	
	/**
	 * Set country id into preferences for future use.. 
	 * 
	 * @param JSON response forwarded from api endpoint containing country data
	 */
	private void getCountryId(JSONObject JSON){
		
		// Same preferences file the constructor reads, so the country and currency written here
		// are visible to later requests such as getProductsForPageWithParams.
		SharedPreferences prefs = rootActivity.getSharedPreferences("madcommercemobile" , Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		try {
			// Each preference is written only while its stored value is still the default 0, so
			// later syncs never overwrite a value already stored. Example: stored country_id 0
			// with reply country_id 7 writes 7; stored 3 keeps 3.
			if(prefs.getInt("country_id", 0) == 0 && JSON.has("country_id")){
	    		prefsEditor.putInt("country_id", JSON.getInt("country_id"));
	    	}
	    	// The currency is looked up in the table syncCurrencies just filled, so this step must
	    	// come after it. If the lookup returns null, none of the three currency preferences is
	    	// written.
	    	if(prefs.getInt("currency_id", 0) == 0 && JSON.has("currency_id")){
	    		CurrencyElement cEl = connectedDb.getCurrencyWithId(JSON.getInt("currency_id"));
	    		if(cEl!=null){
	    	    	prefsEditor.putInt("currency_id", cEl.cId);
	        		prefsEditor.putString("currency_symbol", cEl.cSymbol);
	        		// The symbol and the conversion factor, narrowed to float, are cached next to
	        		// the id in one commit.
	        		prefsEditor.putFloat("currency_conversion", (float)cEl.conversion);
	    		}
	    	}
		} catch (JSONException e) {
			// A JSON error still falls through to commit, so values put before the exception are
			// saved and the sync still completes.
			e.printStackTrace();
		}
		
		// commit writes synchronously on this thread, and runs even when nothing was put.
		prefsEditor.commit();
		// sync successfully completed
		Log.d("sync_debug", "shop sync completed");
		// Order: flags and the commitTransaction call, then loadData(true), then the overlay is
		// removed. While loadData runs the overlay still exists, so a startSyncThenReload
		// triggered from it returns at the guard.
		synced = true;
		((McmApplication)rootActivity.getApplication()).commitTransaction();
		syncing = false;
		rootActivity.loadData(true);
		if(syncDialog != null){
			if(syncDialog.isShowing()){
				syncDialog.dismiss();
				syncDialog = null;
			}
		}
		// Removing and nulling the overlay reopens the guard in startSyncThenReload.
		if(busyView != null){
			rootActivity.getTopView().removeView(busyView);
			busyView = null;
		}
		// Dropping earlier callbacks first leaves only the newest expiry timer, so each completed
		// sync restarts the full timeout.
		syncTimer.removeCallbacksAndMessages(null);
		// With the default 3600000, synced goes back to false one hour after this point, so the
		// next startSyncThenReload(true) hits the network again instead of skipping to stored
		// data.
		syncTimer.postDelayed(new Runnable(){
            
            public void run() {
                invalidateSync();
            }
        }, syncExpiration);
	}
	/**
	 * Only clears the freshness flag; stored tables and preferences stay as they are.
	 */
	private void invalidateSync(){
		synced = false;
	}
	
	/**
	 * Cancel pending requests, remove the sync dialog and busy view, roll back the transaction and reload data through {@link ShopActivity#loadData}. 
	 * 
	 */
	private void abortAll(){
		
		// Cleared first, so hideBusyView calls from other callbacks during teardown are free to
		// remove the overlay.
		syncing = false;
		// Cancels, interrupting if running, every request tied to the application context,
		// including product or cart loads started by other methods, not just the current sync
		// step.
		syncClient.cancelRequests(rootActivity.getApplicationContext(), true);
		if(syncDialog != null){
			if(syncDialog.isShowing()){
				syncDialog.dismiss();
				syncDialog = null;
			}
		}
		if(busyView != null){
			rootActivity.getTopView().removeView(busyView);
			busyView = null;
		}
		// The rollback closes the transaction opened by startSyncThenReload. loadData gets the
		// saved field, so a product load that aborted a sync reloads with the sync's flag, not its
		// own.
		Log.d("sync_debug","Sync failed.");
		((McmApplication)rootActivity.getApplication()).rollBackTransaction();
		rootActivity.loadData(reload);
	}
	
	/**
	 * Reuses an existing overlay by making it visible and raising it, so repeated calls never
	 * stack overlays; a new overlay is added and raised above the other children.
	 */
	private void showBusyView(){
		if(busyView == null){
			busyView = (RelativeLayout)rootActivity.getLayoutInflater().inflate(R.layout.busy_layout,null);
			LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			busyView.setLayoutParams(rParams);
			ImageView loadingImg = (ImageView)busyView.findViewById(R.id.LoadingImageView);
			AnimationDrawable loadingAnim = (AnimationDrawable)loadingImg.getBackground();
			if(loadingAnim != null)
				loadingAnim.start();
			rootActivity.getTopView().addView(busyView);
			busyView.bringToFront();
		} else {
			busyView.setVisibility(ViewGroup.VISIBLE);
			busyView.bringToFront();
		}
	}
	
	/**
	 * Removes the overlay as parseProducts does, so the guard in startSyncThenReload no longer
	 * sees it and the next showBusyView inflates a new one. While a sync runs it stays: the end
	 * of the sync removes it.
	 */
	private void hideBusyView(){
		if(busyView != null && !syncing){
			rootActivity.getTopView().removeView(busyView);
			busyView = null;
		}
	}
	
	
	/**
	 * Request products library and pass harvested json to {@link #parseProducts}.
	 * 
	 * @param pageId the id of the page to load
	 * @param reload should data be reloaded or not
	 * 
	 */
	public void getProductsForPageWithParams(int pageId, String requestParams, final Boolean reload, final String query){
		// Cancels every earlier request for the application context first, so a slower previous
		// page cannot arrive after this one. This also cancels a sync step still in flight, and
		// that sync then ends as a failed one does.
		syncClient.cancelRequests(rootActivity.getApplicationContext(), true);
		// abortAll's rollback and loadData run here, before the product request below is queued,
		// so that reload starts first.
		if(syncing) abortAll();
		
		SharedPreferences prefs = rootActivity.getSharedPreferences("madcommercemobile" , Context.MODE_PRIVATE);
		
		// This is the reload parameter, not the field. Only a reload shows the overlay; otherwise
		// the current list stays visible while loading.
		if(reload)
			showBusyView();
		// With no explicit params, the first page is requested: limit comes from page_size, or
		// McmApplication.PAGE_SIZE when unset, and offset is 1. Params passed in must not end with
		// &, since each later piece is appended with its own leading &.
		if(requestParams == null)
			requestParams = "limit=" + prefs.getInt("page_size", McmApplication.PAGE_SIZE) + "&offset=1";
		
		// country_id falls back to 1 when getCountryId has not stored one.
		requestParams+="&country_id="+ prefs.getInt("country_id", 1);
		
		// Page ids 13, 14, 15 and 16 get show=all appended; no other id does.
		if(pageId == 13 || pageId == 14 || pageId == 15 || pageId == 16)
			requestParams+="&show=all";
		
		final int finalPageId = pageId;
		// page_id takes priority over query: a non-zero pageId adds page_id and ignores q, while
		// pageId 0 with a query adds the URI-encoded query. Example with pageId 5, no params,
		// page_size 20 and country_id 3: limit=20&offset=1&country_id=3&page_id=5&language=
		// followed by DEFAULT_LANGUAGE.
		if( pageId != 0)
			requestParams+="&page_id="+ pageId;
		else if(query!=null)
			requestParams+="&q="+Uri.encode(query);
		requestParams+="&language="+CommonUtilities.DEFAULT_LANGUAGE;
		Log.d("product_request", syncClient.getAbsoluteUrl("api/pages/indexmobile/?"+ requestParams));
		
		// The endpoint depends only on query being null: indexmobile without it, search with it,
		// even when page_id was what got appended. Any remaining spaces become %20; the query
		// itself was encoded already.
		String reqUrl = (query==null) ? syncClient.getAbsoluteUrl("api/pages/indexmobile/?" + requestParams.replace(" ", "%20")) : syncClient.getAbsoluteUrl("api/pages/search/?" + requestParams.replace(" ", "%20"));
		syncClient.get(rootActivity.getApplicationContext(),reqUrl, null, new JsonHttpResponseHandler() {
		  
			
			@Override
		    public void onSuccess(JSONArray responseJSON) {
				// An empty array skips parsing, sends the view a null list with the fourth flag
				// true, and hides the overlay; parseProducts passes false for that flag.
				if(responseJSON.length() > 0)
					parseProducts(responseJSON,reload,finalPageId,query); // parse products json
				else {
					rootActivity.updateShopView(null,reload,finalPageId,true,query);
					hideBusyView();
				}
		    }
		    
			// Failures only show an error and hide the overlay; nothing is rolled back, since
			// product loads never open a transaction.
			@Override
		    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
		        super.onFailure(statusCode, headers, responseBody, error);
		        Log.e("network_debug", "getProducts statusCode:" + statusCode);
		        if(statusCode == 0)
		        	rootActivity.showNetworkErrorView();
		        else
		        	rootActivity.showErrorView();
		        hideBusyView();
		    }
			
			// An object reply is logged and treated as an error: a token refresh is requested, the
			// generic error view is shown and the overlay is hidden.
			@Override
		    public void onSuccess(JSONObject responseObject){
		       MadCommerceMobileAPIClient.sharedClient().getNewToken();
		       Log.e("network_debug", "getProducts error:" + responseObject.toString());
		       rootActivity.showErrorView();
		       hideBusyView();
		    }
		    
		});
	
		// The analytics event is sent as soon as the request is queued, before any reply, with the
		// full request URL as label and pageId as value.
		EasyTracker easyTracker = EasyTracker.getInstance(rootActivity);
		easyTracker.send(MapBuilder
		    .createEvent("page", "page_request", reqUrl, (long) pageId)
		    .build());
	}

	/**
	 * Parse products json into a list of ItemElement and pass it to the shop view.. 
	 * @param JSON the harvested JSON containing products
	 * @param reload should data be reloaded
	 * @param pageId the id of the page to load
	 * 
	 */
	public void parseProducts(JSONArray JSON, Boolean reload, int pageId, String query){
		
		ItemElement pEl;
		List<ItemElement> receivedProducts = new ArrayList<ItemElement>();
		JSONObject jsonElement;
		// j is shared by the sizes loop and the thumbs loop; each loop resets it to 0.
		int j;
		
		// Each product needs all ten scalar keys plus the variants and thumbs arrays. A missing
		// one drops only that product, and the view still gets every product that parsed.
		for (int i = 0; i < JSON.length(); i++) {
			
            try {
                // get JSONObject from JSON array
                jsonElement = JSON.getJSONObject(i);
                // fetch JSONObject value
                pEl  = new ItemElement();
                pEl.productId = jsonElement.getInt("product_id");
                pEl.brandId = jsonElement.getInt("brand_id");
                pEl.dis1 = jsonElement.getInt("discount");
                pEl.likes = jsonElement.getInt("likes");
                pEl.productName = jsonElement.getString("name");
                pEl.brandName = jsonElement.getString("brand_name");
                pEl.finalPrice = jsonElement.getDouble("finalprice");
                pEl.finalWVat = jsonElement.getDouble("finalpricewvat");
                pEl.price = jsonElement.getDouble("price");
                pEl.priceWVat = jsonElement.getDouble("pricewvat");
                pEl.availSizes = new ArrayList<String>();
                JSONArray sizesArray = jsonElement.getJSONArray("variants");
                // Variant entries are read with getString, so a numeric size is stored as its text
                // form.
                for(j = 0; j < sizesArray.length(); j++){
                	pEl.availSizes.add(sizesArray.getString(j));
                }
                pEl.imgArray = new ArrayList<String>();
                JSONArray imgArray = jsonElement.getJSONArray("thumbs");
                for(j = 0; j < imgArray.length(); j++){
                	pEl.imgArray.add(imgArray.getString(j));
                }
                receivedProducts.add(pEl);
           } catch (JSONException e) {
                System.err.println("json parsing exception ii "+ e.getMessage());
            }
	    }
		
		// The view is given the list before the dialog and overlay are removed.
		rootActivity.updateShopView(receivedProducts,reload,pageId,false,query);
		
		// The dialog is dismissed only on a reload. The overlay below is removed in every case,
		// even while a sync is running.
		if(reload && syncDialog != null){
			if(syncDialog.isShowing()){
				syncDialog.dismiss();
				syncDialog = null;
			}
		}
		if(busyView != null){
			rootActivity.getTopView().removeView(busyView);
			busyView = null;
		}
	}
	
	
	
	/**
	 * Request the brand data and pass the parsed brand to the brand view.
	 * 
	 * @param brandId the id of the brand to load
	 * 
	 */
	public void getBrand(int brandId, int genderId){
		// The logged URL lacks the language parameter that the real request adds.
		Log.d("brands_debug", syncClient.getAbsoluteUrl("api/brands/itemmobile/"+brandId+"?type="+genderId));
		// Every brand load shows the overlay, whatever the caller's state.
		showBusyView();
		syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/brands/itemmobile/"+brandId+"?type="+genderId+"&language="+CommonUtilities.DEFAULT_LANGUAGE), null, new JsonHttpResponseHandler() {
		  
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
		        super.onFailure(statusCode, headers, responseBody, error);
		        if(statusCode == 0)
		        	rootActivity.showNetworkErrorView();
		        else
		        	rootActivity.showErrorView();
		        hideBusyView();
		    }
			    
		    // The overlay is hidden before branching, so both paths run with it gone. An error
		    // object here shows the network error view, not the generic one used elsewhere.
		    @Override
		    public void onSuccess(JSONObject jsonObj){
		    	hideBusyView();
		    	
		    	if(jsonObj.has("error")){
		            MadCommerceMobileAPIClient.sharedClient().getNewToken();
		            	
			    	rootActivity.showNetworkErrorView();
		    	} else {
		    		Log.d("brand_debug","json "+jsonObj.toString());
		    		rootActivity.buildBrandView(parseBrandElement(jsonObj, genderId));
		    	}
		    }
		   
		});
	}


	/**
	 * Fields are filled in order inside one try, so a missing required key leaves every later
	 * field at its default and the element is still returned. Example: a reply without text keeps
	 * bId and bName but not the abstract, counts, images or gender, since bGender is set last.
	 */
	private BrandElement parseBrandElement(JSONObject JSON, int gender){
		BrandElement bEl = new BrandElement();
		
		JSONArray imgArray;
		
		try {
			bEl.bId = JSON.getInt("id");
		    bEl.bName = JSON.getString("name");
		    bEl.bText = JSON.getString("text");
		    bEl.bAbstract = JSON.getString("abstract");
		    // new_count, sales_count and images are optional and read only when present; absent
		    // ones keep whatever BrandElement starts with.
		    if(JSON.has("new_count"))
		    	bEl.newCount = JSON.getInt("new_count");
		    if(JSON.has("sales_count"))
		    	bEl.salesCount = JSON.getInt("sales_count");
		    if(JSON.has("images")){
		    	imgArray = JSON.getJSONArray("images");
		    	// Image URLs are appended in reply order, each read as a string.
		    	for(int j = 0; j < imgArray.length(); j++){
		        	bEl.images.add(imgArray.getString(j));
		        }
		    }
		    bEl.bGender = gender;
		    
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bEl;
	}
	
	/**
	 * Request the cart and pass it to {@link #parseCart}.
	 * 
	 */
	public void requestCart(){
		
		// No overlay is shown here, but failures still call hideBusyView, which also removes an
		// overlay left by another load when no sync is running.
		syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/carts/indexmobile?language="+CommonUtilities.DEFAULT_LANGUAGE), null, new JsonHttpResponseHandler() {
		    
			
			@Override
		    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
		        super.onFailure(statusCode, headers, responseBody, error);
		    	if(statusCode == 0)
		        	rootActivity.showNetworkErrorView();
		        else
		        	rootActivity.showErrorView();
		    	hideBusyView();
		    }
			    
			@Override
		    public void onSuccess(JSONObject jsonObj){
		    	
		    	// An object with neither an error key nor a products key is ignored, and the cart
		    	// view stays as it was.
		    	if(jsonObj.has("error")){
		            MadCommerceMobileAPIClient.sharedClient().getNewToken();
			    	rootActivity.showErrorView();
		    	} else if(jsonObj.has("products")){
		    		parseCart(jsonObj);
		    	}
		    }
		   
		});
	}
	
	
	/**
	 * Parse cart json into a list of ItemElement plus coupons and pass them to the cart view.. 
	 * @param JSON cart json 
	 * 
	 */
	public void parseCart(JSONObject JSON){
		ItemElement pEl;
		List<ItemElement> cartProducts = new ArrayList<ItemElement>();
		List<String> receivedCoupons = new ArrayList<String>();
		// Stays 0.0 when the reply has no promocodes value.
		double couponValue = 0.0;
		JSONObject jsonElement;
		int j;
		JSONArray codesArray;
		// The outer try covers the products array and the promo block; the inner try isolates each
		// row, so one bad row is skipped without losing the others.
		try {
			JSONArray cartJson = JSON.getJSONArray("products");
			for (int i = 0; i < cartJson.length(); i++) {
				try {
	                // get JSONObject from JSON array
	                jsonElement = cartJson.getJSONObject(i);
	                pEl  = new ItemElement();
	                Log.d("shop_synchro",jsonElement.toString(1));
	                pEl.productId = jsonElement.getInt("product_id");
	                pEl.brandId = jsonElement.getInt("brand_id");
	                pEl.dis1 = jsonElement.getInt("discount");
	                pEl.productName = jsonElement.getString("name");
	                pEl.brandName = jsonElement.getString("brand_name");
	                pEl.finalPrice = jsonElement.getDouble("finalprice");
	                pEl.finalWVat = jsonElement.getDouble("finalpricewvat");
	                pEl.price = jsonElement.getDouble("price");
	                pEl.priceWVat = jsonElement.getDouble("pricewvat");
	                // Beyond a product listing's keys, a cart row needs sku_id, cart_id,
	                // cartrow_id, quantity and variant. updateCartRow later sends a row id,
	                // product id, sku id and quantity of this kind back to the server.
	                pEl.skuId = jsonElement.getInt("sku_id");
	                pEl.cartId = jsonElement.getInt("cart_id");
	                pEl.cartRowId = jsonElement.getInt("cartrow_id");
	                pEl.productQty = jsonElement.getInt("quantity");
	                pEl.productSize = jsonElement.getString("variant");
	                
	                // Cart rows get an empty size list, not an unset one, and no likes value is
	                // read.
	                pEl.availSizes = new ArrayList<String>();
	                pEl.imgArray = new ArrayList<String>();
	                JSONArray imgArray = jsonElement.getJSONArray("thumbs");
	                for(j = 0; j < imgArray.length(); j++){
	                	pEl.imgArray.add(imgArray.getString(j));
	                }
	                cartProducts.add(pEl);
	           } catch (JSONException e) {
	                System.err.println("json parsing exception ii "+ e.getMessage());
	            }
			}
			// Codes are collected only when promocodes and its codes array both exist; each code
			// is read as a string.
			if (JSON.has("promocodes") && JSON.getJSONObject("promocodes") != null && JSON.getJSONObject("promocodes").has("codes") && JSON.getJSONObject("promocodes").getJSONArray("codes") != null){
				codesArray = JSON.getJSONObject("promocodes").getJSONArray("codes");
				for(j = 0; j < codesArray.length(); j++){
					receivedCoupons.add(codesArray.getString(j));
	            }
			}
			// This reads promocodes again without a has check. When the key is absent,
			// getJSONObject throws, the outer catch prints it, and the view still gets the parsed
			// products with value 0.0.
			if(JSON.getJSONObject("promocodes").has("value")){
				couponValue = JSON.getJSONObject("promocodes").getDouble("value");
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("promo_debug", receivedCoupons.toString());
		Log.d("promo_debug", ""+couponValue);
		// Runs even after a JSON error, with whatever was collected up to that point.
		rootActivity.updateCartView(cartProducts,couponValue,receivedCoupons);
		
	}
	
	/**
	 * All four values are sent as decimal strings in a form-encoded POST. A success reply without
	 * an error key calls updateCart on the activity rather than changing any local list.
	 */
	public void updateCartRow(int cartRowId, int pId, int skuId, int qty){
		RequestParams postParams = new RequestParams();
		postParams.put("product_id", ""+pId);
		postParams.put("sku_id", ""+ skuId);
		postParams.put("quantity", ""+ qty);
		postParams.put("id", ""+ cartRowId);
		Log.d("cart_debug",postParams.toString());
		
		syncClient.post(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/carts/update"), postParams, new JsonHttpResponseHandler() {
		    
			@Override
		    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
		        super.onFailure(statusCode, headers, responseBody, error);
		        if(statusCode == 0)
		        	rootActivity.showNetworkErrorView();
		        else
		        	rootActivity.showErrorView();
		        hideBusyView();
		    }
			    
			@Override
		    public void onSuccess(JSONObject JSON){
		    	if(JSON.has("error")){
		            rootActivity.showErrorView();
		            MadCommerceMobileAPIClient.sharedClient().getNewToken();
		    	} else {
		    		rootActivity.updateCart();
		    	}
		    }
		   
		});
	}
	
	/**
	 * Both branches accept the same replies: no status key, or status equal to the string ok,
	 * refreshes the cart, and any other status shows an invalid-coupon alert. Example: {} and
	 * {"status":"ok"} refresh; {"status":"expired"} alerts. A non-string status such as true also
	 * alerts, since equals compares against a String.
	 */
	public void sendCoupon(String coupon, Boolean remove){
		if(remove){
			// Removal uses DELETE and adding uses POST on the same promocode path, with the coupon
			// appended as one encoded path segment.
			syncClient.delete(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/carts/promocode/"+Uri.encode(coupon)), new JsonHttpResponseHandler() {
			    
				@Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        hideBusyView();
			    }
				    
				@Override
			    public void onSuccess(JSONObject JSON){
			    	if(JSON.has("error")){
			            MadCommerceMobileAPIClient.sharedClient().getNewToken();
			            rootActivity.showErrorView();
			    	} else {
			    		try {
							if(!JSON.has("status") || JSON.get("status").equals("ok")){	
								rootActivity.updateCart();
							} else {
								AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
								errorAlert.setTitle("Errore");
								errorAlert.setMessage("Il coupon inserito non è valido!");
							    
								errorAlert.setNegativeButton("Continua",null);
							    errorAlert.create().show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    	}
			    }
			   
			});
		} else {
			// The log shows the raw coupon, while the URL below carries it encoded as one path
			// segment.
			Log.d("coupon_debug", "api/carts/promocode/"+coupon);
		        
			syncClient.post(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/carts/promocode/"+Uri.encode(coupon)), null, new JsonHttpResponseHandler() {
			    
				@Override
			    public void onFailure(int statusCode, Header[] headers, byte [] responseBody, Throwable error){
			        super.onFailure(statusCode, headers, responseBody, error);
			        if(statusCode == 0)
			        	rootActivity.showNetworkErrorView();
			        else
			        	rootActivity.showErrorView();
			        hideBusyView();
			    }
				    
				@Override
			    public void onSuccess(JSONObject JSON){
			    	if(JSON.has("error")){
			            MadCommerceMobileAPIClient.sharedClient().getNewToken();
			            rootActivity.showErrorView();
			    	} else {
			    		try {
			    			Log.d("coupon_debug", JSON.toString());
							if(JSON.has("status") && !JSON.get("status").equals("ok")) {
								AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
								errorAlert.setTitle("Errore");
								errorAlert.setMessage("Il coupon inserito non è valido!");
							    
								errorAlert.setNegativeButton("Continua",null);
							    errorAlert.create().show();
							} else {
								rootActivity.updateCart();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    	}
			    }
			   
			});
		}
	}
	
	
	/**
	 * Only an object reply with status ok counts as a logout. Any array reply, any failure
	 * overload, or an object with an error key shows the same logout error alert.
	 */
	public void doLogout(){
		syncClient.post(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/accounts/logout"), null, new JsonHttpResponseHandler() {
			
			@Override
		    public void onSuccess(JSONArray responseJSON) {
				Log.d("logout_debug", responseJSON.toString());
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il logout, si prega di riprovare.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
		    }
			    
			@Override
		    public void onFailure(Throwable e, JSONArray errorResponse){
				Log.d("logout_debug", errorResponse.toString());
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il logout, si prega di riprovare.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			}
		    
			@Override
		    public void onFailure(Throwable e, JSONObject JSON){
				Log.d("logout_debug", e.toString());
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il logout, si prega di riprovare.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			}
		    
			@Override
		    public void onFailure(Throwable e){
				Log.d("logout_debug", e.getMessage());
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il logout, si prega di riprovare.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			}
		    
			@Override
		    public void onSuccess(JSONObject JSON){
				if(JSON.has("error")){
		            MadCommerceMobileAPIClient.sharedClient().getNewToken();
		            AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
					errorAlert.setTitle("Errore");
					errorAlert.setMessage("Errore durante il logout, si prega di riprovare.");
				    
					errorAlert.setNegativeButton("Continua",null);
				    errorAlert.create().show();
		    	} else {
		    		try {
						// On success, the four stored account keys are removed and committed
						// before any alert appears.
						if(JSON.has("status") && JSON.get("status").equals("ok")){
							SharedPreferences prefs = rootActivity.getSharedPreferences("madcommercemobile" , Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.remove("account_id");
							prefsEditor.remove("user_account");
							prefsEditor.remove("account_name");
							prefsEditor.remove("account_pwd");
							prefsEditor.commit();
							AlertDialog.Builder successAlert = new AlertDialog.Builder(rootActivity);
							successAlert.setTitle("Logout");
							// Not cancelable, so the user must press the button, whose click calls
							// checkIfLogged. resetTopView below runs immediately, not on the
							// click.
							successAlert.setCancelable(false);
							successAlert.setMessage("Il Logout è stato eseguito con successo!");
			    	    
							successAlert.setNegativeButton("Continua",new DialogInterface.OnClickListener() {
				    		      
			    		       public void onClick(DialogInterface dialog, int which) {
			    		    	  rootActivity.checkIfLogged();
			    		       }
		    		    });
							successAlert.create().show();
		    		    	rootActivity.resetTopView();
						} else {
							// An object without an error key whose status is missing or not ok
							// refreshes the cart and leaves the stored account untouched.
							rootActivity.updateCart();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}
		    }
		});
	}
	
	/**
	 * An object reply has three outcomes: an error key requests a new token and alerts, account_id
	 * stores the account, and anything else clears stale login keys. Every array reply and every
	 * failure overload shows the login error alert.
	 */
	public void isLoggedIn(){
		
        syncClient.get(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/accounts/isloggedin"), null, new JsonHttpResponseHandler() {
			
			@Override
		    public void onSuccess(JSONArray responseJSON) {
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il login, si prega di riprovare.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
		    }
			    
			@Override
		    public void onFailure(Throwable e, String s){
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il login, si prega di riprovare.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			}
		    
			@Override
		    public void onFailure(Throwable e, JSONArray errorResponse){
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il login, si prega di riprovare.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			}
		    
			@Override
		    public void onFailure(Throwable e, JSONObject errorResponse){
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il login, si prega di riprovare.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			}
		    
			@Override
		    public void onFailure(Throwable e){
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il login, si prega di riprovare.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			}
			
		    @Override
		    public void onSuccess(JSONObject jsonObj){
		    	
		    	Log.d("isLogged_debug",jsonObj.toString());
		    	if(jsonObj.has("error")){

		            MadCommerceMobileAPIClient.sharedClient().getNewToken();
		            AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
					errorAlert.setTitle("Errore");
					errorAlert.setMessage("Errore durante il login, si prega di riprovare.");
				    
					errorAlert.setNegativeButton("Continua",null);
				    errorAlert.create().show();
		    	} else if(jsonObj.has("account_id")){
		    		SharedPreferences prefs = rootActivity.getSharedPreferences("madcommercemobile" , Context.MODE_PRIVATE);
		    		SharedPreferences.Editor prefsEdit = prefs.edit();
		    		try {
						// Stores account_id, and username under user_account, then calls
						// checkIfLogged. If username is missing, getString throws before commit,
						// so nothing is saved, yet checkIfLogged still runs.
						prefsEdit.putInt("account_id", jsonObj.getInt("account_id"));
						prefsEdit.putString("user_account", jsonObj.getString("username"));
						prefsEdit.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		Log.d("islogged_debug", jsonObj.toString());
		    		rootActivity.checkIfLogged();
		    	} else{
		    		
		    		SharedPreferences prefs = rootActivity.getSharedPreferences("madcommercemobile" , Context.MODE_PRIVATE);
		    		// Removal runs only when an account_name is stored. account_name and
		    		// account_pwd themselves are kept, unlike in doLogout, which removes all four
		    		// keys.
		    		if(prefs.getString("account_name", null) != null){
		    			SharedPreferences.Editor prefsEdit = prefs.edit();
		    			prefsEdit.remove("account_id");
		    			prefsEdit.remove("user_account");
		    			prefsEdit.commit();
		    		}
		    	}	
		    }	
		});
	}
	
	public Boolean synchronousIsLoggedIn(){
		Boolean logged = false;
		// The current StrictMode policy is saved and replaced with permitAll, so the blocking
		// request can run on the calling thread, even the main thread, without
		// NetworkOnMainThreadException; the saved policy is restored after the try.
		StrictMode.ThreadPolicy stdPolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(newPolicy);
		
		String loggedUrl = "api/accounts/isloggedin";
		HttpGet loggedGet = new HttpGet(syncClient.getAbsoluteUrl(loggedUrl));
		try {
			// Blocks the calling thread until the client's underlying HttpClient returns; this is
			// the same client the asynchronous calls use.
			HttpResponse response = syncClient.getHttpClient().execute(loggedGet);		
			HttpEntity entity = response.getEntity();
			// A reply that is not a JSON object, such as an array, throws JSONException and leaves
			// logged false.
			if(entity != null){
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(entity));
				// Returns true only for a reply with account_id and no error key. An error reply
				// requests a new token but still returns false.
				if(jsonObj.has("error")){

		            MadCommerceMobileAPIClient.sharedClient().getNewToken();

		    	} else if(jsonObj.has("account_id")){
		    		logged = true;
		    	}
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Restored on every path the catches above handle, so later code on this thread runs under
		// its usual policy again.
		StrictMode.setThreadPolicy(stdPolicy);
		return logged;
	}
	
	/**
	 * Posts the email as a form field. Only an object reply without an error key is examined
	 * further; any array reply or failure overload shows the recovery error alert.
	 */
	public void rememberPassword(String email){
		RequestParams postParams = new RequestParams();
		postParams.put("email", email);

		syncClient.post(rootActivity.getApplicationContext(),syncClient.getAbsoluteUrl("api/accounts/passwordforgotten"), postParams, new JsonHttpResponseHandler() {
			
			@Override
		    public void onSuccess(JSONArray responseJSON) {
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il recupero della password.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			    Log.d("remember_debug", responseJSON.toString());
		    }
			    
			@Override
		    public void onFailure(Throwable e, String s){
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il recupero della password.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			    Log.d("remember_debug", s);
			}
		    
			@Override
		    public void onFailure(Throwable e, JSONArray errorResponse){
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il recupero della password.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			    Log.d("remember_debug", errorResponse.toString());
			}
		    
			@Override
		    public void onFailure(Throwable e, JSONObject errorResponse){
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il recupero della password.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			    Log.d("remember_debug", e.toString());
			}
		    
			@Override
		    public void onFailure(Throwable e){
				AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
				errorAlert.setTitle("Errore");
				errorAlert.setMessage("Errore durante il recupero della password.");
			    
				errorAlert.setNegativeButton("Continua",null);
			    errorAlert.create().show();
			    Log.d("remember_debug", e.getMessage());
			}
		    
			@Override
		    public void onSuccess(JSONObject JSON){
				if(JSON.has("error")){
		            MadCommerceMobileAPIClient.sharedClient().getNewToken();
		            AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
					errorAlert.setTitle("Errore");
					errorAlert.setMessage("Errore durante il recupero della password.");
				    
					errorAlert.setNegativeButton("Continua",null);
				    errorAlert.create().show();
		    	} else {
		    		Log.d("forgotten_debug", JSON.toString());
		    		try {
						// emailsent must be a boolean, or the text true or false. true shows the
						// sent confirmation, false says the address is wrong, and a missing key
						// throws, is printed, and shows nothing.
						if(JSON.getBoolean("emailsent")){
							AlertDialog.Builder successAlert = new AlertDialog.Builder(rootActivity);
							successAlert.setTitle("Fatto");
							successAlert.setMessage("Ti è stata inviata una mail per il recupero della password.");
						    
							successAlert.setNegativeButton("Continua",null);
							successAlert.create().show();
						} else {
							AlertDialog.Builder errorAlert = new AlertDialog.Builder(rootActivity);
							errorAlert.setTitle("Errore");
							errorAlert.setMessage("L'indirizzo inserito non è corretto!");
						    
							errorAlert.setNegativeButton("Continua",null);
						    errorAlert.create().show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}
		    }
		    
		});
	}
}
