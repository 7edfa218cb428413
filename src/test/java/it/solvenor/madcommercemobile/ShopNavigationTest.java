/*
 * Robolectric tests that drive the shop's home screen against the local stub shop server. Each
 * test gets a ShopScreen from open(), which waits for the catalogue sync, or from start(), which
 * does not, and the @After hook resets the static sync manager and slide animations. Shortcut URLs
 * reach the shop from a tile tap or a push intent. routeStartedService then runs the intent
 * service the shop started and hands the bar's ShopActivity intent back to the running shop.
 * Asynchronous results are awaited with ShopServer.waitFor, which advances the main looper, and
 * ShopScreen.settle idles 600 ms so the 500 ms slides finish.
 */
package it.solvenor.madcommercemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import it.solvenor.madcommercemobile.madbar.MadBar;
import it.solvenor.madcommercemobile.shopmodule.ItemDetailActivity;
import it.solvenor.madcommercemobile.shopmodule.ItemElement;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.shopmodule.WebBasedActivity;
import it.solvenor.madcommercemobile.wise.R;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop home: start and sync, shortcut tiles and pushes, the side menu, back key, help. */
@RunWith(RobolectricTestRunner.class)
public class ShopNavigationTest {

	@After
	public void leaveNoSyncedManager() {
		// Without this, a sync manager left synced here would make the next test skip syncing its
		// own empty database.
		ShopScreen.close();
	}

	@Test
	public void startSyncsTheCatalogueAndShowsTilesAndMenu() throws Exception {
		// start() returns while the sync is still running, so the collection below falls in the
		// middle of it.
		ShopScreen screen = ShopScreen.start();
		// a garbage collection while the first replies are on their way to the main thread
		Thread.sleep(500);
		System.gc();
		// Polls until syncManager reports synced and not syncing, then settles; a reply lost to
		// the collection would end here in a timeout.
		screen.waitForSync();

		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shop/data.json")), "UTF-8"));
		SQLiteDatabase db = ((McmApplication) screen.shop.getApplication()).getSharedDb();
		// Each pair maps a local table to the JSON array of the stub data it is filled from;
		// supercolors comes from colors, supersizes from sizes, and medias is checked against
		// shortcuts.
		String[][] tables = { { "shortcuts", "shortcuts" }, { "languages", "languages" }, { "brands", "brands" },
				{ "pages", "pages" }, { "supercolors", "colors" }, { "supersizes", "sizes" },
				{ "countries", "countries" }, { "currencies", "currencies" }, { "medias", "shortcuts" } };
		for (String[] table : tables) {
			Cursor rows = db.rawQuery("SELECT COUNT(*) FROM " + table[0], null);
			rows.moveToFirst();
			// The table name is the failure message; a JSON array of n entries must leave exactly
			// n rows in its table.
			assertEquals(table[0], data.getJSONArray(table[1]).length(), rows.getInt(0));
			rows.close();
		}
		SharedPreferences prefs = screen.shop.getSharedPreferences("madcommercemobile", 0);
		assertEquals("£", prefs.getString("currency_symbol", null));
		// The server is started with --country GB, so the sync stores the pound symbol and a 0.86
		// rate; the float is compared within 0.0001.
		assertEquals(0.86f, prefs.getFloat("currency_conversion", 0), 0.0001);

		// eight online shop shortcuts fill tiles 1-8; tile 9 stays hidden
		for (int tag = 1; tag <= 9; tag++) {
			// Tiles are found by their string tags "1" to "9"; isShown holds only if the tile and
			// every ancestor are visible.
			View tile = screen.view(R.id.ShopContainer).findViewWithTag("" + tag);
			assertEquals("tile " + tag, tag <= 8, tile.isShown());
		}
		// Rows are read from the adapter, so with no node expanded only the top-level entries
		// appear.
		assertEquals(Arrays.asList("Woman", "Man", "Home & Design", "Brands", "Shop", "Dashboard", "Help"), screen.menuRows());
	}

