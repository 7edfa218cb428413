/*
 * Shows the detail screen for one product. onCreate reads the product id from the intent, covers
 * the screen with a busy view, builds the image scroller, button bar and tab area, and then
 * requests the product; buildView has already started a separate request for featured products.
 * The product reply is parsed into currentItem, converted with the stored currency rate and
 * written into the labels, the description and the scroller, after which the busy view is removed.
 * The featured reply becomes a two-column grid, or a no-featureds label, that slides in over a
 * loading placeholder. The buy button raises a sizes overlay whose adapter is given this activity;
 * addToCart takes a size index and posts the SKU at that index, while isAnimating and
 * activeOverlay keep the slides apart and allow one overlay at a time.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.madimage.MadImage;
import it.solvenor.madcommercemobile.madscroller.MadScroller;
import it.solvenor.madcommercemobile.wise.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailActivity extends FragmentActivity {

    /**
     * One shared client makes the product, featured and cart calls, and each call passes
     * getBaseContext(), so onStop can cancel all of them at once.
     */
    MadCommerceMobileAPIClient syncClient = MadCommerceMobileAPIClient.sharedClient();
    /**
     * Intent extra key for the product id. It is read in onCreate and also put on the intents this
     * screen sends to the comments, wishers and wishlist screens, and to new instances of itself
     * opened from the featured grid.
     */
    public static final String PRODUCT_ID = "product_id";
    /**
     * Id of the shown product: the path segment of both the product and featured requests, and the
     * value sent with the product-request analytics event.
     */
    public int productId;
    /**
     * Both are read once in onCreate from the same preferences file; with no stored rate the
     * factor is 1.0, so prices show exactly as received.
     */
    private String currencySymbol;
    /**
     * Stays null until the product reply is parsed. fillOutView, the sizes overlay, addToCart and
     * sharePlease all read it, so each of them expects a parsed product.
     */
    private ItemElement currentItem;
    /**
     * Stays 0 until firstView has slid in once and is 1 from then on; showTabbarView reads it to
     * choose the side the first tab enters from.
     */
    public int activeIndex = 0;
    /**
     * Set in parseItem from the like, have and wishlist counts: true when the count is above zero,
     * false otherwise.
     */
    private Boolean isLiking = false;
    /**
     * Shared guard for both the tab slides and the overlay slides; while it is true, new tab
     * slides, overlay openings and overlay removals are not started.
     */
    private Boolean isAnimating = false;
    private Boolean isHaving = false;
    private Boolean isFeature = false;
    private Boolean viewBuilt = false;
    private float currencyConversion;
    /**
     * Non-null exactly while a sizes overlay is attached; removeOverlay clears it only at the end
     * of its slide.
     */
    private View activeOverlay = null;
    /**
     * Stays null until the featured request either succeeds or fails; onRestart uses null to
     * decide whether to ask again.
     */
    private List<ItemElement> featuredProducts;
    //Views
    private ViewGroup mainContainer;
    private ViewGroup tabbarViewContainer;
    private TextView nameLbl, brandLbl, descriptionLbl, priceLbl, discountLabel;
    private ImageButton shareBtn, buyBtn;
    private Button bOne, bTwo, bThree;
    /**
     * activeView is the child currently shown in the tab container, and firstView is the view the
     * first tab shows; both start as the same loading placeholder. topView is filled lazily by
     * getTopView.
     */
    private ViewGroup activeView, firstView, topView, busyView, errorView, networkErrorView;
    private TextView loginLabel;
    /**
     * Image scroller inside the inflated wrapper; onWindowFocusChanged recomputes its height.
     */
    private MadScroller mScroller;
    ScrollView mScrollView;

    @Override
    public void onStart() {
        super.onStart();
        // Opens the analytics activity session that activityStop in onStop closes.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pending requests made with the base context are cancelled whenever the activity stops.
        // onRestart sends again those whose reply had not come.
        syncClient.cancelRequests(getBaseContext(), true);
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The product is still awaited while its busy view shows, the featureds while none came.
        if (busyView != null && busyView.getVisibility() == View.VISIBLE) requestData();
        if (featuredProducts == null) requestFeatureds();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //gets the intent and extracts the product id
        productId = getIntent().getExtras().getInt(PRODUCT_ID);
        SharedPreferences prefs = getSharedPreferences("madcommercemobile", MODE_PRIVATE);
        currencySymbol = prefs.getString("currency_symbol", "€");
        currencyConversion = prefs.getFloat("currency_conversion", (float) 1.0);

        //Set the content to the layout
        setContentView(R.layout.item_detail_dialog_layout);

        //Build and show the Busy View
        busyView = (RelativeLayout) getLayoutInflater().inflate(R.layout.busy_layout, null);
        LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Matching the parent makes the busy view fill the top container until fillOutView removes
        // it.
        busyView.setLayoutParams(rParams);
        ImageView loadingImg = (ImageView) busyView.findViewById(R.id.LoadingImageView);
        // The loading frames are the background drawable of the image, started here so they play
        // while the request runs.
        AnimationDrawable loadingAnim = (AnimationDrawable) loadingImg.getBackground();
        if(loadingAnim != null)
            loadingAnim.start();

        // The busy view stays until fillOutView removes it. The error paths only make it
        // invisible, so onRestart does not repeat a request that has already failed.
        getTopView().addView(busyView);

        Typeface font = CommonUtilities.noveFont;
        Typeface mFont = CommonUtilities.noveFontMedium;
        //fragment title label setup
        Button backBtn = (Button)findViewById(R.id.modalDialogFragmentBackBtn);
        backBtn.setTypeface(font);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Set the category menu button
        ImageButton menuButton = (ImageButton) findViewById(R.id.CommunityMenuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //When the button is pressed, the shop is relaunched with its menu open.
                Intent hIntent = new Intent(getBaseContext(), ShopActivity.class);

                // If the shop activity is already in the back stack, the activities above it, this
                // one included, are finished and the shop receives the menu extra.
                hIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                hIntent.putExtra(ShopActivity.OPEN_MENU_ON_RELAUNCH, true);
                startActivity(hIntent);

            }
        });

        //Set the cart button action.-----------------
        ImageButton cartButton = (ImageButton) findViewById(R.id.ItemDetailCartButton);

        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //When the button is pressed the cart is opened.
                Intent cIntent = new Intent(getBaseContext(), CartActivity.class);
                startActivity(cIntent);

            }
        });

        //Build error and networkErrorView
        errorView = (ViewGroup) findViewById(R.id.ErrorViewLayout);
        networkErrorView = (ViewGroup) findViewById(R.id.NetworkErrorViewLayout);

        //set fonts
        TextView labelOne = (TextView) errorView.findViewById(R.id.textView1);
        TextView labelTwo = (TextView) errorView.findViewById(R.id.textView2);
        labelOne.setTypeface(mFont);
        labelTwo.setTypeface(mFont);
        TextView labelOne1 = (TextView) networkErrorView.findViewById(R.id.textView1);
        TextView labelTwo1 = (TextView) networkErrorView.findViewById(R.id.textView2);
        labelOne1.setTypeface(mFont);
        labelTwo1.setTypeface(mFont);
        //Build the view and request data.
        buildView();
        requestData();
    }

    /**
     * Used when the server answered but reported an error or an HTTP failure status. Hiding the
     * busy view also stops onRestart from repeating the request.
     */
    private void showErrorView() {
        busyView.setVisibility(ViewGroup.INVISIBLE);
        errorView.setVisibility(ViewGroup.VISIBLE);
    }

    /**
     * Used when the request produced no HTTP status (error code 0), or when the product reply was
     * an array instead of an object.
     */
    private void showNetworkErrorView() {
        busyView.setVisibility(ViewGroup.INVISIBLE);
        networkErrorView.setVisibility(ViewGroup.VISIBLE);
    }

    /**
     * Called at the start of every product request, so a retried request starts with neither error
     * view showing.
     */
    private void hideErrorViews() {
        errorView.setVisibility(ViewGroup.INVISIBLE);
        networkErrorView.setVisibility(ViewGroup.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The masked size is small (1), normal (2), large (3) or xlarge (4). Only sizes below
        // large, that is phones, are locked to portrait, either way up according to the sensor.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // call super method
        super.onNewIntent(intent);

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The top of the visible display frame is taken as the status bar height, and is used only
        // on the older branch below.
        Rect rectgle= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int StatusBarHeight= rectgle.top;
        View content = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        // 140dp are reserved below the scroller. At density 2.0, for example, that is 280px, so a
        // 1000px content area gives the scroller 720px.
        float sHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params;
        // Before API 11 the status bar height is subtracted as well: with a 50px bar, the same
        // example gives 670px.
        if(Build.VERSION.SDK_INT<11) params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, content.getHeight()-((int)sHeight) - Math.abs(StatusBarHeight));
        else params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, content.getHeight()-((int)sHeight));
        mScroller.setLayoutParams(params);

    }

    private void buildView() {
        //find the main view
        mainContainer = (LinearLayout) findViewById(R.id.ItemDetailScrollContent);
        //inflate the layout and add to main container.
        LayoutInflater inflater = getLayoutInflater();
        mScrollView = (ScrollView) findViewById(R.id.ItemDetailScrollContainer);
        mScrollView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only logs the focus state of the scroll container.
                Log.d("scroll_debug", "focus:"+mScrollView.hasFocus());
            }
        });
        // The wrapper is what gets added to the layout, while the field holds the MadScroller
        // found inside it.
        LinearLayout scrollerLayout = (LinearLayout) inflater.inflate(R.layout.item_detail_scroller_layout, null);
        this.mScroller = (MadScroller) scrollerLayout.findViewById(R.id.contactsScroller);
        this.mScroller.setFocusable(false);
        this.mScroller.setFocusableInTouchMode(false);
        mainContainer.addView(scrollerLayout);

        // The button bar holds the name, brand, price, discount, buy, share and wishlist controls,
        // and is added below the scroller.
        RelativeLayout buttonBar = (RelativeLayout) inflater.inflate(R.layout.item_detail_button_bar_layout, null);
        mainContainer.addView(buttonBar);
        //------------Assign local variables-----------------------
        nameLbl = (TextView) buttonBar.findViewById(R.id.ItemDetailNameLabel);
        brandLbl = (TextView) buttonBar.findViewById(R.id.ItemDetailBrandLabel);
        priceLbl = (TextView) buttonBar.findViewById(R.id.ItemDetailPriceLabel);
        discountLabel = (TextView) buttonBar.findViewById(R.id.ItemDetailDiscountLabel);
        buyBtn = (ImageButton) buttonBar.findViewById(R.id.ItemDetailBuyBtn);
        shareBtn = (ImageButton) buttonBar.findViewById(R.id.ItemDetailShareBtn);

        Typeface eFont = CommonUtilities.enriquetaBold;
        priceLbl.setTypeface(eFont);
        discountLabel.setTypeface(eFont);
        descriptionLbl = (TextView) mainContainer.findViewById(R.id.ItemDetailDescriptionLabel);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sharePlease();

            }
        });
        // Buying opens the size picker first; the cart request is made later from addToCart.
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showSizeTableOverlay();
            }
        });
        Typeface noveFont = CommonUtilities.noveFont;
        Typeface noveFontBold = CommonUtilities.noveFontBold;
        Typeface noveMediumFont = CommonUtilities.noveFontMedium;
        descriptionLbl.setTypeface(noveFont);
        bOne = (Button) mainContainer.findViewById(R.id.ItemDetailTabbarButtonOne);
        bOne.setTypeface(noveMediumFont);
        bOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while another slide is running. showTabbarView clears the flag itself
                // when there is nothing to slide.
                if (!isAnimating) {
                    isAnimating = true;
                    showTabbarView(firstView);
                }
            }
        });
        bTwo = (Button) mainContainer.findViewById(R.id.commentsTabBtn);
        bTwo.setTypeface(noveMediumFont);
        bTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comments and wishers open without a login check; only the wishlist button below
                // needs a session.
                openForProduct(CommentsListActivity.class, null, false);
            }
        });
        bThree = (Button) mainContainer.findViewById(R.id.wishersTabBtn);
        bThree.setTypeface(noveMediumFont);
        bThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForProduct(UserListActivity.class, UserListActivity.PRODUCT_LIST, false);
            }
        });
        buttonBar.findViewById(R.id.wishlistBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a logged-in session, and passes SHOULD_ADD set to true along with the
                // product id.
                openForProduct(SocialWishlistActivity.class, SocialWishlistActivity.SHOULD_ADD, true);
            }
        });
        tabbarViewContainer = (RelativeLayout) mainContainer.findViewById(R.id.ItemDetailTabbarViewContainer);
        //show busy view
        LinearLayout busyLayout = new LinearLayout(this);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()));
        busyLayout.setLayoutParams(lParams);
        busyLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ImageView loadingImg = new ImageView(this);
        loadingImg.setImageBitmap(null);
        if (Build.VERSION.SDK_INT > 10) {
            final AnimationDrawable loadingAnim = (AnimationDrawable) loadingImg.getBackground();
            loadingImg.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingAnim != null) {
                        loadingAnim.start();
                    }
                }
            });
        }
        busyLayout.addView(loadingImg);
        // The placeholder is attached only when no view is active yet, which is the case on the
        // first build.
        if (activeView == null) tabbarViewContainer.addView(busyLayout);
        activeView = busyLayout;
        firstView = busyLayout;
        viewBuilt = true;
        // The featured request starts here, so it runs alongside the product request that onCreate
        // makes once buildView returns.
        requestFeatureds();
        // activeView already equals firstView at this point, so this call only clears isAnimating.
        // The visible slide happens when buildFirstView replaces firstView.
        showTabbarView(firstView);
    }

    private void requestFeatureds() {
        SharedPreferences prefs = McmApplication.context.getSharedPreferences("madcommercemobile", MODE_PRIVATE);
        int countryId = prefs.getInt("country_id", 1);
        int accountId = prefs.getInt("account_id", 0);
        // For product 42 with the default country 1 and account 0, this is
        // "42?country_id=1&account_id=0&language=" followed by the default language.
        final String requestParams = productId+ "?country_id="+countryId+"&account_id="+accountId+"&language="+CommonUtilities.DEFAULT_LANGUAGE;
        syncClient.get(getBaseContext(), syncClient.getAbsoluteUrl("api/products/featureds/" + requestParams), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray JSON) {
                // A parse error leaves a shorter list, possibly empty, and buildFirstView handles
                // either.
                featuredProducts = parseFeatureds(JSON);
                buildFirstView();
            }
            @Override
            public void onFailure(int errorCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                super.onFailure(errorCode, headers, responseBody, error);
                // An empty list makes buildFirstView show the no-featureds label; because the
                // field is now non-null, onRestart will not ask again.
                if(featuredProducts == null) featuredProducts = new ArrayList<ItemElement>();
                buildFirstView();
            }
            @Override
            public void onSuccess(JSONObject JSON) {
                // An object reply is not a product list. With an error key a new token is
                // requested, and featuredProducts stays null, so the request is repeated on the
                // next onRestart.
                if(JSON.has("error")){
                    MadCommerceMobileAPIClient.sharedClient().getNewToken();
                }
            }
        });

    }



    /**
     * Turns each array element into an ItemElement with ids, discount, names, the four prices and
     * its thumbnail URLs. A JSONException ends the loop, and the method returns the elements
     * completed before it.
     */
    private List<ItemElement> parseFeatureds(JSONArray JSON) {
        List<ItemElement> receivedProducts = new ArrayList<ItemElement>();
        try
        {
            for(int i=0; i<JSON.length();i++){
                JSONObject jsonElement = JSON.getJSONObject(i);
                ItemElement pEl = new ItemElement();
                Log.d("shop_synchro",jsonElement.toString(1));
                pEl.productId = jsonElement.getInt("product_id");
                pEl.brandId = jsonElement.getInt("brand_id");
                pEl.dis1 =  jsonElement.getInt("discount");
                pEl.productName = jsonElement.getString("name");
                pEl.brandName = jsonElement.getString("brand_name");
                pEl.finalPrice = jsonElement.getDouble("finalprice");
                pEl.finalWVat = jsonElement.getDouble("finalpricewvat");
                pEl.price = jsonElement.getDouble("price");
                pEl.priceWVat = jsonElement.getDouble("pricewvat");
                // A fresh list is assigned here before the thumbnails are added.
                pEl.imgArray = new ArrayList<String>();
                //parse images
                JSONArray imgArray = jsonElement.getJSONArray("thumbs");
                for (int j = 0; j<imgArray.length();j++){
                    pEl.imgArray.add(imgArray.getString(j));
                }
                // An element is added only after every field has been read, so an element with a
                // missing key is dropped together with every element after it.
                receivedProducts.add(pEl);
            }
        }
        catch (JSONException e){
            System.err.println("json parsing exception ii " + e.getMessage());
        }
        return receivedProducts;
    }

    private void buildFirstView() {
        Log.d("grid_debug", "items:" + featuredProducts.size());
        if (featuredProducts.size() > 0){
            // The grid has two columns, so 5 items give ceil(2.5) = 3 rows, and 0 items take the
            // else branch.
            int nRows = (int) Math.ceil((float) featuredProducts.size() / 2.0f);
            LinearLayout fContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.shop_grid_layout, null);
            //find the grid view and set its height to nRows*itemHeight+verticalSpacings
            int gridHeight = (int) (nRows*getResources().getDimension(R.dimen.itemCellHeight)); //itemCellHeight
            // The height is rows times (cell height + vertical spacing); for 3 rows that is 3 cell
            // heights plus 3 spacings, tall enough that every row shows without the grid
            // scrolling.
            gridHeight = (int) (gridHeight+nRows*getResources().getDimension(R.dimen.itemCellVerticalSpacing));
            GridView fGridView = (GridView) fContainer.findViewById(R.id.shopGrid);
            fGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gridHeight));
            fGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes featuredProducts directly, since the same list backs
                    // the adapter.
                    ItemElement tappedItem = featuredProducts.get(position);
                    Intent itemIntent = new Intent(getApplicationContext(), ItemDetailActivity.class);
                    itemIntent.putExtra(ItemDetailActivity.PRODUCT_ID, tappedItem.productId);
                    startActivity(itemIntent);
                }

            });
            fGridView.setAdapter(new ShopGridAdapter(this, R.layout.item_cell_layout, featuredProducts));
            // Move events are consumed here, so the grid never scrolls on its own; its height
            // already fits all the rows.
            fGridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction()==MotionEvent.ACTION_MOVE;
                }
            });
            // Replacing firstView before the call makes the grid count as the first tab, so
            // showTabbarView takes its first-tab branch and slides it in.
            firstView = fContainer;
            showTabbarView(firstView);
        }
        else {
            // Fallback for an empty list: a centred label with the height of a recently-viewed
            // cell.
            LinearLayout emptyLayout = new LinearLayout(this);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)
                    getResources().getDimension(R.dimen.recentlyCellHeight));
            emptyLayout.setLayoutParams(lParams);
            emptyLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            TextView emptyLabel = new TextView(getBaseContext());
            emptyLabel.setText(getResources().getString(R.string.no_featureds));
            Typeface noveFont = CommonUtilities.noveFontMedium;
            emptyLabel.setTypeface(noveFont);
            emptyLabel.setTextSize(20f);
            emptyLabel.setTextColor(getResources().getColor(android.R.color.black));
            emptyLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            emptyLayout.addView(emptyLabel);
            firstView = emptyLayout;
            showTabbarView(firstView);
        }

    }

    /**
     * Slides viewToAdd into the tab container while activeView slides out the opposite way, both
     * over 500ms. When viewToAdd is already active, it only clears isAnimating.
     */
    private void showTabbarView(final ViewGroup viewToAdd) {
        if (viewToAdd == activeView) {
            isAnimating = false;
        } else {
            Boolean isLeft = true;
            if (viewToAdd == firstView) {
                // The first time firstView is shown, activeIndex is 0, so it enters from the
                // right; afterwards activeIndex is 1 and it enters from the left.
                if (activeIndex == 0) isLeft = true;
                else isLeft = false;
                activeIndex = 1;
            }
            // The incoming view is attached before it is positioned, so both views are children
            // during the slide.
            tabbarViewContainer.addView(viewToAdd);
            int exitValue;
            if (isLeft) {
                // With a 720px container and isLeft true, the new view starts at x = 720 and the
                // old one leaves towards -720.
                exitValue = -tabbarViewContainer.getWidth();
                ViewHelper.setX(viewToAdd, tabbarViewContainer.getWidth());
            }
            else {
                exitValue = tabbarViewContainer.getWidth();
                ViewHelper.setX(viewToAdd, -tabbarViewContainer.getWidth());
            }
            // Animating translationX to 0 brings the new view back to its layout position,
            // whichever side it started from.
            ObjectAnimator enterAnimation = ObjectAnimator.ofFloat(viewToAdd, "translationX", 0);
            ObjectAnimator exitAnimation = ObjectAnimator.ofFloat(activeView, "translationX", exitValue);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(enterAnimation, exitAnimation);
            set.setDuration(500);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    //nothing
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                    //nothing
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The old view is detached and activeView replaced only at the end, so
                    // activeView still names the outgoing view while the slide runs.
                    tabbarViewContainer.removeView(activeView);
                    activeView = viewToAdd;
                    isAnimating = false;
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    //nothing
                }
            });
            set.start();
        }
    }

    /**
     * Requests the product with the same query as the featured request, and routes the reply to
     * the error views or to parseItem and fillOutView. The analytics event is sent as soon as the
     * request is queued, whatever the reply turns out to be.
     */
    private void requestData() {
        hideErrorViews();
        SharedPreferences prefs = McmApplication.context.getSharedPreferences("madcommercemobile", MODE_PRIVATE);
        int countryId = prefs.getInt("country_id", 1);
        int accountId = prefs.getInt("account_id", 0);
        final String requestParams = productId+"?country_id="+countryId+"&account_id="+accountId+"&language="+CommonUtilities.DEFAULT_LANGUAGE;
        syncClient.get(getBaseContext(), syncClient.getAbsoluteUrl("api/products/itemmobile/" + requestParams), null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONArray JSON) {
                // A valid product reply is an object; an array is treated like a network problem.
                showNetworkErrorView();

            }
            @Override
            public void onFailure(int errorCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                super.onFailure(errorCode, headers, responseBody, error);
                // Code 0 means no HTTP status was received, as with no connection; any other code
                // shows the generic error view.
                if (errorCode == 0) showNetworkErrorView();
                else showErrorView();
            }
            @Override
            public void onSuccess(JSONObject JSON) {
                // An error key asks the shared client for a new token and shows the error view;
                // the request is not repeated here.
                if(JSON.has("error")){
                    MadCommerceMobileAPIClient.sharedClient().getNewToken();
                    showErrorView();
                }
                else {
                    currentItem = parseItem(JSON);
                    fillOutView();
                }
            }

        });
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
                .createEvent("product", "product_request",
                        syncClient.getAbsoluteUrl("api/products/itemmobile/" + requestParams), (long) productId)
                .build());


    }

    /**
     * Writes the parsed product into the screen. Prices are converted first, so every label shows
     * converted amounts; removing the busy view and nulling it at the end tells onRestart the
     * product has arrived.
     */
    private void fillOutView() {
        updateForCurrency();
        nameLbl.setText(currentItem.productName);
        brandLbl.setText(currentItem.brandName);
        // The price is formatted in the default locale, so a finalWVat of 49.9 with the symbol "$"
        // shows as "49.90 $", or with a comma separator in some locales.
        priceLbl.setText(String.format("%.2f %s", currentItem.finalWVat, currencySymbol));
        // With a discount, the list price comes before the percentage: 12000 with 20% shows "12000
        // $ -20% =  " with no decimals, and 49.9 shows "49.90 $ -20% =  ". With no discount the
        // label is emptied.
        if (currentItem.dis1 > 0)
            if (currentItem.priceWVat >= 10000)
                discountLabel.setText(String.format("%.0f %s -%d%% =  ", currentItem.priceWVat, currencySymbol, currentItem.dis1));
            else
                discountLabel.setText(String.format("%.2f %s -%d%% =  ", currentItem.priceWVat, currencySymbol, currentItem.dis1));
        else discountLabel.setText("");
        // The description is the text, a line break and the abstract, then a blank line and each
        // non-empty extension on its own line, rendered as HTML.
        String htmlString = currentItem.text + "<br/>" + currentItem.abstractText;
        //insert extension divider
        if (htmlString.length() > 0 && currentItem.extensions.size() > 0) htmlString = htmlString + "<br/>";
        for (String extension : currentItem.extensions)
            if (extension.length() > 0)
                htmlString = htmlString + "<br/>" + extension;
        descriptionLbl.setText(Html.fromHtml(htmlString));
        // Without size labels the buy button is hidden, so the sizes overlay cannot open with an
        // empty list.
        if (currentItem.availSizes.size() == 0) buyBtn.setVisibility(View.INVISIBLE);
        mScroller.setFragmentManager(getSupportFragmentManager());
        //generate array of madImages from the array of urls.
        mScroller.setSourceArray(generateImagesArray());
        mScroller.setZoomImages(currentItem.zoomImagesArray);
        mScroller.setupView();
        getTopView().removeView(busyView);
        busyView = null;
    }

    /**
     * Wraps each image URL of currentItem in a MadImage, in order. A malformed URL is printed and
     * its MadImage is still added, with no remote URL set, so the count always matches imgArray.
     */
    private List<MadImage> generateImagesArray() {
        List<MadImage> images = new ArrayList<MadImage>();
        MadImage mImg;
        for (String img : currentItem.imgArray){
            mImg = new MadImage(McmApplication.context);
            try {
                mImg.remoteUrl = new URL(img);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            images.add(mImg);
        }
        return images;
    }

    /**
     * Does the same as generateImagesArray, but over the zoom image URLs.
     */
    private List<MadImage> generateZoomImagesArray() {
        List<MadImage> images = new ArrayList<MadImage>();
        MadImage mImg;
        for (String img : currentItem.zoomImagesArray){
            mImg = new MadImage(McmApplication.context);
            try {
                mImg.remoteUrl = new URL(img);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            images.add(mImg);
        }
        return images;
    }

    /**
     * Fills an ItemElement from the product object, adding to the lists the element already holds
     * instead of assigning new ones as parseFeatureds does. It also sets the like, have and
     * wishlist flags. A JSONException stops parsing, and the partly filled item is still returned.
     */
    private ItemElement parseItem(JSONObject JSON) {
        ItemElement parsedItem = new ItemElement();
        Log.d("parse_debug", JSON.toString());
        try {
            parsedItem.abstractText = JSON.getString("abstract");
            // Size labels are read into availSizes in reply order; addToCart relies on the label
            // at position i matching the SKU at position i of skus.
            JSONArray skuArray = JSON.getJSONArray("sku_labels") ;
            for (int j = 0; j<skuArray.length();j++){
                parsedItem.availSizes.add(skuArray.getString(j));
            }
            if(JSON.getInt("like") > 0) isLiking = true;
            else isLiking = false;
            if(JSON.getInt("have") > 0) isHaving = true;
            else isHaving = false;
            if(JSON.getInt("wishlist") > 0) isFeature = true;
            else isFeature = false;
            parsedItem.brandId = JSON.getInt("brand_id");
            parsedItem.brandName = JSON.getString("brand_name");
            parsedItem.dis1 = JSON.getInt("discount");
            parsedItem.finalPrice = JSON.getDouble("finalprice");
            parsedItem.finalWVat = JSON.getDouble("finalpricewvat");
            // The item's id comes from the id key here, while featured elements use product_id.
            parsedItem.productId = JSON.getInt("id");
            //parse images
            JSONArray imgArray = JSON.getJSONArray("images");
            for (int j = 0; j<imgArray.length();j++){
                parsedItem.imgArray.add(imgArray.getString(j));
            }
            JSONArray extensionsArray = JSON.getJSONArray("extensions");
            for(int j=0; j<extensionsArray.length();j++){
                parsedItem.extensions.add(((JSONObject)extensionsArray.get(j)).getString("value"));
            }
            parsedItem.productName = JSON.getString("name");
            parsedItem.pers1 = JSON.getString("personalized1");
            parsedItem.pers2 = JSON.getString("personalized2");
            parsedItem.pers3 = JSON.getString("personalized3");
            parsedItem.price = JSON.getDouble("price");
            parsedItem.priceWVat = JSON.getDouble("pricewvat");
            parsedItem.text = JSON.getString("text");
            //parse zoom images
            JSONArray zoomImgArray = JSON.getJSONArray("zooms");
            for (int j = 0; j<zoomImgArray.length();j++){
                parsedItem.zoomImagesArray.add(zoomImgArray.getString(j));
            }
            //parse avail skus
            JSONArray availSkusArray = JSON.getJSONArray("skus");
            for (int j = 0; j<availSkusArray.length();j++){
                parsedItem.availSKUs.add(availSkusArray.getInt(j));

            }
            // Read last, so any earlier missing key leaves shareUrl unset.
            parsedItem.shareUrl = JSON.getString("deepurl");
        }

        catch (JSONException e) {

            e.printStackTrace();
        }
        return parsedItem;
    }

    /**
     * Opens a social screen for this product, or the login screen first when the screen needs a
     * session. flag, when given, is set to true on the intent.
     */
    private void openForProduct(Class<?> screen, String flag, boolean needsLogin) {
        Intent sIntent;
        // synchronousLogin is called only when needsLogin is true. When it returns false, the
        // login screen opens with pop_after and the requested screen is not opened.
        if (needsLogin && !MadCommerceMobileAPIClient.synchronousLogin()) {
            sIntent = new Intent(this, LoginActivity.class);
            sIntent.putExtra("pop_after", true);
        } else {
            sIntent = new Intent(this, screen);
            sIntent.putExtra(PRODUCT_ID, productId);
            if (flag != null) sIntent.putExtra(flag, true);
        }
        startActivity(sIntent);
    }

    /**
     * Multiplies the five price fields of currentItem in place by the stored factor: with 1.1, a
     * price of 100 becomes 110.000…, which the labels then round to two decimals.
     */
    private void updateForCurrency()
    {
        currentItem.price = (currentItem.price * currencyConversion);
        currentItem.priceWVat = (currentItem.priceWVat * currencyConversion);
        currentItem.finalPrice = (currentItem.finalPrice * currencyConversion);
        currentItem.finalWVat = (currentItem.finalWVat * currencyConversion);
        currentItem.vat = (currentItem.vat * currencyConversion);
    }

    /**
     * Builds the sizes overlay over the whole top container and slides it up from below over
     * 500ms. The dismiss image slides it away again.
     */
    private void showSizeTableOverlay() {
        // One overlay at a time, opened only when no slide holds the flag: a tap meanwhile is
        // ignored.
        if (isAnimating || activeOverlay != null) return;
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout sizesLayout = (LinearLayout) inflater.inflate(R.layout.sizes_table_overlay_layout, null);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        sizesLayout.setLayoutParams(lParams);
        ImageView dismissView = (ImageView) sizesLayout.findViewById(R.id.SizesOverlayDismissButton);
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOverlay();
            }
        });
        //List view setup------------------
        ListView sizesList = (ListView) sizesLayout.findViewById(R.id.SizesOverlayListView);
        // The adapter lists availSizes, so a row's position is the index that addToCart uses for
        // availSKUs.
        SizesListAdapter adapter = new SizesListAdapter(this, R.layout.sizes_cell_layout, currentItem.availSizes);
        adapter.setRootActivity(this);
        sizesList.setAdapter(adapter);
        getTopView().addView(sizesLayout);
        activeOverlay = sizesLayout;
        // Setting Y to the container height places the overlay just below the visible area, the
        // starting point for the upward slide.
        ViewHelper.setY(activeOverlay, getTopView().getHeight());
        // isAnimating is set in onAnimationStart rather than before start().
        if(!isAnimating){
            // Animating translationY to 0 returns the overlay to its layout position at the top.
            ValueAnimator transAnim = ObjectAnimator.ofFloat(activeOverlay, "translationY", 0);
            transAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    //nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    //nothing
                }
            });
            transAnim.setDuration(500);
            transAnim.start();
        }
    }

    /**
     * Finds the top container once and caches it; the busy view and the overlays are added to it
     * and removed from it.
     */
    private ViewGroup getTopView() {
        if(topView == null) topView = (ViewGroup) findViewById(R.id.ItemDetailMainContainer);
        return topView;
    }

    /**
     * Adds the SKU at index to the cart. An index past the SKU list shows an error dialog and
     * leaves any overlay open; otherwise it posts the product and SKU ids, sends an analytics
     * event and starts sliding the overlay away without waiting for the reply.
     */
    public void addToCart(int index) {
        // availSKUs can be shorter than availSizes when parsing stopped early or the reply listed
        // fewer SKUs, so the index is checked against the SKU list.
        if(index>=currentItem.availSKUs.size()){
            //show Error
            AlertDialog.Builder errorAlert = new AlertDialog.Builder(this);
            errorAlert.setTitle(getResources().getString(R.string.error));
            errorAlert.setMessage(getResources().getString(R.string.error_occurred));
            errorAlert.setNegativeButton(getResources().getString(R.string.continue_string), null);
            AlertDialog alert = errorAlert.create();
            alert.show();
        }
        else{
            RequestParams postParams = new RequestParams();
            // Both ids are sent as decimal strings in the form parameters.
            postParams.put("product_id", ""+currentItem.productId);
            postParams.put("sku_id", ""+currentItem.availSKUs.get(index));
            Log.d("cart_debug", postParams.toString());
            syncClient.post(getBaseContext(), syncClient.getAbsoluteUrl("api/carts/add"), postParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONArray JSON) {
                    //an array response is not expected here
                    showErrorAlert(false);
                    Log.d("cart_debug", JSON.toString());
                }

                @Override
                public void onFailure(Throwable e, JSONArray errorResponse) {
                    //Show error
                    showErrorAlert(false);
                    Log.d("cart_debug", errorResponse.toString());

                }


                @Override
                public void onFailure(Throwable e,
                                      String errorResponse) {
                    //Show error
                    showErrorAlert(false);
                    Log.d("cart_debug", errorResponse);
                }


                @Override
                public void onFailure(Throwable e,
                                      JSONObject errorResponse) {
                    //Show error
                    showErrorAlert(false);
                    Log.d("cart_debug", e.toString());
                }

                @Override
                public void onFailure(Throwable e) {
                    showErrorAlert(false);
                    Log.d("cart_debug", e.getMessage());
                }

                @Override
                public void onSuccess(JSONObject JSON) {
                    // A status key counts as success. An error key asks for a new token and shows
                    // an error, without retrying the add; an object with neither key shows
                    // nothing.
                    if(JSON.has("status")){
                        AlertDialog.Builder successAlert = new AlertDialog.Builder(ItemDetailActivity.this);
                        successAlert.setTitle(getResources().getString(R.string.inserted));
                        successAlert.setMessage(getResources().getString(R.string.item_inserted));
                        successAlert.setNegativeButton(getResources().getString(R.string.back_to_shopping), null);
                        AlertDialog alert = successAlert.create();
                        alert.show();
                    }
                    else if(JSON.has("error")){
                        MadCommerceMobileAPIClient.sharedClient().getNewToken();
                        showErrorAlert(false);

                    }
                }

            });
            // Sent right after the post is queued, so the event records the attempt, not the
            // outcome.
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            easyTracker.send(MapBuilder
                    .createEvent("cart", "cart_add",
                            "Item detail cart add. SKU:"+currentItem.availSKUs.get(index), (long)productId)
                    .build());

            // The overlay starts closing while the request is still pending; if a slide is
            // running, removeOverlay does nothing and the overlay stays.
            if(activeOverlay != null) removeOverlay();
        }
    }

    /**
     * Slides the overlay down past the bottom of the top container and detaches it at the end.
     * activeOverlay becomes null only then, which is what lets showSizeTableOverlay open a new
     * one.
     */
    private void removeOverlay() {
        if(!isAnimating){
            // The end value is the container height, the same position the overlay started from
            // when it was opened.
            ValueAnimator transAnim = ObjectAnimator.ofFloat(activeOverlay, "translationY", getTopView().getHeight());
            transAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    //nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                    getTopView().removeView(activeOverlay);
                    activeOverlay = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    //nothing
                }
            });
            transAnim.setDuration(500);
            transAnim.start();
        }
    }

    /**
     * ranOut picks the unavailable-item message over the generic error text. Every call in this
     * class passes false.
     */
    private void showErrorAlert(Boolean ranOut) {
        AlertDialog.Builder errorAlert = new AlertDialog.Builder(this);
        errorAlert.setTitle("Errore");
        if(ranOut)errorAlert.setMessage(getResources().getString(R.string.item_unavailable_now));
        else errorAlert.setMessage(getResources().getString(R.string.error));
        errorAlert.setNegativeButton(getResources().getString(R.string.back_to_shopping), null);
        AlertDialog alert = errorAlert.create();
        alert.show();
    }

    /**
     * Shares plain text made from the product and brand names. The deep link read into shareUrl is
     * not included, and the intent is started directly rather than through a chooser.
     */
    private void sharePlease() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wise");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentItem.productName+" by "+currentItem.brandName+" at madcommercemobile");
        startActivity(shareIntent);
    }

    /**
     * Orders ImageViews by comparing their tags as Strings, so "10" sorts before "9". A non-String
     * tag throws ClassCastException, and a null tag on the first view throws NullPointerException.
     */
    public class CustomComparator implements Comparator<ImageView> {
        @Override
        public int compare(ImageView o1, ImageView o2) {
            String s1 = (String) o1.getTag();
            String s2 = (String) o2.getTag();
            return s1.compareTo(s2);
        }
    }

}
