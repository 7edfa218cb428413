/*
 * Top-bar fragment plus a small router for in-app links. onCreateView inflates fragment_mad_bar,
 * binds the bar's buttons into public fields, applies an asset font to the two text buttons and
 * wires only the info button, which shows a toast and an InfoDialog. handleMadUrl splits a URL
 * into host, path and a query map built by parseQueryString. It picks a shortcut type from the
 * host and path and passes id, gender, type and params to madcommercePressed, which starts
 * ShopActivity with them as extras. A URL that matches no branch does nothing.
 */
package it.solvenor.madcommercemobile.madbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.solvenor.madcommercemobile.infomodule.InfoDialog;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.wise.R;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class MadBar extends Fragment {
	
	private static String kNewsHostName = "news";
	private static String kProductsHostName = "products";
	private static String kPdfHostName = "pdfs";
	private static String kIssuesHostName = "issues";
	private static String kContactsHostName = "contacts";
	
	
	private static String kHomePathName = "/home";
	private static String kGalleryPathName = "/gallery";
	private static String kDetailPathName = "/detail";
	
	private static String kMadcommerceHostName = "/madcommerce";
	
	private static String kPagePathName = "pages";
	private static String kItemPathName = "item";
	private static String kBrandPathName = "brand";
	private static String kAccountPathName = "/account";
	
	/**
	 * These values go into the type extra of the ShopActivity intent. The page, item and brand
	 * types reuse the strings pages, item and brand, so pages and brand also act as URL hosts in
	 * handleMadUrl.
	 */
	public static String SHORTCUT_TYPE_PAGE = kPagePathName;
	public static String SHORTCUT_TYPE_ITEM = kItemPathName;
	public static String SHORTCUT_TYPE_BRAND = kBrandPathName;
	public static String SHORTCUT_TYPE_ACCOUNT = "account";
	public static String SHORTCUT_TYPE_VIEW_TIMELINE = "timeline";
	public static String SHORTCUT_TYPE_URL = "url";
	
	private static String kViewHostName = "view";
	private static String kCommunityHostName = "community";
	
	private static String kGenericPathName = "/generic";
	private static String kTimelinePathName = "/timeline";
	
	private LinearLayout bottomView;
	private RelativeLayout topView;
	
	public Button menuBtn;
	public Button joinBtn;
	public ImageButton contactsBtn;
	public ImageButton cartBtn;
	public ImageButton searchBtn;
	public ImageButton infoBtn;
	public ImageView menuArrow;
	public ImageView avatarImage;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_mad_bar, container, false);
		
        System.out.println("view inflated");
        
        RelativeLayout containerView = (RelativeLayout) view.findViewById( R.id.Container );
		this.topView = (RelativeLayout) view.findViewById( R.id.TopBar );
		this.menuBtn = (Button) view.findViewById( R.id.MadBarMenuButton );
		this.joinBtn = (Button) view.findViewById( R.id.MadBarJoinButton );
		this.menuArrow = (ImageView) view.findViewById( R.id.MadBarMenuArrow );
		this.avatarImage = (ImageView) view.findViewById( R.id.MadBarLoggedView );
		this.cartBtn = (ImageButton) view.findViewById( R.id.MadBarCartButton );
		this.searchBtn = (ImageButton) view.findViewById( R.id.MadBarSearchButton );
		this.infoBtn = (ImageButton) view.findViewById( R.id.infoBtn );
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"Novecentowide-Normal.otf");
		this.menuBtn.setTypeface(font);
		this.joinBtn.setTypeface(font);
		
		
		setupButtons();
		// All lookups run before Container is emptied. The fragment's view is topView, not the
		// inflated root. If TopBar is one of Container's children, removing them detaches it,
		// since Android will not add a view that still has a parent.
		if(containerView != null)
		{
			containerView.removeAllViews();
		}
		
		
		return topView;
    }

    
    
    public RelativeLayout getTopBar()
    {
    	return this.topView;
    }
    
    public LinearLayout getBottomBar()
    {
    	return this.bottomView;
    }
    
	/**
	 * Only infoBtn gets a listener here; the menu, join, cart and search buttons are public fields
	 * that this class leaves without listeners.
	 */
	private void setupButtons()
	{
		this.infoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				infoPressed();
			}
		});
	}
	
	
	private void madCommercePressed()
	{
		Intent intent = new Intent(getActivity().getBaseContext(), ShopActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);						
		startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);												
	}
	
	private void infoPressed()
	{
		Activity activity = getActivity();
		// getActivity is null once the fragment is detached, so a late click does nothing instead
		// of failing on the toast or the fragment manager.
		if(activity != null)
		{
			Toast.makeText(activity, "Info button pressed!", Toast.LENGTH_SHORT).show();	
			FragmentTransaction ft = getFragmentManager().beginTransaction();
		    InfoDialog infoDialog = new InfoDialog();
		    infoDialog.show(ft, "dialog");
		}
	}
	
	/**
	 * Every caller passes -1 for an id or gender the URL does not carry. params is null, the raw
	 * query string or a url value.
	 */
	private void madcommercePressed(int id, int genderId, String type, String params)
	{
		Intent intent = new Intent(getActivity().getBaseContext(), ShopActivity.class);
		// CLEAR_TOP finishes any activities above an existing ShopActivity in the task, so the
		// shop screen opens on top without the screens stacked after it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", id);
		intent.putExtra("gender_id", genderId);
		intent.putExtra("type", type);
		intent.putExtra("params", params);
		startActivity(intent);
	}
	
	public void handleMadUrl(String madUrl)
	{
		// Opens the shop screen matching the URL host, path and query parameters.
		System.out.println("handling madUrl:"+madUrl);
		Uri parsedUrl = Uri.parse(madUrl);
		
		System.out.println("query:"+parsedUrl.getQuery());
		System.out.println("host:"+parsedUrl.getHost());
		System.out.println("url path:"+parsedUrl.getPath());
		// parseQueryString never returns null, so the branches below call containsKey without a
		// check; a URL without a query yields an empty map.
		Map<String, String> queryDict =  parseQueryString(parsedUrl.getQuery());
		
		if(queryDict != null)
		{
			System.out.println("parsed query:" + queryDict.toString());
		}
		
		String queryHost = parsedUrl.getHost();
		String queryPath = parsedUrl.getPath();
		
		// Branches are tested in order and the first match wins. Example: host products with query
		// id=12 starts ShopActivity with id 12, gender -1 and type item. Every id and gender must
		// be decimal digits, since Integer.parseInt throws NumberFormatException otherwise and
		// nothing here catches it.
		if(queryHost.equals(MadBar.kProductsHostName) && queryDict.containsKey("id") )
		{
			this.madcommercePressed(Integer.parseInt(queryDict.get("id")), -1, SHORTCUT_TYPE_ITEM, null);
		}
		else if(queryHost.equals(MadBar.kBrandPathName) && queryDict.containsKey("id") && queryDict.containsKey("gender"))
		{
			// The host is compared with kBrandPathName, so this fires for host brand, and only
			// when both id and gender are in the query. Host brand with id alone matches no
			// branch, and nothing opens.
			this.madcommercePressed(Integer.parseInt(queryDict.get("id")), Integer.parseInt(queryDict.get("gender")), SHORTCUT_TYPE_BRAND, null);
		}
		else if(queryHost.equals(MadBar.kPagePathName))
		{
			// For host pages the id comes from the last path segment, not the query, and the whole
			// raw query goes in params. Host pages, path /7, query a=1 gives id 7 and params a=1.
			// A URL without a path makes getLastPathSegment return null, and parseInt throws.
			this.madcommercePressed(Integer.parseInt(parsedUrl.getLastPathSegment()), -1, SHORTCUT_TYPE_PAGE, parsedUrl.getQuery());
			Log.d("shortcuts_debug", "last path : "+parsedUrl.getLastPathSegment());
		}
		else if(queryHost.equals(kViewHostName) && queryPath.equals(kGenericPathName))
		{
			// Host view with path /generic opens nothing when the query lacks url. Otherwise the
			// url value is passed on as params in the form getQuery returned it.
			if(queryDict.containsKey("url"))
			{
				this.madcommercePressed(-1, -1, SHORTCUT_TYPE_URL, queryDict.get("url"));
			}
		}
		else if(queryHost.equals(kCommunityHostName) && queryPath.equals(kTimelinePathName))
		{
			// Both community branches need the exact path, so /timeline/ or any other path under
			// host community falls through and does nothing.
			this.madcommercePressed(-1, -1, SHORTCUT_TYPE_VIEW_TIMELINE, null);
		}
		else if(queryHost.equals(kCommunityHostName) && queryPath.equals(kAccountPathName) && queryDict.containsKey("id"))
		{
			// e.g. community/account?id=5 opens the profile of account 5.
			this.madcommercePressed(Integer.parseInt(queryDict.get("id")), -1, SHORTCUT_TYPE_ACCOUNT, null);
		}
		
	}
	
	/**
	 * Returns an empty map when there is no query. A pair needs a non-empty value: "a=" is dropped,
	 * "a=1=2" keeps "1=2", and a repeated key keeps its last value.
	 */
	private Map<String, String> parseQueryString(String query)
	{
		if(query == null)
		{
			return new HashMap<String, String>();
		}
		Map<String, String> dict = new HashMap<String, String>();
		 String[] parameters = query.split("&"); 
		 for (String s : parameters) {
			 // split drops trailing empty strings, so a pair with no equals sign, or with nothing
			 // after it, has one element and is skipped. The pair =5 keeps an empty key with value
			 // 5.
			 String[] elements = s.split("=");
			 if(elements.length > 1)
			 {
				 String key = elements[0];
				 String value = s.substring(key.length() + 1);
				 dict.put(key, value);
			 }
	        	
		 }
		return dict;
	}

	
}