	@Test
	public void shortcutTilesRouteToItemBrandPageAndWebPage() throws Exception {
		ShopScreen screen = ShopScreen.open();
		ShopActivity shop = screen.shop;

		// The product URL opens ItemDetailActivity with the id parsed from its query.
		tapTile(screen, "2", "mwmcm://products?id=101");
		Intent item = shadowOf(shop).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), item.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the comparison instead of passing.
		assertEquals(101, item.getIntExtra("product_id", 0));

		tapTile(screen, "6", "mwmcm://view/generic?url=pages/shipping");
		Intent web = shadowOf(shop).getNextStartedActivity();
		assertEquals(WebBasedActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + ShopServer.port() + "/en/pages/shipping", web.getStringExtra("page_url"));

		tapTile(screen, "3", "mwmcm://brand?id=1&gender=0");
		// The brand page loads asynchronously; settle then lets its slide end so isShown holds.
		ShopServer.waitFor("the brand page", () -> shop.findViewById(R.id.BrandViewTitleView) != null);
		ShopScreen.settle();
		assertEquals("Northwind", ((TextView) screen.view(R.id.BrandViewTitleView)).getText().toString());
		assertTrue(screen.view(R.id.BrandViewTitleView).isShown());

		// Colours 3 and 4, ordered by final price ascending: the expected ids below are in that
		// price order.
		tapTile(screen, "1", "mwmcm://pages/21?filter[colors]=3|4&order[]=finalpricewvat+ASC");
		// Waits for nine products with the loading overlay gone.
		screen.waitForGrid(9);
		assertEquals(Arrays.asList(120, 107, 119, 104, 103, 115, 112, 111, 123), screen.gridIds());
	}

	@Test
	public void pushPayloadTakesTheShortcutRoute() throws Exception {
		ShopScreen screen = ShopScreen.open();
		String payload = "mwmcm://pages/15?show=all";

		// The push arrives as the wsmcm extra, and the shop hands it to the intent service that
		// routeStartedService runs.
		screen.controller.newIntent(new Intent(screen.shop, ShopActivity.class).putExtra("wsmcm", payload));
		screen.routeStartedService(payload);
		// Woman > Sale: the 14 discounted women's products
		screen.waitForGrid(14);
		// Every product of the page must carry a discount in dis1.
		for (ItemElement item : screen.grid())
			assertTrue(item.productName, item.dis1 > 0);
	}

	@Test
	public void shortcutWithoutQueryOpensNothingAndWebPageKeepsItsQuery() throws Exception {
		ShopScreen screen = ShopScreen.open();
		MadBar bar = (MadBar) screen.shop.getSupportFragmentManager().findFragmentById(R.id.TopBarContainer);
		// A products URL without an id query must start no screen.
		bar.handleMadUrl("mwmcm://products");
		assertNull(shadowOf(screen.shop).getNextStartedActivity());

		// The inner ?country=GB must survive into page_url.
		String payload = "mwmcm://view/generic?url=pages/shipping?country=GB";
		screen.controller.newIntent(new Intent(screen.shop, ShopActivity.class).putExtra("wsmcm", payload));
		screen.routeStartedService(payload);
		Intent web = shadowOf(screen.shop).getNextStartedActivity();
		assertEquals(WebBasedActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + ShopServer.port() + "/en/pages/shipping?country=GB", web.getStringExtra("page_url"));
	}

	@Test
	public void menuOpensAndClosesByButtonAndByDrag() throws Exception {
		ShopScreen screen = ShopScreen.open();
		// Opening the menu scrolls this view to -menuWidth, revealing the menu on its left.
		CustomAboveView mover = screen.view(R.id.ItemDetailScrollContent);
		View arrow = screen.view(R.id.MadBarMenuArrow);
		int menuWidth = (int) screen.shop.getResources().getDimension(R.dimen.leftSlidingMenuWidth);

		screen.view(R.id.MadBarMenuButton).performClick();
		// Smooth scrolling advances only while frames are drawn, so a plain settle would leave
		// scrollX unchanged.
		screen.drawFrames();
		assertEquals(-menuWidth, mover.getScrollX());
		assertEquals(180f, arrow.getRotation(), 0.01);
		screen.view(R.id.MadBarMenuButton).performClick();
		screen.drawFrames();
		assertEquals(0, mover.getScrollX());
		assertEquals(0f, arrow.getRotation(), 0.01);

		// a drag to the right opens it and tells the shop, which turns the arrow; a drag left closes
		drag(mover, 20, 20 + menuWidth);
		screen.drawFrames();
		assertEquals(-menuWidth, mover.getScrollX());
		assertEquals(180f, arrow.getRotation(), 0.01);
		// Moves left by one menu width, from menuWidth + 40 to 40.
		drag(mover, menuWidth + 40, 40);
		screen.drawFrames();
		assertEquals(0, mover.getScrollX());
		assertEquals(0f, arrow.getRotation(), 0.01);
	}

	@Test
	public void menuTreeNodesExpandAndCollapse() throws Exception {
		ShopScreen screen = ShopScreen.open();
		List<String> top = screen.menuRows();

		screen.tapMenuRow("Woman");
		assertEquals(Arrays.asList("Woman", "New in", "Sale", "Tops", "Dresses", "Shoes", "Man"), screen.menuRows().subList(0, 7));
		// opening a sibling closes the open one
		screen.tapMenuRow("Man");
		assertEquals(Arrays.asList("Woman", "Man", "New in", "Sale", "Shirts", "Trousers", "Home & Design"), screen.menuRows().subList(0, 7));
		screen.tapMenuRow("Brands");
		// Northwind expands into its own Woman and Man rows directly below it.
		screen.tapMenuRow("Northwind");
		List<String> rows = screen.menuRows();
		int northwind = rows.indexOf("Northwind");
		assertTrue(rows.indexOf("Brands") < northwind);
		assertEquals(Arrays.asList("Northwind", "Woman", "Man"), rows.subList(northwind, northwind + 3));
		// closing a node closes its open descendants too
		screen.tapMenuRow("Brands");
		assertEquals(top, screen.menuRows());
	}

	@Test
	public void backKeyClosesOverlayThenBrandPageThenGrid() throws Exception {
		ShopScreen screen = ShopScreen.open();
		ShopActivity shop = screen.shop;
		// Taps Woman then Tops and waits for their 20 products.
		screen.openPage(20, "Woman", "Tops");
		// Brand 1 with gender 0, the same brand the tile URL brand?id=1&gender=0 opens.
		shop.showBrandElement(1, 0);
		ShopServer.waitFor("the brand page", () -> shop.findViewById(R.id.BrandViewTitleView) != null);
		screen.view(R.id.MadBarSearchButton).performClick();
		ShopScreen.settle();
		screen.view(R.id.SearchbarSortButton).performClick();
		ShopScreen.settle();
		assertNotNull(screen.view(R.id.SortByViewListView));
		View shortcuts = (View) screen.view(R.id.ShopContainer).findViewWithTag("1").getParent();
		// Climbs from tile 1 to the ScrollView holding the shortcuts; its x shows whether the home
		// panel slid aside for the grid.
		while (!(shortcuts instanceof ScrollView))
			shortcuts = (View) shortcuts.getParent();

		// Each back press undoes one layer in turn: the sort list, the brand page, then the grid.
		shop.onBackPressed();
		ShopScreen.settle();
		assertNull(screen.view(R.id.SortByViewListView));
		assertNotNull(screen.view(R.id.BrandViewTitleView));
		shop.onBackPressed();
		ShopScreen.settle();
		assertNull(screen.view(R.id.BrandViewTitleView));
		assertEquals(20, screen.grid().size());
		// While the grid shows, the shortcut panel sits slid to the right.
		assertTrue(shortcuts.getX() > 0);
		shop.onBackPressed();
		ShopScreen.settle();
		assertEquals(0f, shortcuts.getX(), 0.01);
		assertEquals(0, screen.grid().size());
		assertFalse(shop.isFinishing());
		// Only with nothing left to close does back finish the shop.
		shop.onBackPressed();
		assertTrue(shop.isFinishing());
	}

	@Test
	public void helpRowOpensTheHelpPage() throws Exception {
		ShopScreen screen = ShopScreen.open();
		screen.tapMenuRow("Help");
		Intent help = shadowOf(screen.shop).getNextStartedActivity();
		assertEquals(WebBasedActivity.class.getName(), help.getComponent().getClassName());
		String url = "http://127.0.0.1:" + ShopServer.port() + "/en/help";
		assertEquals(url, help.getStringExtra("page_url"));

		// Builds the help screen from the very intent the menu row started.
		WebBasedActivity web = Robolectric.buildActivity(WebBasedActivity.class, help).setup().get();
		WebView page = (WebView) web.findViewById(R.id.webBasedWebView);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// Fetches the page straight from the stub server to check it serves the help page.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<title>Help</title>"));
		}
		String cookies = CookieManager.getInstance().getCookie(url);
		// The cookie string is the failure message, so a wrong or missing cookie is shown.
		assertTrue(cookies, cookies != null && cookies.contains("x-madcommerce-device=android"));
	}

	@Test
	public void networkErrorViewShowsWhenTheServerIsUnreachable() throws Exception {
		ShopScreen screen = ShopScreen.open();
		int port;
		// Binding port 0 picks a free port; the socket is closed when the try ends, so nothing
		// listens there and connections are refused.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		// commit writes synchronously, so the next request already uses the dead address.
		screen.shop.getSharedPreferences("madcommercemobile", 0).edit().putString("base_url", "http://127.0.0.1:" + port + "/").commit();
		View networkError = screen.view(R.id.NetworkErrorViewLayout);
		assertEquals(View.INVISIBLE, networkError.getVisibility());

		screen.tapMenuRow("Woman");
		screen.tapMenuRow("Tops");
		// The generic error view must stay hidden; only the network one shows.
		ShopServer.waitFor("the network error view", () -> networkError.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, screen.view(R.id.ErrorViewLayout).getVisibility());
	}

	@Test
	public void registeredDeviceTokenReachesTheServer() throws Exception {
		// Needs only the server, not a shop screen; the nanoTime suffix keeps a token from an
		// earlier run from matching.
		ShopServer.start();
		String token = "t1-device-" + System.nanoTime();
		((McmApplication) RuntimeEnvironment.getApplication()).registerDeviceToken(token);
		// a garbage collection while the token reply is on its way to the main thread
		Thread.sleep(500);
		System.gc();
		URL devices = new URL("http://127.0.0.1:" + ShopServer.port() + "/_devices");
		ShopServer.waitFor("the device on the server", () -> {
			try (InputStream in = devices.openStream()) {
				// The token is matched with its quotes, so a longer token containing it does not
				// count.
				return new String(in.readAllBytes(), "UTF-8").contains("\"" + token + "\"");
			}
		});
	}

	/**
	 * Sends DOWN at fromX, ten MOVE events 10 ms apart at even steps, then UP at 110 ms, all at
	 * mid-height; for 20 to 20 + w, step 5 is at 20 + w/2.
	 */
	private static void drag(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int step = 1; step <= 10; step++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, y, 0));
		ShopScreen.settle();
	}

	private static void tapTile(ShopScreen screen, String tag, String mwmcm) {
		ImageButton tile = (ImageButton) screen.view(R.id.ShopContainer).findViewWithTag(tag);
		assertNotNull(tile);
		tile.performClick();
		// Fails unless the tap started the intent service with exactly this URL, then routes it
		// back into the shop.
		screen.routeStartedService(mwmcm);
		ShopScreen.settle();
	}
}
