/*
 * Runs the main shop screen: a product grid, a side menu that slides open under the content, a
 * shortcuts grid for the top page, a search bar that slides down, and filter, sort and brand
 * overlays. User choices are stored in the public filter lists and ordering clause.
 * buildFiltersString turns them into a query string, and the shared ShopSynchro loads products
 * with it. Public methods such as updateShopView, loadData and showErrorView take results and
 * states back into the views. Most transitions are 500 ms nineoldandroids animations, and their
 * state is read back from view positions: the search bar is shown at Y 0 and the shortcuts at X 0.
 * The isAnimating flag keeps the big overlays, small overlays and menu from starting a slide while
 * another one runs.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.fabric.sdk.android.Fabric;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.CustomAboveView;
import it.solvenor.madcommercemobile.CustomAboveView.MenuSlidingListener;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.MwmcmIntentService;
import it.solvenor.madcommercemobile.madbar.MadBar;
import it.solvenor.madcommercemobile.madimage.MadImage;
import it.solvenor.madcommercemobile.madscroller.MadScroller;
import it.solvenor.madcommercemobile.wise.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main shop activity containing both shop and cart information
 */
public class ShopActivity extends FragmentActivity implements OnGesturePerformedListener, MenuSlidingListener {

    /**
     * Extra key read in onNewIntent. When present, the menu is toggled after any shortcut action
     * in the same intent.
     */
    public static String OPEN_MENU_ON_RELAUNCH = "open_menu";
    /**
     * Static, so one sync manager outlives activity instances. onCreate creates it only once and
     * then points it at the new db connection and activity.
     */
    public static ShopSynchro syncManager = null;
    /**
     * Applied filter ids, kept as strings because they are joined with commas into the query
     * string by buildFiltersString.
     */
    public List<String> colorFilters = new ArrayList<String>(); //filters
    public List<String> sizeFilters = new ArrayList<String>(); //filters
    public List<String> brandFilters = new ArrayList<String>(); //filters
    /**
     * Working copies edited while the filter overlay is open. They reach the applied lists only
     * through the overlay's apply button. brandFilters has a working copy declared but the filter
     * overlay never edits it.
     */
    public List<String> tmpColorFilters = new ArrayList<String>(); //filters
    public List<String> tmpSizeFilters = new ArrayList<String>(); //filters
    public List<String> tmpBrandFilters = new ArrayList<String>(); //filters    
    /**
     * SQL-like ordering text such as "finalpricewvat DESC". An empty string means no order
     * parameter is sent.
     */
    public String orderingClause = "";
    /**
     * Search text reused by refreshProductsWithParams and hideAndGoRequest. updateShopView
     * overwrites it when a reload changes page or lands on page 0.
     */
    public String currentQuery = null;
    /**
     * When true, buildFiltersString appends "&show=all". Searches and brand buttons reset it to
     * false.
     */
    public Boolean showAll = false;
    /**
     * Filled by filterForPressed and sorted by tag. The button at list index i is paired with
     * element i of actualSuperColors or actualSuperSizes.
     */
    List<Button> colorsButtons;
    List<Button> sizesButtons;
    List<SupercolorElement> actualSuperColors;
    List<SupersizeElement> actualSuperSizes;
    /**
     * Shortcut buttons gathered from the shortcuts layout and sorted by tag. Their list position
     * decides both the shortcut bound to them and their height ratio in adjustShortcuts.
     */
    List<ImageButton> shortcutButtons = new ArrayList<ImageButton>();
    private ViewGroup busyView; //busy layout
    private ViewGroup containerView; //main container layout  
    private ViewGroup contentView; //content layout
    /**
     * The single full-screen overlay (filter or sort) that slides up inside the top view. It is
     * null when none is shown, and removeOverlay nulls it once the slide-out ends.
     */
    private ViewGroup activeOverlay; //bigger popups layout
    /**
     * The brand view slid into the content view. buildBrandView replaces it and removeSmallOverlay
     * slides it out.
     */
    private ViewGroup activeSmallOverlay; //smaller layouts    
    private ShopGridView gridView; //grid view
    private ShopDbConnection dbConnection;
    private ViewGroup topView;
    private TextView emptyView;
    private ViewGroup errorView;
    private ViewGroup networkErrorView;
    private MadBar madBar;
    private MenuTable menuTable;
    private ViewGroup shortcutsView; //shortcuts layout
    private ViewGroup moverView; //slidable layout
    private ViewGroup searchBarView; //search bar layout
    private ViewGroup searchBarLayout; //search bar layout
    private ViewGroup searchLayout; //search layout
    private EditText searchField; //search field layout
    /**
     * Shared lock for overlay, small overlay and menu slides. Animator start listeners set it and
     * end listeners clear it, so remove calls made during a slide do nothing.
     */
    private Boolean isAnimating = false;

