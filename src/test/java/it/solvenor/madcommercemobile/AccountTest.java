/*
 * Robolectric tests that drive the account screens against the local shop server from ShopServer.
 * Most tests go through openLogin: it starts a fresh session, launches the shop, waits for the
 * catalogue sync, and opens the login form from the Join button. Tests that only need a logged-in
 * user call logInAs, which posts the credentials on the app's shared HTTP client so the session
 * cookie lands where the app reads it. openLogin stores the shop controller in the shop field, and
 * openDashboard and the logout checks reuse it, so openLogin must run first. Server replies arrive
 * asynchronously, so assertAlert and ShopServer.waitFor poll instead of asserting at once.
 */
package it.solvenor.madcommercemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import it.solvenor.madcommercemobile.shopmodule.DashboardActivity;
import it.solvenor.madcommercemobile.shopmodule.LoginActivity;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.shopmodule.WebBasedActivity;
import it.solvenor.madcommercemobile.wise.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Login, password recovery, registration, the dashboard's pages, logout, and what needs no server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/**
	 * Set by openLogin and used later by openDashboard and the logout checks. JUnit builds a new
	 * test instance for each method, so the field only holds the shop of the running test.
	 */
	private ActivityController<ShopActivity> shop;

	@Test
	public void loginRefusesAWrongPasswordThenLogsInAndRemembersThePassword() throws Exception {
		LoginActivity login = openLogin();
		View loginBtn = login.findViewById(R.id.LoginActivityLoginButton);
		// Wrong password first: the alert, the still-enabled button and account_id left at its
		// default 0 show that a refused login saves nothing and leaves the form usable.
		type(login, "demo@shop.test", "wrong");
		loginBtn.performClick();
		assertAlert(login.getString(R.string.login_data_error));
		assertTrue(loginBtn.isEnabled());
		assertEquals(0, prefs().getInt("account_id", 0));

		type(login, "demo@shop.test", "demo1234");
		loginBtn.performClick();
		// A successful login finishes the form, so the test polls isFinishing rather than checking
		// right after the click.
		ShopServer.waitFor("the login", () -> login.isFinishing());
		// The server's id for this user, 42, must now be stored together with the user name.
		assertEquals(42, prefs().getInt("account_id", 0));
		assertEquals("demo@shop.test", prefs().getString("account_name", null));
		// The default "" makes the length check fail when nothing was saved, and the inequality
		// shows the password is not kept as typed.
		String stored = prefs().getString("account_pwd", "");
		assertTrue(stored.length() > 0);
		assertNotEquals("demo1234", stored);

		// Remember-me: the next form comes filled in, the password decrypted from the preferences.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("pop_after", true)).setup().get();
		// The new form is built with pop_after like the first, and it must read both fields back
		// from the preferences without any typing.
		assertEquals("demo@shop.test", field(next, R.id.LoginActivityUserField));
		assertEquals("demo1234", field(next, R.id.LoginActivityPasswordField));
	}

	@Test
	public void passwordForgottenSendsTheMailOnlyForAKnownUser() throws Exception {
		LoginActivity login = openLogin();
		// The forgotten-password button needs only the user field, so the password is left empty.
		type(login, "anna@shop.test", "");
		login.findViewById(R.id.LoginActivityForgotBtn).performClick();
		AlertDialog sent = assertAlert(login.getString(R.string.done));
		// The success dialog is closed before the second attempt; assertAlert then waits for a
		// dialog shown after the next click.
		sent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		type(login, "nobody@shop.test", "");
		login.findViewById(R.id.LoginActivityForgotBtn).performClick();
		// An unknown address gets the same data-error message as a wrong login, and no success
		// dialog.
		assertAlert(login.getString(R.string.login_data_error));
	}

	@Test
	public void registerPageThenDashboardPagesWithTheSessionCookie() throws Exception {
		LoginActivity login = openLogin();
		// The register button starts an activity instead of posting anything, so the next started
		// intent is read from the login's shadow.
		login.findViewById(R.id.LoginActivityRegisterButton).performClick();
		Intent register = shadowOf(login).getNextStartedActivity();
		// Localized addresses are built on the local server's port under /en/, so later assertions
		// strip this prefix to compare only the page paths.
		String base = "http://127.0.0.1:" + ShopServer.port() + "/en/";
		// The r= parameter tells the site where to send the user after registering, and the web
		// client watches for that address.
		assertEquals(base + "accounts/register?r=http://please.it/close/after/login", register.getStringExtra(WebBasedActivity.PAGE_URL));
		WebBasedActivity registerPage = Robolectric.buildActivity(WebBasedActivity.class, register).setup().get();
		WebView web = (WebView) registerPage.findViewById(R.id.webBasedWebView);
		assertEquals(register.getStringExtra(WebBasedActivity.PAGE_URL), shadowOf(web).getLastLoadedUrl());
		// The site sends the registered user to the r= address: the app closes the page and goes back to the shop.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://please.it/close/after/login"));
		// Overriding that address opens the shop screen instead of loading it.
		assertEquals(ShopActivity.class.getName(), shadowOf(registerPage).getNextStartedActivity().getComponent().getClassName());

		// The form itself is covered by the first test, so the session is logged in directly
		// before the dashboard is opened.
		logInAs("marco@shop.test", "marco1234");
		DashboardActivity dashboard = openDashboard();
		ListView entries = (ListView) dashboard.findViewById(R.id.DashboardListView);
		List<String> pages = new ArrayList<String>();
		Intent orders = null;
		// Each of the first five dashboard rows starts a WebBasedActivity. Only the path after
		// base is kept, and row 2, the orders page, is saved so it can be opened below.
		for (int row = 0; row < 5; row++) {
			entries.performItemClick(null, row, row);
			Intent page = shadowOf(dashboard).getNextStartedActivity();
			assertEquals(WebBasedActivity.class.getName(), page.getComponent().getClassName());
			pages.add(page.getStringExtra(WebBasedActivity.PAGE_URL).substring(base.length()));
			if (row == 2)
				orders = page;
		}
		assertEquals(Arrays.asList("accounts/social", "addresses/add", "documents/index/orders", "accounts/dashboard", "mails/form/"), pages);

		// Opening the orders page must load exactly the address the row passed in.
		WebBasedActivity ordersPage = Robolectric.buildActivity(WebBasedActivity.class, orders).setup().get();
		assertEquals(base + "documents/index/orders", shadowOf((WebView) ordersPage.findViewById(R.id.webBasedWebView)).getLastLoadedUrl());
		// The session id is read from the Apache client's cookie store, which is where the login
		// reply set it.
		String session = null;
		for (Cookie cookie : ((DefaultHttpClient) MadCommerceMobileAPIClient.sharedClient().getHttpClient()).getCookieStore().getCookies())
			if (cookie.getName().equals("MCMSESSID"))
				session = cookie.getValue();
		// The web view's CookieManager must hold the same session for the page's address, so the
		// site sees the app's logged-in session. The cookie string is the failure message.
		String webCookies = CookieManager.getInstance().getCookie(base + "documents/index/orders");
		assertTrue(webCookies, webCookies != null && webCookies.contains("MCMSESSID=" + session));
	}

	/**
	 * The sign-in dialog's page, holding its token, is handed to the page's bridge on the page's
	 * own thread; its window.close() sends the web view back to the page it came from.
	 */
	@Test
	public void signInPageReachesTheBridgeUnloggedAndReloadsOnTheMainThread() throws Exception {
		// No shop and no login here: the page is built directly from its address, so the bridge
		// runs for a user who is not logged in.
		ShopServer.start();
		String social = MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("accounts/social");
		WebBasedActivity page = Robolectric.buildActivity(WebBasedActivity.class, new Intent().putExtra(WebBasedActivity.PAGE_URL, social)).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webBasedWebView);
		// Reporting a finished sign-in dialog page makes the client load a javascript: address,
		// the script that sends the page's HTML to the bridge.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.facebook.com/dialog/oauth?client_id=7");
		String script = shadowOf(web).getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:"));

		// The bridge is fetched by its registered name and called by reflection. setAccessible
		// lets the call work even when the bridge's class is not public.
		Object bridge = shadowOf(web).getJavascriptInterface("JS_INTERFACE");
		Method processHTML = bridge.getClass().getMethod("processHTML", String.class);
		processHTML.setAccessible(true);
		// A separate thread stands in for the page's own thread, which is where a web view calls a
		// bridge.
		Thread pageThread = new Thread(() -> {
			try {
				processHTML.invoke(bridge, "<head></head><body>access_token=T0K3N<script>window.close()</script></body>");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		pageThread.start();
		pageThread.join();
		// After the thread ends the last address is still the script, so the reload caused by
		// window.close() was posted rather than run on the page's thread.
		assertEquals(script, shadowOf(web).getLastLoadedUrl());
		// Running the main looper performs the posted reload, which goes back to the page the web
		// view came from.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(social, shadowOf(web).getLastLoadedUrl());
		// No log line may contain the token found in the page's HTML.
		for (ShadowLog.LogItem line : ShadowLog.getLogs())
			assertFalse(line.msg, String.valueOf(line.msg).contains("T0K3N"));
	}

	@Test
	public void logoutFromTheDashboard() throws Exception {
		// Only the fresh session and the shop matter here; the form returned is not used.
		openLogin();
		logInAs("marco@shop.test", "marco1234");
		// Remembered credentials are seeded so the checks below can show that logout removes them.
		// Any password value will do.
		prefs().edit().putString("account_name", "marco@shop.test").putString("account_pwd", "x").commit();
		DashboardActivity dashboard = openDashboard();
		dashboard.findViewById(R.id.logout_button).performClick();
		// Logout finishes the dashboard at once and clears both remembered keys from the
		// preferences.
		assertTrue(dashboard.isFinishing());
		assertFalse(prefs().contains("account_name"));
		assertFalse(prefs().contains("account_pwd"));

		// This is the confirmation text exactly as the app shows it.
		AlertDialog done = assertAlert("Il Logout è stato eseguito con successo!");
		// A fresh synchronous login check returns false, which shows the session also ended on the
		// server, not just in the app.
		assertFalse("logged out on the server", MadCommerceMobileAPIClient.synchronousLogin());
		// Closing the dialog and running the main looper lets the shop refresh its bar: Join is
		// shown again and the avatar is hidden.
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, shop.get().findViewById(R.id.MadBarJoinButton).getVisibility());
		assertEquals(View.INVISIBLE, shop.get().findViewById(R.id.MadBarLoggedView).getVisibility());
	}

	/** With no server: the database the application opened at launch holds every table the sync writes. */
	@Test
	public void databaseOpenedAtLaunchHoldsTheSyncTables() {
		// Under Robolectric the application object is the app's McmApplication, so this is the
		// database opened at launch, with no server involved.
		McmApplication app = (McmApplication) RuntimeEnvironment.getApplication();
		TreeSet<String> tables = new TreeSet<String>();
		// sqlite_master lists every table. The TreeSet keeps the names sorted for the failure
		// message.
		try (Cursor cursor = app.getSharedDb().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
			while (cursor.moveToNext())
				tables.add(cursor.getString(0));
		}
		// containsAll lets the database hold other tables as well.
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("shortcuts", "languages", "medias", "brandtexts",
				"brands", "pagetexts", "pages", "supercolortexts", "supercolors", "supersizetexts", "supersizes",
				"countries", "currencies")));
	}

	/** The shop launched with no one logged in, then the login form from its Join button. */
	private LoginActivity openLogin() throws Exception {
		// A new server session means no one is logged in when the shop starts.
		ShopServer.start();
		ShopServer.newSession();
		// syncManager is static. Clearing it makes the wait below check the manager of this
		// launch, not one left over from an earlier test.
		ShopActivity.syncManager = null;
		shop = Robolectric.buildActivity(ShopActivity.class).setup();
		ShopServer.waitFor("the catalogue sync", () -> Boolean.TRUE.equals(ShopActivity.syncManager.synced));
		View join = shop.get().findViewById(R.id.MadBarJoinButton);
		// A visible Join button is the logged-out state. Its intent must carry POP_AFTER, and the
		// form is built from that same intent.
		assertEquals(View.VISIBLE, join.getVisibility());
		join.performClick();
		Intent intent = shadowOf(shop.get()).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra(LoginActivity.POP_AFTER, false));
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** Logs the app's session in on the server, as a login form does (the form is tested above). */
	private static void logInAs(String user, String password) throws Exception {
		MadCommerceMobileAPIClient client = MadCommerceMobileAPIClient.sharedClient();
		// The shared client posts the form fields straight to the login API, so the session cookie
		// ends up in the cookie store the app uses.
		HttpPost login = new HttpPost(client.getAbsoluteUrl("api/accounts/login"));
		login.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("username", user),
				new BasicNameValuePair("password", password))));
		// The reply is read fully, which releases the client's connection; its content is not
		// checked.
		EntityUtils.toString(client.getHttpClient().execute(login).getEntity());
	}

	/** Back on the shop, which now shows the avatar, then the dashboard from it. */
	private DashboardActivity openDashboard() {
		// Pausing and resuming makes the shop refresh its bar for the new login, and a visible
		// avatar confirms it.
		shop.pause().resume();
		View avatar = shop.get().findViewById(R.id.MadBarLoggedView);
		assertEquals(View.VISIBLE, avatar.getVisibility());
		avatar.performClick();
		Intent intent = shadowOf(shop.get()).getNextStartedActivity();
		return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
	}

	private static AlertDialog assertAlert(String message) throws Exception {
		// Clears the last recorded dialog so waitFor only succeeds on one shown after this call.
		ShadowAlertDialog.reset();
		ShopServer.waitFor("the alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The shown message must equal the expected text exactly.
		assertEquals(message, shadowOf(alert).getMessage().toString());
		return alert;
	}

	/**
	 * Sets both fields every time; an empty password is how the forgotten-password flow is typed.
	 */
	private static void type(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.LoginActivityUserField)).setText(user);
		((EditText) login.findViewById(R.id.LoginActivityPasswordField)).setText(password);
	}

	private static String field(LoginActivity login, int id) {
		return ((EditText) login.findViewById(id)).getText().toString();
	}

	/**
	 * This is the preferences file the login writes account_id, account_name and account_pwd to.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
	}
}
