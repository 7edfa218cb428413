/*
 * Robolectric tests of the cart screen against the local shop server. openCartWith launches the
 * shop, waits for the catalogue sync, and starts a new anonymous session. It then fills the
 * session's cart by posting SKUs on the app's shared HTTP client and opens the cart from the
 * shop's cart button, with the shop stopped underneath. Quantity changes, deletions and coupons go
 * through the server, so each test polls with ShopServer.waitFor until the lists reflect the
 * reply. settle runs a second of pending main-thread work so views shown by a tap are laid out
 * before they are read. Totals are in pounds at the 0.86 rate, VAT included.
 */
package it.solvenor.madcommercemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.solvenor.madcommercemobile.shopmodule.CartActivity;
import it.solvenor.madcommercemobile.shopmodule.ItemElement;
import it.solvenor.madcommercemobile.shopmodule.LoginActivity;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.shopmodule.WebBasedActivity;
import it.solvenor.madcommercemobile.wise.R;

import java.time.Duration;
import java.util.Arrays;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cart screen: rows, quantities, deletion, promo codes, and checkout through the login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartTest {

	private ActivityController<ShopActivity> shop;

	@Test
	public void cartShowsItsRowsChangesAQuantityAndRemovesARow() throws Exception {
		CartActivity cart = openCartWith(1012, 1022); // Linen Tee S 23.40, Cotton Tee S 23.52 (GB, VAT in)
		ListView rows = (ListView) cart.findViewById(R.id.cartList);
		assertEquals("Linen Tee", label(rows.getChildAt(0), R.id.CartCellProductLabel));
		assertEquals("S", label(rows.getChildAt(0), R.id.CartCellSizeLabel));
		assertEquals("40.35 £", total(cart)); // 46.92 x 0.86

		// The edit button reveals each row's stepper; settle lets it appear before the visibility
		// check.
		cart.findViewById(R.id.editBtn).performClick();
		settle();
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.CartCellStepperContainer).getVisibility());
		// The plus tap goes to the server, so the test waits for the row's item to report quantity
		// 2 rather than reading the total at once.
		rows.getChildAt(0).findViewById(R.id.CartCellPlusButton).performClick();
		ShopServer.waitFor("quantity 2", () -> ((ItemElement) rows.getItemAtPosition(0)).productQty == 2);
		assertEquals("60.48 £", total(cart)); // (46.80 + 23.52) x 0.86

		settle();
		// Row 1 is the other product. Its delete must shrink the adapter to one row, leave the
		// first product, and remove it from the server's cart too.
		rows.getChildAt(1).findViewById(R.id.CartCellDeleteButton).performClick();
		ShopServer.waitFor("the row removed", () -> rows.getAdapter().getCount() == 1);
		assertEquals("Linen Tee", ((ItemElement) rows.getItemAtPosition(0)).productName);
		assertEquals(1, ItemDetailTest.serverCart().getJSONArray("products").length());
	}

	@Test
	public void couponAppliedAndABadOneRefused() throws Exception {
		// The same SKU added twice becomes one row with quantity 2, so openCartWith waits for one
		// row here.
		CartActivity cart = openCartWith(1012, 1012); // 2 x Linen Tee S = 46.80
		ListView codes = (ListView) cart.findViewById(R.id.promoList);
		((EditText) cart.findViewById(R.id.couponField)).setText("WELCOME10");
		cart.findViewById(R.id.couponBtn).performClick();
		// An accepted code is shown in the promo list, and the total drops to match.
		ShopServer.waitFor("the code in the cart", () -> codes.getAdapter().getCount() == 1);
		assertEquals("WELCOME10", codes.getAdapter().getItem(0));
		assertEquals("36.22 £", total(cart)); // 46.80 - 10%, x 0.86

		((EditText) cart.findViewById(R.id.couponField)).setText("NOSUCHCODE");
		cart.findViewById(R.id.couponBtn).performClick();
		// The bad code is refused with an alert, not an error in the list.
		ShopServer.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Il coupon inserito non è valido!", shadowOf(refusal).getMessage().toString());
		// ShopSynchro builds it on its rootActivity, the shop screen under the cart, not on the cart.
		assertSame(shop.get(), ((ContextWrapper) refusal.getContext()).getBaseContext());
		// The refused code is not added, so the list still holds only the first one.
		assertEquals(1, codes.getAdapter().getCount());
	}

	@Test
	public void checkoutGoesThroughTheLoginToTheCheckoutPage() throws Exception {
		CartActivity cart = openCartWith(1013);
		cart.findViewById(R.id.checkoutBtn).performClick();
		Intent loginIntent = shadowOf(cart).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		// FINALIZE_AFTER tells the login to continue to the checkout instead of just closing.
		assertTrue(loginIntent.getBooleanExtra(LoginActivity.FINALIZE_AFTER, false));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.LoginActivityUserField)).setText("lena@shop.test");
		((EditText) login.findViewById(R.id.LoginActivityPasswordField)).setText("lena1234");
		login.findViewById(R.id.LoginActivityLoginButton).performClick();
		// The lambda cannot assign a local variable, so a one-slot array carries the started
		// intent out of the wait.
		Intent[] page = new Intent[1];
		ShopServer.waitFor("the checkout page", () -> (page[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(WebBasedActivity.class.getName(), page[0].getComponent().getClassName());
		String checkoutUrl = "http://127.0.0.1:" + ShopServer.port() + "/en/carts/checkout";
		assertEquals(checkoutUrl, page[0].getStringExtra(WebBasedActivity.PAGE_URL));

		WebBasedActivity web = Robolectric.buildActivity(WebBasedActivity.class, page[0]).setup().get();
		assertEquals(checkoutUrl, shadowOf((WebView) web.findViewById(R.id.webBasedWebView)).getLastLoadedUrl());
		// The checkout page is opened with the session logged in.
		assertTrue("logged in", MadCommerceMobileAPIClient.synchronousLogin());
	}

	/**
	 * A new anonymous session whose cart holds the given SKUs, then the cart opened from the shop's
	 * cart button, as the shop screen goes under it.
	 */
	private CartActivity openCartWith(int... skus) throws Exception {
		// The shop is built fresh and its sync awaited before the new session, so the cart starts
		// empty and only gets the SKUs added below.
		ShopServer.start();
		ShopActivity.syncManager = null;
		shop = Robolectric.buildActivity(ShopActivity.class).setup();
		ShopServer.waitFor("the catalogue sync", () -> Boolean.TRUE.equals(ShopActivity.syncManager.synced));
		ShopServer.newSession();
		MadCommerceMobileAPIClient client = MadCommerceMobileAPIClient.sharedClient();
		for (int sku : skus) {
			HttpPost add = new HttpPost(client.getAbsoluteUrl("api/carts/add"));
			add.setEntity(new UrlEncodedFormEntity(Arrays.asList(
					new BasicNameValuePair("product_id", "" + sku / 10), new BasicNameValuePair("sku_id", "" + sku))));
			EntityUtils.toString(client.getHttpClient().execute(add).getEntity());
		}

		shop.get().findViewById(R.id.MadBarCartButton).performClick();
		Intent cartIntent = shadowOf(shop.get()).getNextStartedActivity();
		// The shop is paused and stopped as it would be under the cart. It stays the activity that
		// ShopSynchro shows its dialogs on.
		shop.pause().stop();
		CartActivity cart = Robolectric.buildActivity(CartActivity.class, cartIntent).setup().get();
		ListView rows = (ListView) cart.findViewById(R.id.cartList);
		// Repeated SKUs merge into one row, so the expected row count counts distinct SKUs: (1012,
		// 1012) gives 1.
		int distinct = (int) Arrays.stream(skus).distinct().count();
		ShopServer.waitFor("the cart rows", () -> rows.getAdapter().getCount() == distinct);
		settle();
		return cart;
	}

	private static void settle() {
		// Runs the main looper's tasks, including those delayed up to one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String label(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String total(CartActivity cart) {
		return ((TextView) cart.findViewById(R.id.cartTotal)).getText().toString();
	}
}