    /**
     * Builds the view tree in dependency order. The bar fragment comes first, then the db
     * connection and sync manager, and then the menu, which needs the sync manager before
     * setupMenuTable. The shortcuts view is built later, in loadData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.shop_layout);
        Log.d("shop_debug", "onCreate");

        FragmentManager fm = getSupportFragmentManager();
        madBar = new MadBar();
        // commit only schedules the add. The bar's buttons and avatar are first used in onResume,
        // through setupButtons and checkIfLogged.
        fm.beginTransaction().add(R.id.TopBarContainer, madBar).commit();

        //create db instance
        dbConnection = new ShopDbConnection(getApplicationContext());
        // An existing sync manager from an earlier instance is kept. Only its db connection and
        // root activity are replaced below.
        if (syncManager == null) {
            syncManager = new ShopSynchro(this);
        }
        syncManager.setDbConnection(dbConnection);
        syncManager.rootActivity = this;

        //setup side menu        
        menuTable = new MenuTable(this); //prepare menu table
        menuTable.setSyncManager(syncManager); //set sync manager on menutable
        menuTable.setupMenuTable(); //setup menu table

        // get views
        containerView = (ViewGroup) findViewById(R.id.ShopViewContainer); //container view
        contentView = (ViewGroup) findViewById(R.id.ShopContainer); //content view
        moverView = (ViewGroup) findViewById(R.id.ItemDetailScrollContent); //mover view
        ((CustomAboveView) moverView).setMenuStateListener(this);
        containerView.setBackgroundColor(getResources().getColor(R.color.bar_background));
        // Index 0 puts the menu behind every other child of the container. The mover view scrolls
        // aside to reveal it instead of covering it.
        containerView.addView(menuTable, 0);


        Typeface mFont = CommonUtilities.noveFontMedium;

        //prepare error views
        errorView = (ViewGroup) findViewById(R.id.ErrorViewLayout); //error view
        networkErrorView = (ViewGroup) findViewById(R.id.NetworkErrorViewLayout); //network error view

        TextView labelOne = (TextView) errorView.findViewById(R.id.textView1);
        TextView labelTwo = (TextView) errorView.findViewById(R.id.textView2);
        labelOne.setTypeface(mFont);
        labelTwo.setTypeface(mFont);

        TextView labelOne1 = (TextView) networkErrorView.findViewById(R.id.textView1);
        TextView labelTwo1 = (TextView) networkErrorView.findViewById(R.id.textView2);
        labelOne1.setTypeface(mFont);
        labelTwo1.setTypeface(mFont);

        //prepare search bar
        emptyView = (TextView) findViewById(R.id.ShopEmptyView);
        emptyView.setTypeface(mFont);
        // Inflated without a parent, so the 60 dp height has to be set here by hand.
        // toggleSearchBar and the line that hides the bar use the same 60 dp.
        searchBarView = (RelativeLayout) getLayoutInflater().inflate(R.layout.searchbar_view_layout, null);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
        searchBarView.setLayoutParams(lParams);
        searchBarLayout = (LinearLayout) searchBarView.findViewById(R.id.SearchbarMainContainer);

        //find search bar buttons
        Button filterButton = (Button) searchBarView.findViewById(R.id.SearchbarFilterButton);
        Button sortButton = (Button) searchBarView.findViewById(R.id.SearchbarSortButton);
        Button searchButton = (Button) searchBarView.findViewById(R.id.SearchbarSearchButton);

        //set searchbar buttons fonts
        filterButton.setTypeface(mFont);
        sortButton.setTypeface(mFont);
        searchButton.setTypeface(mFont);


        //set searchbar buttons actions
        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The bar buttons react only while the search bar sits fully shown at Y 0, not
                // while it is hidden or still sliding. Filter and sort also wait while another
                // slide holds the flag, as their overlay could not slide in.
                if (ViewHelper.getY(searchBarView) == 0 && !isAnimating) {
                    filterForPressed(v);
                }
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ViewHelper.getY(searchBarView) == 0 && !isAnimating) {
                    sortByPressed(v);
                }
            }
        });

        // Search only checks that the bar is shown, not isAnimating, because it slides a field
        // sideways inside the bar instead of opening an overlay.
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ViewHelper.getY(searchBarView) == 0) {
                    searchPressed();
                }
            }
        });

        //set the searchbar on top
        ViewHelper.setY(searchBarView, -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));

        //prepare grid view
        gridView = (ShopGridView) findViewById(R.id.gridViewContainer); //grid view
        // The grid is given this activity before setupGridView runs.
        gridView.rootActivity = this;
        gridView.setupGridView();

        // Added last so it draws above the grid inside the content view.
        contentView.addView(searchBarView);
    }

    /**
     * Shows the generic error screen and clears everything layered above the grid. The overlay,
     * shortcut and small overlay calls each do nothing when their view is absent or a slide is
     * running.
     */
    public void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
        removeOverlay();
        hideShortcutsView();
        removeSmallOverlay();
        if (isMenuOpen()) {
            toggleMenu();
        }
        errorView.bringToFront();
    }

    /**
     * Same clearing as showErrorView but for the network error layout. It is raised last with
     * bringToFront so it covers the grid.
     */
    public void showNetworkErrorView() {
        removeOverlay();
        hideShortcutsView();
        removeSmallOverlay();
        networkErrorView.setVisibility(View.VISIBLE);
        if (isMenuOpen()) {
            toggleMenu();
        }
        networkErrorView.bringToFront();
    }

    /**
     * Uses INVISIBLE, which onWindowFocusChanged tests before deciding to show the shortcuts.
     */
    public void hideErrorViews() {
        errorView.setVisibility(View.INVISIBLE);
        networkErrorView.setVisibility(View.INVISIBLE);
    }

    private ViewGroup getContentView() {
        return contentView;
    }

    /**
     * Every launch from this activity, including those from shortcuts and bar buttons, also closes
     * the side menu if it is open.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (this.isMenuOpen())
            this.toggleMenu();
    }

    /**
     * Return the top layout containing also overlays
     *
     * @return a ViewGroup instance
     */
    public ViewGroup getTopView() {
        // Looked up once and cached. Overlays are added to this view and slide within its height.
        if (topView == null) {
            topView = (ViewGroup) this.findViewById(R.id.ShopTopContainer);
        }
        return topView;
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        Log.d("gesture_debug", "gesture detected");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs on every return to the screen. It registers the bar, refreshes the token and sets the
     * device cookie unless a sync is running, locks non-tablet screens to portrait, and starts a
     * sync and reload. It also rebinds bar buttons and resizes shortcuts.
     */
    @Override
    protected void onResume() {
        super.onResume();

        McmApplication.setActiveBar(madBar);

        if (!syncManager.syncing) {
            MadCommerceMobileAPIClient.sharedClient().refreshToken();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Masks the size bits of screenLayout. LARGE and XLARGE mark a tablet and keep rotation
        // free, while smaller sizes are held in portrait by the sensor.
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            McmApplication.isTablet = true;

        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        //set cookies
        if (!syncManager.syncing) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // The cookie is set on the API root URL with path "/", so web content loaded from that
            // host sees the device marker.
            cookieManager.setCookie(MadCommerceMobileAPIClient.sharedClient().getAbsoluteUrl(""), "x-madcommerce-device=android;path=/");
            CookieSyncManager.getInstance().sync();
        }

        if (!syncManager.syncing) {
            checkIfLogged();
        }


        // Reloads on every resume whether or not a sync was already running. The three syncing
        // checks above only skip token, cookie and login work.
        syncManager.startSyncThenReload(true);
        setupButtons();

        adjustShortcuts();
    }

    /**
     * Resizes shortcut buttons only while the shortcuts are on screen (X 0). The height comes from
     * each button's current width, so it only has an effect after layout has measured the buttons.
     */
    private void adjustShortcuts() {
        if (shortcutsView != null && ViewHelper.getX(shortcutsView) == 0) {
            for (int i = 0; i < shortcutButtons.size(); i++) {
                ImageButton sBtn = shortcutButtons.get(i);
                ViewGroup.LayoutParams params = sBtn.getLayoutParams();
                int width = sBtn.getWidth();
                int height = sBtn.getHeight();
                Log.d("shortcuts_debug", "s: " + (i + 1) + " w:" + width + " h:" + height);
                // Positions are 1-based. Slot 1 becomes half as tall as wide, so width 400 gives
                // height 200. Slots 2 to 9 become slightly taller than wide, so width 400 gives
                // 405. Any later slot keeps its height.
                switch (i + 1) {
                    case 1:
                        height = (int) (width * 0.5);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                        height = (int) (width * 1.0125);
                        break;
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        height = (int) (width * 1.0125);
                        break;
                    default:
                        break;
                }
                Log.d("shortcuts_debug", "s: " + (i + 1) + " w:" + width + " h:" + height);
                params.height = height;
                sBtn.setLayoutParams(params);
            }
        }
    }

    /**
     * Builds the filter overlay from the db's super sizes and super colors. It draws each button
     * as a circle whose stroke shows selection, and slides the overlay up from the bottom. The
     * pressed button stays disabled until the slide ends or is cancelled.
     */
    private void filterForPressed(View v) {
        v.setEnabled(false);
        // Working copies start from the applied filters, so reopening the overlay shows what is in
        // force. Dismissing discards the edits.
        this.tmpSizeFilters = new ArrayList<String>(this.sizeFilters);
        this.tmpColorFilters = new ArrayList<String>(this.colorFilters);

        RelativeLayout filterLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.filter_for_view_layout, null);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        filterLayout.setLayoutParams(lParams);
        ImageButton dismissBtn = (ImageButton) filterLayout.findViewById(R.id.FilterForDeleteButton);
        Typeface font = CommonUtilities.noveFont;
        TextView titleView = (TextView) filterLayout.findViewById(R.id.FilterForTitleView);
        titleView.setTypeface(font);

        TextView sizesLabel = (TextView) filterLayout.findViewById(R.id.FilterForSizesLabel);
        sizesLabel.setTypeface(font);

        TextView colorsLabel = (TextView) filterLayout.findViewById(R.id.FilterForColorsLabel);
        colorsLabel.setTypeface(font);

        //consume touches so they don't reach the views below the overlay
        filterLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Dismiss drops only the working copies. The applied lists and loaded products stay as
        // they were.
        dismissBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                tmpColorFilters.clear();
                tmpSizeFilters.clear();

                removeOverlay();
            }

        });

        // Reset clears working and applied filters, redraws every visible button with a thin
        // stroke and reloads at once. Unlike apply, it leaves the overlay open.
        ImageButton resetButton = (ImageButton) filterLayout.findViewById(R.id.FilterForReloadButton);
        resetButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                tmpColorFilters.clear();
                tmpSizeFilters.clear();

                colorFilters.clear();
                sizeFilters.clear();

                for (int i = 0; i < sizesButtons.size() && i < actualSuperSizes.size(); i++) {
                    final Button b = sizesButtons.get(i);
                    // Button tags are numeric strings starting at "11", so tag "11" maps to
                    // element 0 and "14" to element 3. This assumes tags follow the same order as
                    // the sorted button list.
                    int index = Integer.parseInt((String) b.getTag()) - 11;
                    toggleStroke(b, actualSuperSizes.get(index));
                }

                for (int i = 0; i < colorsButtons.size() && i < actualSuperColors.size(); i++) {
                    final Button b = colorsButtons.get(i);
                    int index = Integer.parseInt((String) b.getTag()) - 11;
                    toggleStroke(b, actualSuperColors.get(index));
                }


                // Start index 0 takes the reload branch in refreshProductsWithParams, so the grid
                // is replaced from offset 1.
                refreshProductsWithParams(0);
            }
        });

        ImageButton applyButton = (ImageButton) filterLayout.findViewById(R.id.FilterForOkButton);
        applyButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //copy temporary filters arrays to actual filters array
                sizeFilters = new ArrayList<String>(tmpSizeFilters);
                colorFilters = new ArrayList<String>(tmpColorFilters);
                removeOverlay();
                // Both lists are replaced with new copies. Further edits to the working lists no
                // longer touch the applied filters.
                refreshProductsWithParams(0);
            }
        });

        //get container for sizes button
        ViewGroup sizesContainer = (ViewGroup) filterLayout.findViewById(R.id.FilterForViewSizesContainer);
        // Buttons are gathered from the layout depth-first, then sorted by tag. This makes list
        // position, tag order and db order line up for the pairing below.
        sizesButtons = new ArrayList<Button>();
        this.carveSizesButtons(sizesContainer);
        this.sortButtons(sizesButtons);

        //update sizes buttons
        actualSuperSizes = dbConnection.getAllSupersizes();
        int i = 0;
        for (i = 0; i < actualSuperSizes.size() && i < sizesButtons.size(); i++) {
            final Button b = sizesButtons.get(i);
            final SupersizeElement sSize = actualSuperSizes.get(i);
            b.setText(sSize.ssName);

            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());

            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint sPaint = new Paint();

            Canvas cCanvas = new Canvas(circleBitmap);

            float strokeWidth;
            // A 12 px stroke marks a selected id and 2 px an unselected one. toggleStroke uses the
            // same widths when redrawing after a tap.
            if (tmpSizeFilters.contains("" + sSize.ssId)) {
                strokeWidth = 12;
            } else {
                strokeWidth = 2;
            }

            sPaint.setStyle(Style.STROKE);
            sPaint.setColor(this.getResources().getColor(R.color.dark_wise_gray));
            sPaint.setStrokeWidth(strokeWidth);
            sPaint.setAntiAlias(true);

            // The radius is shrunk by half the stroke so the stroke stays inside the bitmap. At 50
            // dp on a density 2 screen the bitmap is 100 px, so a 12 px stroke gives radius 44.
            cCanvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2 - strokeWidth / 2f, sPaint);

            b.setBackgroundDrawable(new BitmapDrawable(this.getResources(), circleBitmap));

            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The element comes from the view's tag rather than the loop index, so the
                    // click still finds it after the list is rebuilt on the next opening.
                    int index = Integer.parseInt((String) v.getTag()) - 11;

                    SupersizeElement sS = actualSuperSizes.get(index);

                    if (tmpSizeFilters.contains("" + sS.ssId)) {
                        tmpSizeFilters.remove("" + sS.ssId);
                    } else {
                        tmpSizeFilters.add("" + sS.ssId);
                    }
                    toggleStroke(b, sS);
                }
            });

        }

        // i continues from where the pairing loop stopped, so only buttons without a db element
        // are hidden.
        for (i = i; i < sizesButtons.size(); i++) {
            final Button b = sizesButtons.get(i);
            b.setVisibility(View.INVISIBLE);
        }

        ViewGroup colorsContainer = (ViewGroup) filterLayout.findViewById(R.id.FilterForViewColorsContainer);
        colorsButtons = new ArrayList<Button>();
        this.carveColorButtons(colorsContainer);
        this.sortButtons(colorsButtons);

        //update colors buttons
        actualSuperColors = dbConnection.getAllSupercolors();
        Log.d("filters_debug", "" + actualSuperColors.size());
        for (i = 0; i < actualSuperColors.size() && i < colorsButtons.size(); i++) {
            final Button b = colorsButtons.get(i);
            final SupercolorElement sColor = actualSuperColors.get(i);

            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
            Bitmap circleBitmap = null;
            // A multicolor entry uses a drawable as its background. copy produces a mutable ARGB
            // bitmap because a Canvas can draw only on a mutable bitmap.
            if (!sColor.isMulticolor) {
                circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            } else {
                circleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.multicolor_bg).copy(Bitmap.Config.ARGB_8888, true);
            }

            Paint sPaint = new Paint();
            sPaint.setAntiAlias(true);

            Canvas cCanvas = new Canvas(circleBitmap);
            if (!sColor.isMulticolor) {
                sPaint.setStyle(Style.FILL);
                // scRgb is expected as hex digits without "#". Color.parseColor throws
                // IllegalArgumentException on text it cannot read.
                sPaint.setColor(Color.parseColor("#" + sColor.scRgb));
                cCanvas.drawCircle(circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2, circleBitmap.getWidth() / 2, sPaint);
            }

            float strokeWidth;
            if (tmpColorFilters.contains("" + sColor.scId)) {
                strokeWidth = 12;
            } else {
                strokeWidth = 2;
            }

            sPaint.setStyle(Style.STROKE);
            sPaint.setColor(this.getResources().getColor(R.color.dark_wise_gray));
            sPaint.setStrokeWidth(strokeWidth);

            cCanvas.drawCircle(circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2, circleBitmap.getWidth() / 2 - strokeWidth / 2f, sPaint);

            b.setBackgroundDrawable(new BitmapDrawable(this.getResources(), circleBitmap));

            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = Integer.parseInt((String) v.getTag()) - 11;

                    SupercolorElement sC = actualSuperColors.get(index);

                    if (tmpColorFilters.contains("" + sC.scId)) {
                        tmpColorFilters.remove("" + sC.scId);
                    } else {
                        tmpColorFilters.add("" + sC.scId);
                    }
                    toggleStroke(b, sC);
                }
            });
        }

        for (i = i; i < colorsButtons.size(); i++) {
            final Button b = colorsButtons.get(i);
            b.setVisibility(View.INVISIBLE);
        }

        // The overlay is placed at the bottom edge of the top view and then animated to
        // translationY 0.
        getTopView().addView(filterLayout);
        activeOverlay = filterLayout;

        //show animation
        ViewHelper.setY(activeOverlay, getTopView().getHeight());

        // When another slide holds the flag, no animator is created here. The overlay stays at the
        // bottom edge and the button stays disabled.
        if (this.isAnimating == false) {
            ValueAnimator transAnim = ObjectAnimator.ofFloat(activeOverlay, "translationY", 0);
            transAnim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the flag lets removeOverlay and menu toggles work again, and
                    // re-enabling the button allows the overlay to be opened again.
                    isAnimating = false;
                    v.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    v.setEnabled(true);
                }
            });

            transAnim.setDuration(500);
            transAnim.start();
        }
    }  

    /**
     * Recursive depth-first walk. Buttons are appended in layout order, and nested groups are
     * entered at their position among their siblings.
     */
    private void carveSizesButtons(ViewGroup container) {

        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof Button) {
                Button imgBtn = (Button) container.getChildAt(i);
                sizesButtons.add(imgBtn);
            } else if (container.getChildAt(i) instanceof ViewGroup) {
                carveSizesButtons((ViewGroup) container.getChildAt(i));
            }
        }
    }

    /**
     * Same walk as for sizes, but each color button's text is emptied because only its drawn
     * circle shows the color.
     */
    private void carveColorButtons(ViewGroup container) {

        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof Button) {
                Button imgBtn = (Button) container.getChildAt(i);
                colorsButtons.add(imgBtn);
                imgBtn.setText("");
            } else if (container.getChildAt(i) instanceof ViewGroup) {
                carveColorButtons((ViewGroup) container.getChildAt(i));
            }
        }
    }

    /**
     * Redraws one filter button from the current working lists. The argument decides the kind: a
     * SupersizeElement gives a plain outline, and anything else is cast to SupercolorElement and
     * gets a filled or multicolor disc plus outline.
     */
    private void toggleStroke(Button b, Object filterEl) {

        Boolean isSize = false;
        if (filterEl instanceof SupersizeElement) {
            isSize = true;
        }

        SupersizeElement sSize = null;
        SupercolorElement sColor = null;

        if (isSize) {
            sSize = (SupersizeElement) filterEl;
        } else {
            sColor = (SupercolorElement) filterEl;
        }

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
        Bitmap circleBitmap = null;
        if (isSize) {
            circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } else if (!sColor.isMulticolor) {
            circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } else {
            circleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.multicolor_bg).copy(Bitmap.Config.ARGB_8888, true);
        }

        Paint sPaint = new Paint();
        Canvas cCanvas = new Canvas(circleBitmap);

        sPaint.setAntiAlias(true);

        float strokeWidth = 2;
        if (isSize) {
            if (tmpSizeFilters.contains("" + sSize.ssId)) {
                strokeWidth = 12;
            }
        } else {
            if (tmpColorFilters.contains("" + sColor.scId)) {
                strokeWidth = 12;
            }
            if (!sColor.isMulticolor) {
                sPaint.setStyle(Style.FILL);
                sPaint.setColor(Color.parseColor("#" + sColor.scRgb));
                cCanvas.drawCircle(circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2, circleBitmap.getWidth() / 2, sPaint);
            }
        }

        sPaint.setStyle(Style.STROKE);
        sPaint.setColor(this.getResources().getColor(R.color.dark_wise_gray));
        sPaint.setStrokeWidth(strokeWidth);

        cCanvas.drawCircle(circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2, circleBitmap.getWidth() / 2 - strokeWidth / 2f, sPaint);

        b.setBackgroundDrawable(new BitmapDrawable(this.getResources(), circleBitmap));
    }    

    /**
     * Reverses showSearchField: the field slides right off the bar while the button row returns to
     * X 0. When the slide ends, the field is detached and its references are cleared, so a later
     * call does nothing.
     */
    private void hideSearchField() {
        if (searchLayout != null) {

            //swap search field layout and button layout
            ValueAnimator enterAnim = ObjectAnimator.ofFloat(searchLayout, "translationX", searchBarView.getWidth());
            ValueAnimator exitAnim = ObjectAnimator.ofFloat(searchBarLayout, "translationX", 0);

            //set animation properties
            AnimatorSet set = new AnimatorSet();
            set.playTogether(enterAnim, exitAnim);
            set.setDuration(500);

            //add listener to handle lock animation
            set.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    searchBarView.removeView(searchLayout);
                    searchLayout = null;
                    searchField = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            set.start();
        }
    }

    /**
     * Inflates a new search field each time and slides it in from the right edge while the button
     * row slides left by the bar width. On a 1080 px bar the field goes from 1080 to 0 and the row
     * from 0 to -1080.
     */
    private void showSearchField() {

        //inflate search field to searchbar view
        searchLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.searchbar_search_field_view_layout, null);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        searchLayout.setLayoutParams(lParams);
        searchBarView.addView(searchLayout);
        searchField = (EditText) searchLayout.findViewById(R.id.SearchFieldSearchViewEditText);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // At least three characters are needed: "ab" opens the alert, "abc" searches.
                    // The search action counts as handled either way.
                    if (searchField.getText().toString().length() > 2) {
                        doSearchContent();
                    } else {
                        AlertDialog.Builder errorAlert = new AlertDialog.Builder(ShopActivity.this);
                        errorAlert.setTitle("Errore");
                        errorAlert.setMessage("Inserire almeno 3 caratteri");
                        errorAlert.setNegativeButton("Continua", null);
                        errorAlert.create().show();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        ImageButton cancelBtn = (ImageButton) searchLayout.findViewById(R.id.SearchViewSearchFieldCancelButton);
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSearchField();
            }
        });

        //swap search field layout and button layout
        ViewHelper.setX(searchLayout, searchBarView.getWidth());
        ValueAnimator enterAnim = ObjectAnimator.ofFloat(searchLayout, "translationX", 0);
        ValueAnimator exitAnim = ObjectAnimator.ofFloat(searchBarLayout, "translationX", -searchBarView.getWidth());

        //set animation properties
        AnimatorSet set = new AnimatorSet();
        set.playTogether(enterAnim, exitAnim);
        set.setDuration(500);
        set.start();
    }  

    /**
     * Hides the keyboard, clears every filter and the ordering, and requests page 0 as a reload
     * with the typed text as the query.
     */
    private void doSearchContent() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        String searchText = searchField.getText().toString();
        Log.d("search_debug", searchText);
        cleanUpFilters();
        showAll = false;
        syncManager.getProductsForPageWithParams(0, this.buildFiltersString(0), true, searchText);
    }

    /**
     * Sorts in place by tag string, using CustomComparator.
     */
    private void sortButtons(List<Button> lis) {
        Collections.sort(lis, new CustomComparator());
    }

    /**
     * Builds the sort overlay from the fixed ordering list and slides it up the same way as the
     * filter overlay. A row tap stores its clause, reloads and slides the overlay out.
     */
    private void sortByPressed(View v) {
        v.setEnabled(false);
        RelativeLayout sortByLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.sort_by_view_layout, null);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        sortByLayout.setLayoutParams(lParams);
        ImageButton dismissBtn = (ImageButton) sortByLayout.findViewById(R.id.SortByViewDismissBtn);
        Typeface font = CommonUtilities.noveFont;
        TextView titleView = (TextView) sortByLayout.findViewById(R.id.SortByViewTitleView);
        titleView.setTypeface(font);

        dismissBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                removeOverlay();
            }

        });

        //consume touches so they don't reach the views below the overlay
        sortByLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ListView sortListView = (ListView) sortByLayout.findViewById(R.id.SortByViewListView);

        // A separate list from the adapter's, built by the same method. Position n refers to the
        // same option in both.
        final List<OrderingFilter> filters = this.getOrderingFilters();

        sortListView.setAdapter(new SortByAdapter(this.getBaseContext(), R.layout.sort_by_cell_layout, this.getOrderingFilters()));

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderingClause = filters.get(position).filterParams;
                // Start index 1 still takes the reload branch of refreshProductsWithParams, so the
                // grid restarts at offset 1 with the new order.
                refreshProductsWithParams(1);
                removeOverlay();
            }
        });

        getTopView().addView(sortByLayout);

        activeOverlay = sortByLayout;

        //show animation
        ViewHelper.setY(activeOverlay, getTopView().getHeight());

        if (this.isAnimating == false) {
            ValueAnimator transAnim = ObjectAnimator.ofFloat(activeOverlay, "translationY", 0);
            transAnim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                    v.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    v.setEnabled(true);
                }
            });

            transAnim.setDuration(500);
            transAnim.start();
        }
    }    

    private void searchPressed() {
        showSearchField();
    }    

    /**
     * Slides the active overlay down by the top view's height and detaches it when the slide ends.
     * While any slide holds the flag, or no overlay exists, the call does nothing.
     */
    private void removeOverlay() {
        if (this.isAnimating == false && activeOverlay != null) {
            ValueAnimator transAnim = ObjectAnimator.ofFloat(activeOverlay, "translationY", this.getTopView().getHeight());
            transAnim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                    getTopView().removeView(activeOverlay);
                    activeOverlay = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            transAnim.setDuration(500);
            transAnim.start();
        }
    }  

    /**
     * Switches the bar between the avatar, for a logged-in user, and the join button, based on the
     * result of synchronousLogin.
     */
    public void checkIfLogged() {
        // setup avatar
        if (MadCommerceMobileAPIClient.synchronousLogin()) {
            //show profile picture
            madBar.avatarImage.setVisibility(ImageView.VISIBLE);
            madBar.joinBtn.setVisibility(Button.INVISIBLE);
        } else {
            //show join button
            madBar.avatarImage.setVisibility(ImageView.INVISIBLE);
            madBar.joinBtn.setVisibility(Button.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles relaunch extras in three independent steps. A "wsmcm" value is forwarded to the
     * intent service, a "type" key picks a shortcut action, and the open-menu key toggles the
     * menu. One intent can trigger all three.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String mwmcm = extras.getString("wsmcm");
            if (mwmcm != null) {
                Intent notifIntent = new Intent(getApplicationContext(), MwmcmIntentService.class);
                notifIntent.putExtra("wsmcm", mwmcm);
                startService(notifIntent);
            }
            // id and gender_id read as 0 when absent. type is compared with the bar's shortcut
            // constants, and an unknown type does nothing.
            if (extras.containsKey("type")) {
                String type = extras.getString("type");
                int id = extras.getInt("id");
                int genderId = extras.getInt("gender_id");
                String params = extras.getString("params");
                Log.d("shortcuts_debug", "id:" + id);
                if (type.equals(MadBar.SHORTCUT_TYPE_ITEM)) {
                    Intent i = new Intent(getApplicationContext(), ItemDetailActivity.class);
                    i.putExtra("product_id", id);
                    startActivity(i);
                } else if (type.equals(MadBar.SHORTCUT_TYPE_BRAND)) {
                    this.showBrandElement(id, genderId);
                } else if (type.equals(MadBar.SHORTCUT_TYPE_ACCOUNT)) {
                    Intent i = new Intent(getApplicationContext(), SocialProfileActivity.class);
                    i.putExtra("account_id", id);
                    i.putExtra("public", true);
                    startActivity(i);
                } else if (type.equals(MadBar.SHORTCUT_TYPE_PAGE)) {
                    this.hideAndGoRequest(id, params);
                } else if (type.equals(MadBar.SHORTCUT_TYPE_VIEW_TIMELINE)) {
                    if (MadCommerceMobileAPIClient.synchronousLogin()) {
                        Intent cIntent = new Intent(getApplicationContext(), CommunityActivity.class);
                        startActivity(cIntent);
                    } else {
                        Intent lIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        lIntent.putExtra("pop_after", true);
                        startActivity(lIntent);
                    }
                } else if (type.equals(MadBar.SHORTCUT_TYPE_URL)) {
                    Intent lIntent = new Intent(getApplicationContext(), WebBasedActivity.class);
                    lIntent.putExtra("page_url", MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl(params));
                    startActivity(lIntent);
                }
            }
            if (extras.containsKey(ShopActivity.OPEN_MENU_ON_RELAUNCH)) {
                //show menu anyway
                this.toggleMenu();
            }
        }
    }

    /**
     * Turns a page shortcut's query-like params into state, then loads the page. Brand, size and
     * color lists are replaced from filter[...] keys, order[] sets the ordering, q sets the query
     * and "show=all" turns on showAll. A null params leaves filters untouched and clears showAll.
     */
    private void hideAndGoRequest(final int id, String params) {

        this.showAll = false;
        if (params != null) {
            // Pipes stand for commas, so "filter[sizes]=3|5&q=red" becomes sizes "3" and "5" with
            // query "red".
            String stringUrl = params.replace("|", ",");
            Map<String, String> queryDict = parseQueryString(stringUrl);
            if (queryDict != null) {
                System.out.println("parsed query:" + queryDict.toString());
            }

            this.cleanUpBrandFilters();
            this.cleanUpFilters();

            if (stringUrl.contains("show=all")) {
                this.showAll = true;
            }

            // Plus signs stand for spaces, so "price+DESC" becomes "price DESC".
            if (queryDict.containsKey("order[]")) {
                this.orderingClause = queryDict.get("order[]").replace("+", " ");
            }

            if (queryDict.containsKey("filter[brands]")) {
                String[] fils = queryDict.get("filter[brands]").split(",");
                for (String string : fils) {
                    this.brandFilters.add(string);
                }
            }

            if (queryDict.containsKey("filter[sizes]")) {
                String[] fils = queryDict.get("filter[sizes]").split(",");
                for (String string : fils) {
                    this.sizeFilters.add(string);
                }
            }

            if (queryDict.containsKey("filter[colors]")) {
                String[] fils = queryDict.get("filter[colors]").split(",");
                for (String string : fils) {
                    this.colorFilters.add(string);
                }
            }

            if (queryDict.containsKey("q")) {
                this.currentQuery = queryDict.get("q");
            }
        }

        // If the shortcuts are not built yet or already off screen (X > 0), the request goes out at
        // once. Otherwise they slide out first and the request is sent only when that slide ends.
        if (this.shortcutsView == null || ViewHelper.getX(this.shortcutsView) > 0) {
            syncManager.getProductsForPageWithParams(id, this.buildFiltersString(0), true, this.currentQuery);
        } else {
            //hide shortcuts
            float val = getContentView().getWidth();

            ValueAnimator transAnim = ObjectAnimator.ofFloat(shortcutsView, "translationX", val);
            transAnim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    syncManager.getProductsForPageWithParams(id, buildFiltersString(0), true, currentQuery);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            transAnim.setDuration(500);
            transAnim.start();
        }
    }

    /**
     * Splits on "&" and then "=". A pair without a value, such as "show" or "q=", is dropped.
     * "a=b=c" keeps "b", and a repeated key keeps its last value. A null input gives null.
     */
    private Map<String, String> parseQueryString(String query) {
        if (query == null) {
            return null;
        }
        Map<String, String> dict = new HashMap<String, String>();
        String[] parameters = query.split("&");
        for (String parameter : parameters) {
            String[] elements = parameter.split("=");
            if (elements.length > 1) {
                String key = elements[0];
                String value = elements[1];
                dict.put(key, value);
            }
        }
        return dict;
    }

    /**
     * Hides only when the bar is not already above the screen, so calling it twice never shows the
     * bar again.
     */
    public void hideSearchBar() {
        if (!(ViewHelper.getY(searchBarView) < 0)) {
            this.toggleSearchBar();
        }
    }  

    /**
     * Shows only when the bar is not already at Y 0. A bar caught mid-slide counts as not shown
     * and is toggled.
     */
    public void showSearchBar() {
        if (!(ViewHelper.getY(searchBarView) == 0)) {
            this.toggleSearchBar();
        }
    }

    /**
     * The direction comes from the bar's current Y: a negative Y slides it to 0, anything else
     * slides it up by 60 dp. Hiding also folds away an open search field.
     */
    private void toggleSearchBar() {
        float yOffset;

        if (ViewHelper.getY(searchBarView) < 0) {
            yOffset = 0;
        } else {
            yOffset = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            hideSearchField();
        }

        //adjust views ordering
        moverView.bringChildToFront(searchBarLayout);
        moverView.bringChildToFront(searchBarView);
        searchBarLayout.bringToFront();
        searchBarView.bringToFront();
        ValueAnimator transAnim = ObjectAnimator.ofFloat(searchBarView, "translationY", yOffset);
        transAnim.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        transAnim.setDuration(500);
        transAnim.start();
    }

    /**
     * Called by the mover view when its menu state changes. The arrow follows the state, and on
     * close the mover is raised back above the menu.
     */
    @Override
    public void onMenuStateChanged(Boolean isOpen) {
        this.rotateArrow(isOpen);
        if (!isOpen) {
            moverView.bringToFront();
        }
    }

    /**
     * Scrolls the mover view to reveal or cover the menu. An open menu scrolls back to 0, and a
     * closed one scrolls to minus the menu width. The 500 ms arrow rotation set carries the
     * isAnimating flag, so a second toggle during the slide is ignored.
     */
    private void toggleMenu() {
        if (!this.isAnimating) {

            int fX = ShopActivity.this.isMenuOpen() ? 0 : (int) this.getResources().getDimension(R.dimen.leftSlidingMenuWidth);

            ObjectAnimator.ofInt(moverView, "scrollX", -fX);

            ((CustomAboveView) moverView).smoothScrollTo(-fX, 0, 500);

            // Rotates from the current angle: 0 goes to 180 and any other angle goes back to 0.
            ValueAnimator rotateAnim = ObjectAnimator.ofFloat(madBar.menuArrow, "rotation", ViewHelper.getRotation(madBar.menuArrow), (ViewHelper.getRotation(madBar.menuArrow) == 0) ? 180 : 0);

            AnimatorSet set = new AnimatorSet();

            set.playTogether(rotateAnim);
            set.setDuration(500);
            set.addListener(new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimating = true;
                    // Below API 11 the z-order is switched by hand. Closing raises the mover and
                    // content at the start, and opening raises the menu when the slide ends.
                    if (Build.VERSION.SDK_INT < 11 && fX == 0) {
                        moverView.bringToFront();
                        contentView.bringToFront();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                    if (Build.VERSION.SDK_INT < 11) {
                        if (fX > 0) {
                            menuTable.bringToFront();
                        }
                    }

                    Log.d("mover_debug", "mover x is:" + ViewHelper.getX(moverView) + " " + ViewHelper.getScrollX(moverView));

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            set.start();
        }
    }    

    /**
     * Animates the arrow to 180 for open or 0 for closed, and skips the animation when it already
     * shows that angle.
     */
    private void rotateArrow(Boolean isOpen) {
        if (!(isOpen && ViewHelper.getRotation(madBar.menuArrow) == 180) && !(!isOpen && ViewHelper.getRotation(madBar.menuArrow) == 0)) {
            ValueAnimator rotateAnim = ObjectAnimator.ofFloat(madBar.menuArrow, "rotation", ViewHelper.getRotation(madBar.menuArrow), (!isOpen ? 0 : 180));
            rotateAnim.setDuration(500);
            rotateAnim.start();
        }
    }    

    /**
     * Reports open when the mover view is either translated or scrolled away from 0.
     */
    private Boolean isMenuOpen() {
        Log.d("menu_debug", "" + ViewHelper.getX(moverView) + " " + ViewHelper.getScrollX(moverView) + " " + ViewHelper.getTranslationX(moverView));
        return (ViewHelper.getTranslationX(moverView) != 0 || ViewHelper.getScrollX(moverView) != 0) ? true : false;
    }

    /**
     * Reads pages from the db into the menu. Only when at least one page exists does it load
     * brands, rebuild the menu tree, request the cart and, the first time, build and show the
     * shortcuts.
     */
    public void loadData(Boolean reload) {
        menuTable.menuHandler.sourceArray = dbConnection.getAllPages();

        //update menu table
        if (menuTable.menuHandler.sourceArray != null && menuTable.menuHandler.sourceArray.size() != 0) {

            //update brands array
            List<BrandElement> brandsList = dbConnection.getAllBrands();

            // Brands are copied into a List<Object> because the menu handler's brands field takes
            // that type.
            List<Object> objList = new ArrayList<Object>();
            for (BrandElement brandElement : brandsList) {
                objList.add(brandElement);
            }

            menuTable.menuHandler.brandsArray = objList;
            menuTable.menuHandler.buildTree();
            Log.d("menu_debug", "sourceArray:" + menuTable.menuHandler.sourceArray.size());
            menuTable.updateSourceArrayFromRoot(null);
            this.updateCart();

            if (shortcutsView == null) {
                //build shortcuts view with shortcuts
                buildShortcutsView();
                showShortcutsView(true);
            }
        }
    }

    /**
     * Binds the bar's buttons. Called on every resume, so listeners are replaced each time.
     */
    private void setupButtons() {
        //avatar button
        madBar.avatarImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                ShopActivity.this.startActivity(intent);
            }
        });

        //menu button
        madBar.menuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleMenu();
            }
        });

        //join button
        madBar.joinBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent lIntent = new Intent(getApplicationContext(), LoginActivity.class);
                lIntent.putExtra("pop_after", true);
                ShopActivity.this.startActivity(lIntent);
            }
        });

        //cart button
        madBar.cartBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent cIntent = new Intent(getBaseContext(), CartActivity.class);
                ShopActivity.this.startActivity(cIntent);
            }
        });

        //search button
        madBar.searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleSearchBar();
            }
        });
    }   

    /**
     * Seven fixed options in display order. Each name comes from string resources and each clause
     * is sent as the order[] value.
     */
    private List<OrderingFilter> getOrderingFilters() {
        List<OrderingFilter> filters = new ArrayList<OrderingFilter>();

        OrderingFilter f1 = new OrderingFilter();
        OrderingFilter f2 = new OrderingFilter();
        OrderingFilter f3 = new OrderingFilter();
        OrderingFilter f4 = new OrderingFilter();
        OrderingFilter f5 = new OrderingFilter();
        OrderingFilter f6 = new OrderingFilter();
        OrderingFilter f7 = new OrderingFilter();

        f1.filterName = this.getResources().getString(R.string.filter_price_lh);
        f2.filterName = this.getResources().getString(R.string.filter_price_hl);
        f3.filterName = this.getResources().getString(R.string.filter_disc_hl);
        f4.filterName = this.getResources().getString(R.string.filter_disc_lh);
        f5.filterName = this.getResources().getString(R.string.filter_date_lh);
        f6.filterName = this.getResources().getString(R.string.filter_date_hl);
        f7.filterName = this.getResources().getString(R.string.filter_suggested);

        f1.filterParams = "finalpricewvat ASC";
        f2.filterParams = "finalpricewvat DESC";
        f3.filterParams = "discount1 ASC";
        f4.filterParams = "discount1 DESC";
        f5.filterParams = "products.creation ASC";
        f6.filterParams = "products.creation DESC";
        // The empty clause leaves out the order parameter, and SortByAdapter highlights this row
        // when no ordering is set.
        f7.filterParams = "";

        filters.add(f1);
        filters.add(f2);
        filters.add(f3);
        filters.add(f4);
        filters.add(f5);
        filters.add(f6);
        filters.add(f7);
        return filters;
    }

    public void resetTopView() {
        if (this.isMenuOpen()) {
            this.toggleMenu();
        }
    }

    /**
     * Closes the menu and both overlay kinds, then asks the sync manager for the brand. The closes
     * are skipped when a slide is in progress.
     */
    public void showBrandElement(int pId, int genderType) {

        if (this.isMenuOpen()) {
            this.toggleMenu();
        }

        if (activeOverlay != null) {
            removeOverlay();
        }

        if (activeSmallOverlay != null) {
            removeSmallOverlay();
        }

        syncManager.getBrand(pId, genderType);
    }

    private void sortShortcuts() {
        Collections.sort(shortcutButtons, new CustomShortcutsComparator());
    }

    /**
     * Depth-first collection of every ImageButton in the shortcuts layout, in layout order before
     * sorting.
     */
    private void carveShortcuts(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ImageButton) {
                ImageButton imgBtn = (ImageButton) container.getChildAt(i);
                shortcutButtons.add(imgBtn);
            } else if (container.getChildAt(i) instanceof ViewGroup) {
                carveShortcuts((ViewGroup) container.getChildAt(i));
            }
        }
    }

    /**
     * Slides the shortcuts to X 0 when they are off screen, or off to the content width when at 0.
     * It assumes the shortcuts view exists.
     */
    public void toggleShortcutsView() {
        float val;
        if (ViewHelper.getX(shortcutsView) == 0) {
            //hide
            val = getContentView().getWidth();
        } else {
            //show
            val = 0;
        }

        ValueAnimator transAnim = ObjectAnimator.ofFloat(shortcutsView, "translationX", val);
        transAnim.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        transAnim.setDuration(500);
        transAnim.start();
    }

    /**
     * Hides only when the shortcuts exist and are not already to the right, so repeated calls
     * start no new slide.
     */
    public void hideShortcutsView() {
        if (shortcutsView != null && !(ViewHelper.getX(shortcutsView) > 0)) {
            //hide
            float val = getContentView().getWidth();

            ValueAnimator transAnim = ObjectAnimator.ofFloat(shortcutsView, "translationX", val);
            transAnim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            transAnim.setDuration(500);
            transAnim.start();
        }
    }

    /**
     * Each time the window gains focus, shortcut heights are refit. The shortcuts are brought back
     * when the grid is empty and the empty, error and network views are all invisible.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            //adjust shortcuts height
            adjustShortcuts();

            if (shortcutsView != null && (gridView.getSourceArray() == null || gridView.getSourceArray().size() == 0) && (emptyView == null || emptyView.getVisibility() == View.INVISIBLE) && (errorView == null || errorView.getVisibility() == View.INVISIBLE) && (networkErrorView == null || networkErrorView.getVisibility() == View.INVISIBLE)) {
                //show shortcuts view if we are in top page and we are not displaying empty / error / network views
                showShortcutsView(false);
            }
        }
    }

    /**
     * Clears any brand overlay and, when shortcuts are off screen, empties the grid and slides
     * them in, then resizes the buttons. When they are already at X 0 only the resize runs. The
     * shortcuts view must already exist.
     */
    public void showShortcutsView(Boolean firstRun) {

        removeSmallOverlay();
        if (ViewHelper.getX(shortcutsView) == 0) {
            //fix size of buttons
            adjustShortcuts();
        } else {

            // Emptying the grid's source keeps onWindowFocusChanged treating the top page as
            // active.
            gridView.setSourceArray(null);

            //show
            float val = 0;

            this.shortcutsView.bringToFront();

            ValueAnimator transAnim = ObjectAnimator.ofFloat(shortcutsView, "translationX", val);
            transAnim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Log.d("shortcuts_debug", "showing_shortcuts");
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    //fix size of buttons
                    for (int i = 0; i < shortcutButtons.size(); i++) {
                        ImageButton sBtn = shortcutButtons.get(i);
                        ViewGroup.LayoutParams params = sBtn.getLayoutParams();
                        int width = sBtn.getWidth();
                        int height = sBtn.getHeight();
                        Log.d("shortcuts_debug", "s: " + (i + 1) + " w:" + width + " h:" + height);
                        switch (i + 1) {
                            case 1:                                
                                height = (int) (width * 0.5);
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 7:
                                height = (int) (width * 1.0125);
                                break;
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                                height = (int) (width * 1.0125);
                                break;
                            default:
                                break;
                        }
                        Log.d("shortcuts_debug", "s: " + (i + 1) + " w:" + width + " h:" + height);
                        params.height = height;
                        sBtn.setLayoutParams(params);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            transAnim.setDuration(500);
            transAnim.start();
        }
    }

    /**
     * Inflates the shortcuts layout, binds db shortcuts to buttons by sorted position, and adds
     * the layout to the content view one content width to the right, off screen. loadData then
     * slides it in.
     */
    private void buildShortcutsView() {
        ScrollView shortcutsLayout = (ScrollView) getLayoutInflater().inflate(R.layout.shortcuts_view_layout, null);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        shortcutsLayout.setLayoutParams(lParams);

        //populate buttons list
        this.carveShortcuts(shortcutsLayout);
        this.sortShortcuts();

        //populate buttons images and attributes
        final List<ShortcutElement> shortcuts = dbConnection.getAllShortcuts();

        ImageLoader imgLoader = ImageLoader.getInstance();

        DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.item_placeholder).showImageOnFail(R.drawable.item_placeholder).cacheInMemory(true).cacheOnDisc(true).build();

        int i = 0;
        // With 7 shortcuts and 9 buttons, buttons 8 and 9 get no action and are hidden below.
        for (i = 0; i < shortcutButtons.size() && i < shortcuts.size(); i++) {
            final ImageButton sBtn = shortcutButtons.get(i);
            final ShortcutElement sEl = shortcuts.get(i);

            //bind tap action
            sBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //create the intents to execute actions on items / pages
                    Log.d("shortcuts_debug", "shortcuts tap");
                    // A tap clears the grid, forwards the shortcut's action string to the intent
                    // service and slides the shortcuts away.
                    gridView.setSourceArray(null);
                    Intent intent = new Intent(getApplicationContext(), MwmcmIntentService.class);
                    intent.putExtra("wsmcm", sEl.sMwmcm);
                    startService(intent);
                    hideShortcutsView();
                }
            });

            if (sEl.image.remoteUrl != null) {
                //bind image read from shortcuts in db
                imgLoader.displayImage(sEl.image.remoteUrl.toString(), sBtn, options);
            }
        }

        for (i = i; i < shortcutButtons.size(); i++) {
            ImageButton sBtn = shortcutButtons.get(i);
            sBtn.setVisibility(View.INVISIBLE);
        }

        //add shortcuts to view
        shortcutsView = shortcutsLayout;
        getContentView().addView(shortcutsLayout);
        // Placed at the content width so the slide in showShortcutsView starts off screen.
        ViewHelper.setX(shortcutsLayout, getContentView().getWidth());
    }
     

    /**
     * Slides the brand view down by the content height, then detaches it and clears the mover's
     * ignored views registered by buildBrandView. A cancelled slide releases the flag and closes
     * an open menu.
     */
    private void removeSmallOverlay() {
        if (this.isAnimating == false && activeSmallOverlay != null) {
            ValueAnimator transAnim = ObjectAnimator.ofFloat(activeSmallOverlay, "translationY", this.getContentView().getHeight());
            transAnim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                    getContentView().removeView(activeSmallOverlay);
                    ((CustomAboveView) moverView).clearIgnoredViews();
                    activeSmallOverlay = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isAnimating = false;
                    //if menu is open close it
                    if (isMenuOpen()) {
                        toggleMenu();
                    }
                }
            });

            transAnim.setDuration(500);
            transAnim.start();
        }
    }

    public void cleanUpBrandFilters() {
        this.brandFilters.clear();
    }    

    /**
     * Builds a brand page with name, HTML text, an image scroller and new and sales buttons, then
     * slides it up from the bottom of the content view. Any previous brand view slides out and is
     * detached at the same time.
     */
    public void buildBrandView(final BrandElement brand) {
        ScrollView brandLayout = (ScrollView) getLayoutInflater().inflate(R.layout.brand_view_layout, null);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        brandLayout.setLayoutParams(lParams);
        Typeface font = CommonUtilities.noveFont;
        TextView titleView = (TextView) brandLayout.findViewById(R.id.BrandViewTitleView);
        TextView textView = (TextView) brandLayout.findViewById(R.id.BrandViewTextView);
        titleView.setText(brand.bName);
        textView.setText(Html.fromHtml(brand.bText));
        textView.setTypeface(CommonUtilities.noveFont);

        // The scroller is registered as an ignored view on the mover view, and removeSmallOverlay
        // clears that list when the page goes.
        MadScroller mScroller = (MadScroller) brandLayout.findViewById(R.id.contactsScroller);
        ((CustomAboveView) moverView).addIgnoredView(mScroller);
        mScroller.setFocusable(false);
        mScroller.setFocusableInTouchMode(false);
        mScroller.setFragmentManager(this.getSupportFragmentManager());
        List<MadImage> mImages = new ArrayList<MadImage>();
        // A malformed URL is only logged. The image is still added, with no remote URL.
        for (String img : brand.images) {
            MadImage mImg = new MadImage(McmApplication.context);
            try {
                mImg.remoteUrl = new URL(img);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            mImages.add(mImg);
        }

        Button backButton = (Button) brandLayout.findViewById(R.id.BrandViewBackButton);
        Button newButton = (Button) brandLayout.findViewById(R.id.BrandViewNewButton);
        Button salesButton = (Button) brandLayout.findViewById(R.id.BrandViewSalesButton);

        backButton.setTypeface(font);
        newButton.setTypeface(font);
        salesButton.setTypeface(font);

        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                removeSmallOverlay();
            }
        });
        newButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                brandFilters.clear();
                brandFilters.add(brand.bId + "");
                showAll = false;
                // Asks for the page at gender plus 13 with only this brand as filter. The sales
                // button below uses gender plus 15.
                syncManager.getProductsForPageWithParams(brand.bGender + 13, buildFiltersString(0), true, null);
            }
        });
        salesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                brandFilters.clear();
                brandFilters.add(brand.bId + "");
                showAll = false;
                syncManager.getProductsForPageWithParams(brand.bGender + 15, buildFiltersString(0), true, null);
            }
        });

        getContentView().addView(brandLayout);
        // The search bar is raised above the new brand view.
        searchBarView.bringToFront();
        getContentView().invalidate();
        getContentView().requestLayout();

        // The old view is captured in v because activeSmallOverlay is replaced before its slide
        // ends, and only v is removed then.
        if (activeSmallOverlay != null) {
            final View v = activeSmallOverlay;
            ValueAnimator transAnim = ObjectAnimator.ofFloat(activeSmallOverlay, "translationY", this.getContentView().getHeight());
            transAnim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    getContentView().removeView(v);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isAnimating = false;
                }
            });

            transAnim.setDuration(500);
            transAnim.start();
        }

        activeSmallOverlay = brandLayout;
        // Empty images hide the scroller, empty text hides the text view, and a zero sales or new
        // count hides its section.
        if (brand.images.size() == 0) {
            mScroller.setVisibility(View.GONE);
        }
        if (brand.bText.length() == 0) {
            textView.setVisibility(View.GONE);
        }
        if (brand.salesCount == 0) {
            brandLayout.findViewById(R.id.c2).setVisibility(View.INVISIBLE);
        }
        if (brand.newCount == 0) {
            brandLayout.findViewById(R.id.c1).setVisibility(View.INVISIBLE);
        }
        ViewHelper.setY(activeSmallOverlay, getContentView().getHeight());
        ValueAnimator transAnim = ObjectAnimator.ofFloat(activeSmallOverlay, "translationY", 0);
        transAnim.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The scroller is filled only after the slide-in ends.
                mScroller.setSourceArray(mImages);
                mScroller.setZoomImages(brand.images);
                mScroller.setupView();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        transAnim.setDuration(500);
        transAnim.start();
    }

    /**
     * Back closes layers one at a time: big overlay, then brand overlay, then brings the shortcuts
     * back. Only when the shortcuts are already shown does back leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (this.activeOverlay != null) {
            this.removeOverlay();
        } else if (this.activeSmallOverlay != null) {
            this.removeSmallOverlay();
        } else if (this.shortcutsView != null && (ViewHelper.getX(this.shortcutsView) != 0)) {
            this.showShortcutsView(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Receives a loaded page and clears every layer above the grid. With reload, the grid's list
     * is replaced, the search bar is hidden and page and query are stored. Otherwise the items are
     * appended, or the end is marked, and the lazy spinner stops.
     */
    public void updateShopView(List<ItemElement> sourceArray, Boolean reload, int pageId, Boolean isEnd, String query) {

        this.removeOverlay();
        this.hideShortcutsView();
        this.removeSmallOverlay();
        this.hideErrorViews();
        if (this.isMenuOpen()) {
            this.toggleMenu();
        }

        if (reload) {
            gridView.setSourceArray(sourceArray);
            gridView.isEnd = false;
            // Page and query are kept only when the page changes or is 0. A reload of the same
            // non-zero page keeps the stored query.
            if (pageId != gridView.currentPage || pageId == 0) {
                gridView.currentPage = pageId;
                this.currentQuery = query;
            }
            if (ViewHelper.getY(this.searchBarView) == 0) {
                toggleSearchBar();
            }
            gridView.reloadData();
        } else {
            if (isEnd) {
                gridView.isEnd = true;
            } else {
                Log.d("lazy_debug", "updating");
                gridView.updateSrc(sourceArray);
            }

            ProgressBar pBar = (ProgressBar) findViewById(R.id.lazyActivity);
            pBar.setVisibility(View.INVISIBLE);

            gridView.reloadData();
            gridView.isLoading = false;


        }

        // After either branch, an empty grid shows the empty text view and raises it above the
        // grid.
        if (gridView.getCount() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
            gridView.bringToFront();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.bringToFront();
        }
    }

    /**
     * Reloads the current page with the current filters. On page 0 without a query there is
     * nothing to filter, so nothing happens. A start index above 1 appends a later offset, while 0
     * or 1 reloads from offset 1.
     */
    public void refreshProductsWithParams(int startIndex) {
        if (((gridView.currentPage == 0) && (this.currentQuery == null || this.currentQuery.length() == 0))) {
            return;
        }
        if (startIndex > 1) {
            syncManager.getProductsForPageWithParams(gridView.currentPage, this.buildFiltersString(startIndex), false, this.currentQuery);
        } else {
            syncManager.getProductsForPageWithParams(gridView.currentPage, this.buildFiltersString(0), true, this.currentQuery);
        }
    }

    /**
     * Builds the filter query string. Only the bracketed keys are URL-encoded: "filter[colors]"
     * becomes "filter%5Bcolors%5D". Ids are joined with plain commas and the ordering clause goes
     * in as is. With colors 3 and 5 and start 0, the result is "limit=<page
     * size>&offset=1&filter%5Bcolors%5D=3,5".
     */
    public String buildFiltersString(int startIndex) {
        String filters = "";

        // The offset is the start index plus one, so start 0 sends offset=1 and start 20 sends
        // offset=21.
        filters += "limit=" + McmApplication.PAGE_SIZE + "&offset=" + (startIndex + 1);

        try {

            if (this.colorFilters != null && this.colorFilters.size() > 0) {
                filters += "&" + URLEncoder.encode("filter[colors]", "UTF-8") + "=" + TextUtils.join(",", this.colorFilters);
            }

            if (this.sizeFilters != null && this.sizeFilters.size() > 0) {
                filters += "&" + URLEncoder.encode("filter[sizes]", "UTF-8") + "=" + TextUtils.join(",", this.sizeFilters);
            }

            if (this.brandFilters != null && this.brandFilters.size() > 0) {
                filters += "&" + URLEncoder.encode("filter[brands]", "UTF-8") + "=" + TextUtils.join(",", this.brandFilters);
            }

            if (this.orderingClause != null && this.orderingClause.compareTo("") != 0) {
                filters += "&" + URLEncoder.encode("order[]", "UTF-8") + "=" + this.orderingClause;
            }

            if (this.showAll) {
                filters += "&show=all";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("filters_debug", filters);
        return filters;
    }

    /**
     * Clears filters and ordering, then reloads the current page when refreshProductsWithParams
     * allows it.
     */
    public void resetFilters() {
        this.cleanUpFilters();
        refreshProductsWithParams(1);
    }

    /**
     * Leaves currentQuery and showAll unchanged.
     */
    public void cleanUpFilters() {
        this.colorFilters.clear();
        this.sizeFilters.clear();
        this.brandFilters.clear();
        this.orderingClause = "";
    }       

    /**
     * Only asks the sync manager for the cart. updateCartView shows the result.
     */
    public void updateCart() {
        syncManager.requestCart();
    }

    /**
     * Passes the data to CartActivity's static showCart.
     */
    public void updateCartView(List<ItemElement> sourceArray, double couponValue, List<String> receivedCoupons) {
        CartActivity.showCart(sourceArray, couponValue, receivedCoupons);
    }

    public void updateCartRow(int cartRowId, int pId, int skuId, int qty) {
        syncManager.updateCartRow(cartRowId, pId, skuId, qty);
    }

    public void sendCoupon(String coupon, Boolean remove) {
        syncManager.sendCoupon(coupon, remove);
    }

    /**
     * Logout is requested only when the "user_account" preference holds an account id.
     */
    public void doLogout() {
        SharedPreferences sPrefs = getSharedPreferences("madcommercemobile", MODE_PRIVATE);

        String accountId = sPrefs.getString("user_account", null);
        if (accountId != null) {
            syncManager.doLogout();
        }
    }

    public void remoteCheckIfLogged() {
        syncManager.isLoggedIn();
    }

    /**
     * Returns the sync manager's synchronous login check directly.
     */
    public Boolean synchronousRemoteCheckIfLogged() {
        return syncManager.synchronousIsLoggedIn();
    }

    /**
     * Opens the localized registration page in the web activity.
     */
    public void registerUser() {
        Intent rIntent = new Intent(getApplicationContext(), WebBasedActivity.class);
        rIntent.putExtra("page_url", MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("accounts/register"));
        startActivity(rIntent);
    }

    public void rememberPassword(String email) {
        syncManager.rememberPassword(email);
    }

    /**
     * Starts analytics activity tracking, matched by activityStop in onStop.
     */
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
     * Orders buttons by their String tags. String order matches numeric order only while tags have
     * the same number of digits, as "11" to "19" do.
     */
    public class CustomComparator implements Comparator<Button> {
        public int compare(Button o1, Button o2) {
            String s1 = (String) o1.getTag();
            String s2 = (String) o2.getTag();

            return s1.compareTo(s2);
        }
    }

    /**
     * Same tag ordering as CustomComparator, for the shortcut buttons.
     */
    public class CustomShortcutsComparator implements Comparator<ImageButton> {
        public int compare(ImageButton o1, ImageButton o2) {
            String s1 = (String) o1.getTag();
            String s2 = (String) o2.getTag();

            return s1.compareTo(s2);
        }
    }

    /**
     * Sort list adapter. Each row shows an option's name and is highlighted when that option's
     * clause equals the current orderingClause.
     */
    private class SortByAdapter extends ArrayAdapter<OrderingFilter> {
        private int resId;
        private LayoutInflater inflater;

        public SortByAdapter(Context con, int resId, List<OrderingFilter> filters) {

            super(con, resId, filters);
            this.resId = resId;
            inflater = LayoutInflater.from(con);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so both branches below set colors explicitly and clear any
            // earlier highlight.
            if (convertView == null) {
                convertView = (RelativeLayout) inflater.inflate(resId, parent, false);
            }

            OrderingFilter orEl = getItem(position);

            TextView titleView = (TextView) convertView.findViewById(R.id.SortByCellTextView);
            Typeface mFont = CommonUtilities.noveFont;
            if (orderingClause != null && orEl.filterParams.equals(orderingClause)) {
                titleView.setTextColor(getResources().getColor(R.color.white));
                convertView.setBackgroundColor(getResources().getColor(R.color.bar_background));

            } else {
                titleView.setTextColor(getResources().getColor(R.color.black));
                convertView.setBackgroundColor(getResources().getColor(R.color.white));
            }

            titleView.setText(orEl.filterName);
            titleView.setTypeface(mFont);

            return convertView;
        }
    }
}
