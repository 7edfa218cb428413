/*
 * Opens the social tabs of a product page and checks their lists: comments, a comment added once
 * logged in, wishers, and loads that end in an error for an unknown product or an expired token.
 * linenTee reaches the product page through the second tile, and comments opens the comments tab
 * and returns its list. After a new comment is sent, comments is called again so that the list is
 * read anew.
 */
package it.solvenor.madcommercemobile;

import static it.solvenor.madcommercemobile.ShopSteps.next;
import static it.solvenor.madcommercemobile.ShopSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import it.solvenor.madcommercemobile.shopmodule.AddCommentActivity;
import it.solvenor.madcommercemobile.shopmodule.CommentsListActivity;
import it.solvenor.madcommercemobile.shopmodule.ItemDetailActivity;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.shopmodule.UserListActivity;
import it.solvenor.madcommercemobile.wise.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The social tabs of a product page, here the Linen Tee (101) of the second tile: reviewed by
 * anna and marco, in the wishlists of demo and anna.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSocialTest {

	private static ItemDetailActivity linenTee(ActivityController<ShopActivity> shop) throws Exception {
		ShopSteps.tapTile(shop, 2);
		return next(shop.get(), ItemDetailActivity.class);
	}

	private static ListView comments(ItemDetailActivity item) {
		// Each call taps the tab again, so the list comes from a newly started
		// CommentsListActivity.
		item.findViewById(R.id.commentsTabBtn).performClick();
		return (ListView) next(item, CommentsListActivity.class).findViewById(R.id.SocialCommentsListView);
	}

	@Test
	public void commentsTabListsTheProductsComments() throws Exception {
		ItemDetailActivity item = linenTee(ShopSteps.startShop());
		assertTrue(rows(comments(item), R.id.CommentCellCommentTxt).containsAll(Arrays.asList(
				"Lovely fabric, runs a bit large.", "Bought it for my sister, she loves it.")));
	}

	@Test
	public void commentAddedAfterALogin() throws Exception {
		ItemDetailActivity item = linenTee(ShopSteps.startShop());
		item.findViewById(R.id.commentsTabBtn).performClick();
		CommentsListActivity list = next(item, CommentsListActivity.class);
		// The first tap comes before any login; the second, after logIn, opens the add screen.
		list.findViewById(R.id.addCommentBtn).performClick();
		ShopSteps.logIn(list, "marco@shop.test", "marco1234");
		list.findViewById(R.id.addCommentBtn).performClick();
		AddCommentActivity add = next(list, AddCommentActivity.class);
		// nanoTime makes the text unique, so row 0 can only match the comment sent by this run.
		String comment = "Washed well, " + System.nanoTime();
		((EditText) add.findViewById(R.id.AddCommentTextField)).setText(comment);
		add.findViewById(R.id.AddCommentAddBtn).performClick();
		// The wait ends once the add screen is finishing, after the send.
		ShopServer.waitFor("the comment sent", add::isFinishing);

		ListView again = comments(item);
		// Row 0 must be the new comment, written by marcor.
		assertEquals(comment, rows(again, R.id.CommentCellCommentTxt).get(0));
		assertEquals("marcor", rows(again, R.id.CommentCellNameLbl).get(0));
	}

	/**
	 * The comments of a product gone from the shop, then of the Linen Tee with an expired token:
	 * each wait ends with the error. The token is renewed.
	 */
	@Test
	public void commentsWaitEndsWithTheErrorOnAFailureOrAnExpiredToken() throws Exception {
		ShopSteps.startShop();
		ShopSteps.waitForError(commentsOf(999));
		MadCommerceMobileAPIClient client = MadCommerceMobileAPIClient.sharedClient();
		// accessToken is private; reflection reads the value held before the header is changed.
		Field token = MadCommerceMobileAPIClient.class.getDeclaredField("accessToken");
		token.setAccessible(true);
		Object expired = token.get(client);
		// The Authorization header is set to an expired bearer token for the next request.
		client.addHeader("Authorization", "bearer expired");
		// Toasts recorded so far are cleared before the second wait.
		ShadowToast.reset();
		ShopSteps.waitForError(commentsOf(101));
		// The field must then hold a value other than the saved one, that is, a renewed token.
		ShopServer.waitFor("the new token", () -> !expired.equals(token.get(client)));
	}

	private static CommentsListActivity commentsOf(int product) {
		// Starts the comments list of the given product directly, with no item page before it.
		return Robolectric.buildActivity(CommentsListActivity.class, new Intent().putExtra(CommentsListActivity.PRODUCT_ID, product)).setup().get();
	}

	@Test
	public void wishersTabListsWhoWishedTheProduct() throws Exception {
		ItemDetailActivity item = linenTee(ShopSteps.startShop());
		item.findViewById(R.id.wishersTabBtn).performClick();
		ListView wishers = (ListView) next(item, UserListActivity.class).findViewById(R.id.products_list);
		assertTrue(rows(wishers, R.id.UserCellNickLbl).containsAll(Arrays.asList("demo", "annab")));
	}
}
