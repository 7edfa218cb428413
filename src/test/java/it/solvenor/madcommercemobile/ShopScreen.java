package it.solvenor.madcommercemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.nineoldandroids.animation.ValueAnimator;

import it.solvenor.madcommercemobile.shopmodule.ItemElement;
import it.solvenor.madcommercemobile.shopmodule.MenuNode;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.shopmodule.ShopGridView;
import it.solvenor.madcommercemobile.wise.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The shop screen of a test: the launcher started against the shop server and synced, with the
 * taps and waits the shop tests share.
 */
final class ShopScreen {

	final ActivityController<ShopActivity> controller;
	final ShopActivity shop;

	private ShopScreen(ActivityController<ShopActivity> controller) {
		this.controller = controller;
		this.shop = controller.get();
	}

	/** Starts the launcher on a fresh app and waits for the catalogue sync and the home tiles. */
	static ShopScreen open() throws Exception {
		ShopScreen screen = start();
		screen.waitForSync();
		return screen;
	}

	/** Starts the launcher on a fresh app; its catalogue sync is under way. */
	static ShopScreen start() throws Exception {
		ShopServer.start();
		// The sync manager is static: one left synced by an earlier test would skip the sync of
		// this test's empty database. So are the slide animator's lists: a slide left running
		// when an earlier test's looper was reset would keep every new slide from being stepped.
		ShopActivity.syncManager = null;
		ValueAnimator.clearAllAnimations();
		return new ShopScreen(Robolectric.buildActivity(ShopActivity.class).setup());
	}

	/** Leaves no synced sync manager and no running slide behind for the next test. */
	static void close() {
		ShopActivity.syncManager = null;
		ValueAnimator.clearAllAnimations();
	}

	void waitForSync() throws Exception {
		ShopServer.waitFor("the catalogue sync", () -> ShopActivity.syncManager.synced && !ShopActivity.syncManager.syncing);
		settle();
	}

	/** Lets the slides (500 ms) of the app end. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Runs the clock for 600 ms and draws a frame every 20 ms, as the display would: views that
	 * scroll smoothly move only while they are drawn.
	 */
	void drawFrames() {
		View screen = shop.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			screen.draw(canvas);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(int id) {
		return (T) shop.findViewById(id);
	}

	ListView menu() {
		return view(R.id.menuTableListView);
	}

	/** Titles of the menu rows, top to bottom. */
	List<String> menuRows() {
		List<String> rows = new ArrayList<String>();
		ListView menu = menu();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Object row = menu.getAdapter().getItem(i);
			rows.add(row instanceof MenuNode ? ((MenuNode) row).nodeElement.pTitle : row.toString());
		}
		return rows;
	}

	/** Taps the first menu row with this title below the row at index from. */
	void tapMenuRow(String title, int from) {
		int pos = menuRows().subList(from, menuRows().size()).indexOf(title) + from;
		ListView menu = menu();
		menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
		settle();
	}

	void tapMenuRow(String title) {
		tapMenuRow(title, 0);
	}

	List<ItemElement> grid() {
		List<ItemElement> items = ((ShopGridView) view(R.id.gridViewContainer)).getSourceArray();
		return items == null ? new ArrayList<ItemElement>() : items;
	}

	List<Integer> gridIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (ItemElement item : grid())
			ids.add(item.productId);
		return ids;
	}

	/** Waits until the grid holds count products and no load is pending. */
	void waitForGrid(final int count) throws Exception {
		ShopServer.waitFor("a grid of " + count, () -> grid().size() == count && !busy());
		settle();
	}

	boolean busy() {
		View loading = shop.findViewById(R.id.LoadingImageView);
		return loading != null && loading.isShown();
	}

	/** Opens a page from the menu: the path of rows, e.g. "Woman", "Tops". */
	void openPage(int count, String... rows) throws Exception {
		for (String row : rows)
			tapMenuRow(row);
		waitForGrid(count);
	}

	/**
	 * The chain a shortcut URL takes once it is handed to the intent service: the service started
	 * is run, its broadcast reaches McmApplication and the bar, and the ShopActivity intent the bar
	 * starts is delivered to the running shop.
	 */
	void routeStartedService(String mwmcm) {
		Intent service = shadowOf(shop.getApplication()).getNextStartedService();
		assertNotNull("no service started for " + mwmcm, service);
		assertEquals(mwmcm, service.getStringExtra("wsmcm"));
		route(controller, service);
	}

	/** Runs the started intent service and delivers the ShopActivity intent the bar starts. */
	static void route(ActivityController<ShopActivity> controller, Intent service) {
		ShopActivity shop = controller.get();
		assertEquals(MwmcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(MwmcmIntentService.class, service).create().get().onHandleIntent(service);
		shadowOf(Looper.getMainLooper()).idle();

		// Each application created by an earlier test in this JVM left its receiver on the
		// process-wide LocalBroadcastManager, and each forwards to the one active bar: the bar may
		// so start the same intent more than once. It is delivered once.
		Intent routed = shadowOf(shop).getNextStartedActivity();
		assertNotNull("the bar started nothing for " + service.getStringExtra("wsmcm"), routed);
		for (Intent more = routed; more != null; more = shadowOf(shop).getNextStartedActivity()) {
			assertEquals(ShopActivity.class.getName(), more.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, more.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		controller.newIntent(routed);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
