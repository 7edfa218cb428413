package it.solvenor.madcommercemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.solvenor.madcommercemobile.shopmodule.LoginActivity;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Steps shared by the tests of the joined screens: a cold start of the shop, shortcut taps and
 * pushes relayed the way the app relays them, the screen just started opened, a login through
 * the login screen, and the rows of a list as its adapter draws them.
 */
final class ShopSteps {

	private ShopSteps() {
	}

	/**
	 * A cold start: no session cookie, and the synchro of an earlier test is dropped, so the
	 * catalogue is synced anew into this test's database.
	 */
	static ActivityController<ShopActivity> startShop() throws Exception {
		ShopServer.start();
		ShopServer.newSession();
		ShopActivity.syncManager = null;
		ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
		ShopServer.waitFor("the catalogue sync", () -> Boolean.TRUE.equals(ShopActivity.syncManager.synced));
		shop.get().onWindowFocusChanged(true);
		return shop;
	}

	/** Taps the home tile of the shortcut at that position and follows it into the shop. */
	static void tapTile(ActivityController<ShopActivity> shop, int position) throws Exception {
		View tile = shop.get().getWindow().getDecorView().findViewWithTag("" + position);
		assertNotNull("tile " + position, tile);
		tile.performClick();
		relay(shop);
	}

	/** A push message that brings a shortcut URL to the running shop. */
	static void push(ActivityController<ShopActivity> shop, String mwmcm) throws Exception {
		shop.newIntent(new Intent(shop.get(), ShopActivity.class).putExtra("wsmcm", mwmcm));
		relay(shop);
	}

	/**
	 * The shortcut goes through MwmcmIntentService, its local broadcast, MadBar.handleMadUrl and
	 * back into ShopActivity.onNewIntent.
	 */
	private static void relay(ActivityController<ShopActivity> shop) throws Exception {
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("the shortcut service was started", service);
		ShopScreen.route(shop, service);
		ShopServer.waitFor("the route", () -> true);
	}

	/** The intent of the screen that from has just started, checked to be the expected one. */
	static Intent started(Activity from, Class<? extends Activity> screen) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertNotNull(screen.getSimpleName() + " was started", started);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Opens the screen that from has just started. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
	}

	/** Logs in on the login screen that from has just opened, and waits until it closes. */
	static void logIn(Activity from, String user, String password) throws Exception {
		LoginActivity login = next(from, LoginActivity.class);
		((EditText) login.findViewById(R.id.LoginActivityUserField)).setText(user);
		((EditText) login.findViewById(R.id.LoginActivityPasswordField)).setText(password);
		login.findViewById(R.id.LoginActivityLoginButton).performClick();
		ShopServer.waitFor("the login", login::isFinishing);
	}

	/** A login from the shop's join button. */
	static void logInFromShop(ActivityController<ShopActivity> shop, String user, String password) throws Exception {
		shop.get().findViewById(R.id.MadBarJoinButton).performClick();
		logIn(shop.get(), user, password);
	}

	/** Waits until the list shows rows, then gives the text of one view of each row. */
	static List<String> rows(ListView list, int id) throws Exception {
		ShopServer.waitFor("the rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(text(list.getAdapter().getView(i, null, list), id));
		return texts;
	}

	/** Taps a row of the list as it is laid out on the screen. */
	static View tapRow(ListView list, int position) throws Exception {
		ShopServer.waitFor("the row on screen", () -> list.getChildCount() > position);
		View row = list.getChildAt(position);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		return row;
	}

	/**
	 * Opens the screen while the server holds its replies back, stops it before they come, then
	 * brings it back: what it asked for before the stop is asked for again.
	 */
	static <T extends Activity> T backAfterAStopWhileLoading(ActivityController<T> screen) throws Exception {
		ShopServer.freeze(true);
		try {
			screen.setup().pause().stop();
		} finally {
			ShopServer.freeze(false);
		}
		return screen.restart().resume().get();
	}

	/** Waits until the screen shows the error toast, with its busy overlay gone. */
	static void waitForError(Activity screen) throws Exception {
		ShopServer.waitFor("the error", () -> screen.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull("the busy overlay", screen.findViewById(R.id.LoadingImageView));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
