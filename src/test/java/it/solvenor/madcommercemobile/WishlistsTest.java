/*
 * Robolectric tests of the shop's wishlist screens. Each test starts the shop through ShopSteps,
 * then either opens an account's profile from a pushed community link or builds the wishlist
 * screen straight from an Intent. Rows are read by their name labels rather than by position, and
 * anything loaded in the background is awaited with ShopServer.waitFor before it is asserted. The
 * tests expect the fixture accounts and lists described below.
 */
package it.solvenor.madcommercemobile;

import static it.solvenor.madcommercemobile.ShopSteps.next;
import static it.solvenor.madcommercemobile.ShopSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.solvenor.madcommercemobile.shopmodule.ItemDetailActivity;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.shopmodule.SocialProfileActivity;
import it.solvenor.madcommercemobile.shopmodule.SocialWishlistActivity;
import it.solvenor.madcommercemobile.shopmodule.UserListActivity;
import it.solvenor.madcommercemobile.shopmodule.UserWishlistActivity;
import it.solvenor.madcommercemobile.wise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Wishlists: demo (42) has Favourites (3 items) and Summer (the Silk Tee); lena (45) has Home.
 */
@RunWith(RobolectricTestRunner.class)
public class WishlistsTest {

	/** The wishlists of an account, from its profile opened by a push. */
	private static SocialWishlistActivity wishlistsOf(ActivityController<ShopActivity> shop, int account) throws Exception {
		// The account id goes into the query string of the pushed link, so the profile opened
		// depends only on this number.
		ShopSteps.push(shop, "mwmcm://community/account?id=" + account);
		SocialProfileActivity profile = next(shop.get(), SocialProfileActivity.class);
		// The wishlists button is clicked on the profile screen, so the following next call looks
		// for the activity that profile started.
		profile.findViewById(R.id.wishlistsBtn).performClick();
		return next(profile, SocialWishlistActivity.class);
	}

	/**
	 * The wishlist rows sit in the view with id SocialCommentsListView.
	 */
	private static ListView list(SocialWishlistActivity screen) {
		return (ListView) screen.findViewById(R.id.SocialCommentsListView);
	}

	@Test
	public void tappedWishlistRowIsHighlighted() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		SocialWishlistActivity lists = wishlistsOf(shop, 42);
		ListView rows = list(lists);
		// Looking the row up by name keeps the test from depending on the order of the lists.
		int summer = rows(rows, R.id.nameLabel).indexOf("Summer");
		int white = lists.getResources().getColor(R.color.white);
		View tapped = ShopSteps.tapRow(rows, summer);
		assertEquals(white, ((TextView) tapped.findViewById(R.id.nameLabel)).getCurrentTextColor());
		// demo has exactly two lists, so 1 - summer is the other row: Summer at 0 gives 1, and
		// Summer at 1 gives 0.
		assertNotEquals(white, ((TextView) rows.getChildAt(1 - summer).findViewById(R.id.nameLabel)).getCurrentTextColor());
	}

	@Test
	public void ownWishlistsListedAndOneCreated() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		ShopSteps.logInFromShop(shop, "lena@shop.test", "lena1234");
		SocialWishlistActivity lists = wishlistsOf(shop, 45);
		assertTrue(rows(list(lists), R.id.nameLabel).contains("Home"));

		lists.findViewById(R.id.SocialListCreateButton).performClick();
		// The nanoTime suffix keeps this name apart from any list made earlier, so the wait passes
		// only for the list this click created.
		String name = "Gifts " + System.nanoTime();
		((EditText) lists.findViewById(R.id.AddWishlistTextField)).setText(name);
		lists.findViewById(R.id.AddWishlistOkBtn).performClick();
		// The new row may not be there right after the click, so the test polls for it instead of
		// asserting at once.
		ShopServer.waitFor("the new list", () -> rows(list(lists), R.id.nameLabel).contains(name));
	}

	/**
	 * The wishlists of an account gone from the shop: the wait ends with the error. demo's, the
	 * screen stopped while they load: they are asked for again on return.
	 */
	@Test
	public void wishlistsWaitEndsOnAFailureAndGoesOnAfterAStop() throws Exception {
		ShopSteps.startShop();
		// setup() takes the screen through create, start and resume before the error is awaited.
		ShopSteps.waitForError(publicLists(999).setup().get());

		// The controller is passed unstarted so that the helper can drive the stop and the return
		// itself.
		SocialWishlistActivity demo = ShopSteps.backAfterAStopWhileLoading(publicLists(42));
		assertTrue(rows(list(demo), R.id.nameLabel).contains("Summer"));
	}

	/**
	 * The screen is built without starting it; callers decide which lifecycle steps to run.
	 */
	private static ActivityController<SocialWishlistActivity> publicLists(int account) {
		return Robolectric.buildActivity(SocialWishlistActivity.class,
				new Intent().putExtra(SocialWishlistActivity.ACCOUNT_ID, account).putExtra(SocialWishlistActivity.IS_PUBLIC, true));
	}

	@Test
	public void itemAddedToAWishlistAfterALogin() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		ShopSteps.tapTile(shop, 1);
		GridView grid = (GridView) shop.get().findViewById(R.id.shopGrid);
		ShopServer.waitFor("the red and blue tops", () -> grid.getChildCount() > 0);
		// The click goes to the first tile, at position 0, with the id the adapter gives that
		// position.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		ItemDetailActivity cardigan = next(shop.get(), ItemDetailActivity.class);

		// This first tap happens while logged out. The wishlist picker is only expected from the
		// second tap, after logIn.
		cardigan.findViewById(R.id.wishlistBtn).performClick();
		ShopSteps.logIn(cardigan, "lena@shop.test", "lena1234");
		cardigan.findViewById(R.id.wishlistBtn).performClick();
		SocialWishlistActivity lists = next(cardigan, SocialWishlistActivity.class);
		ShopSteps.tapRow(list(lists), rows(list(lists), R.id.nameLabel).indexOf("Home"));
		// The test treats the picker finishing as the sign that the item was added.
		ShopServer.waitFor("the item added", lists::isFinishing);
		assertEquals("Item added to the list.", ShadowToast.getTextOfLatestToast());

		cardigan.findViewById(R.id.wishersTabBtn).performClick();
		ListView wishers = (ListView) next(cardigan, UserListActivity.class).findViewById(R.id.products_list);
		assertTrue(rows(wishers, R.id.UserCellNickLbl).contains("lenak"));
	}

	@Test
	public void wishlistItemsShownAndOneRemoved() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		ShopSteps.logInFromShop(shop, "demo@shop.test", "demo1234");
		SocialWishlistActivity lists = wishlistsOf(shop, 42);
		ShopSteps.tapRow(list(lists), rows(list(lists), R.id.nameLabel).indexOf("Summer"));
		UserWishlistActivity summer = next(lists, UserWishlistActivity.class);
		TextView count = (TextView) summer.findViewById(R.id.WishlistActivityCounterLabel);
		ShopServer.waitFor("the items", () -> count.length() > 0);
		assertEquals("1 items", count.getText().toString());
		ListView rows = (ListView) summer.findViewById(R.id.WishlistActivityListView);
		ShopServer.waitFor("the items on screen", () -> rows.getChildCount() > 0);
		// Opening the item must start ItemDetailActivity with product_id 103. A 0 means the extra
		// is missing.
		rows.getChildAt(0).findViewWithTag("10").performClick();
		assertEquals(103, ShopSteps.started(summer, ItemDetailActivity.class).getIntExtra("product_id", 0));

		summer.findViewById(R.id.WishlistEditButton).performClick();
		// The view tagged "20" has to be visible before it is clicked, and the edit button is what
		// shows it.
		ShopServer.waitFor("the delete buttons", () -> rows.getChildAt(0).findViewWithTag("20").getVisibility() == View.VISIBLE);
		rows.getChildAt(0).findViewWithTag("20").performClick();
		// Removing the only item in Summer takes the counter from "1 items" to "0 items".
		ShopServer.waitFor("the item removed", () -> count.getText().toString().equals("0 items"));
	}
}
