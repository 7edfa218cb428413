package it.solvenor.madcommercemobile;

import static it.solvenor.madcommercemobile.ShopSteps.next;
import static it.solvenor.madcommercemobile.ShopSteps.rows;
import static it.solvenor.madcommercemobile.ShopSteps.started;
import static it.solvenor.madcommercemobile.ShopSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import it.solvenor.madcommercemobile.shopmodule.CommunityActivity;
import it.solvenor.madcommercemobile.shopmodule.LoginActivity;
import it.solvenor.madcommercemobile.shopmodule.RecentlyLikeAccount;
import it.solvenor.madcommercemobile.shopmodule.RecentlyLikesAdapter;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.shopmodule.SocialProfileActivity;
import it.solvenor.madcommercemobile.shopmodule.SocialWishlistActivity;
import it.solvenor.madcommercemobile.shopmodule.UserListActivity;
import it.solvenor.madcommercemobile.wise.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The community reached from shortcuts and pushes: the timeline, profiles, who follows whom.
 * Accounts: demo 42 follows anna 43 and marco 44; 42 is followed by 43, 44 and lena 45.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	@Test
	public void timelineTileAsksForALoginFirst() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		// No login comes before this tap, so the tile is expected to hand over to LoginActivity
		// instead of opening the timeline.
		ShopSteps.tapTile(shop, 7);
		started(shop.get(), LoginActivity.class);
	}

	@Test
	public void timelineShowsThePeopleFollowed() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		// Logged in as account 42, whose timeline should then list the two accounts it follows,
		// annab and marcor.
		ShopSteps.logInFromShop(shop, "demo@shop.test", "demo1234");
		ShopSteps.push(shop, "mwmcm://community/timeline");
		CommunityActivity timeline = next(shop.get(), CommunityActivity.class);
		ListView people = (ListView) timeline.findViewById(R.id.CommunityListView);
		// containsAll lets the list hold other rows as well; only the two followed nicknames are
		// required.
		assertTrue(rows(people, R.id.RecentlyCellUsernameLabel).containsAll(Arrays.asList("annab", "marcor")));
	}

	@Test
	public void profileTileShowsTheUsersWishlists() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		// Tile 8 opens a profile straight away; no login step is taken in this test.
		ShopSteps.tapTile(shop, 8);
		SocialProfileActivity anna = next(shop.get(), SocialProfileActivity.class);
		anna.findViewById(R.id.wishlistsBtn).performClick();
		SocialWishlistActivity lists = next(anna, SocialWishlistActivity.class);
		ListView rows = (ListView) lists.findViewById(R.id.SocialCommentsListView);
		assertTrue(rows(rows, R.id.nameLabel).contains("Wishlist"));
		// The add-wishlist container is expected hidden on this profile, which is viewed with no
		// login.
		assertEquals(View.GONE, lists.findViewById(R.id.SocialWishlistAddContainer).getVisibility());
	}

	@Test
	public void profileListsFollowersAndFollowedUsers() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		// The profile of account 43 is opened by pushed link, without a login.
		ShopSteps.push(shop, "mwmcm://community/account?id=43");
		SocialProfileActivity anna = next(shop.get(), SocialProfileActivity.class);
		anna.findViewById(R.id.followersBtn).performClick();
		ListView followers = (ListView) next(anna, UserListActivity.class).findViewById(R.id.products_list);
		// Account 43's followers must include demo (42) and lenak (45).
		assertTrue(rows(followers, R.id.UserCellNickLbl).containsAll(Arrays.asList("demo", "lenak")));
		// The same profile screen is tapped a second time, and the second UserListActivity is read
		// from what this tap starts.
		anna.findViewById(R.id.followingsBtn).performClick();
		ListView followed = (ListView) next(anna, UserListActivity.class).findViewById(R.id.products_list);
		assertTrue(rows(followed, R.id.UserCellNickLbl).containsAll(Arrays.asList("demo", "marcor")));
	}

	@Test
	public void followAndUnfollowFromAFollowersList() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		ShopSteps.logInFromShop(shop, "marco@shop.test", "marco1234");
		ShopSteps.push(shop, "mwmcm://community/account?id=42");
		SocialProfileActivity demo = next(shop.get(), SocialProfileActivity.class);
		demo.findViewById(R.id.followersBtn).performClick();
		// started hands back the Intent of the followers list, so the list can be rebuilt fresh
		// for each read below.
		Intent followersOfDemo = started(demo, UserListActivity.class);

		// marco follows anna or stops, then goes back to how it was.
		String before = annaFollowState(followersOfDemo, true);
		// The first call reads annab's state and toggles it, the second reads the toggled state
		// and toggles back, and the third only reads: if the first read shows a follow, the second
		// shows none and the third a follow again.
		assertNotEquals(before, annaFollowState(followersOfDemo, true));
		assertEquals(before, annaFollowState(followersOfDemo, false));
	}

	/**
	 * Followers of an account gone from the shop: the wait ends with the error. anna's followers,
	 * the screen stopped while they load: they are asked for again on return.
	 */
	@Test
	public void followersWaitEndsOnAFailureAndGoesOnAfterAStop() throws Exception {
		ShopSteps.startShop();
		// Account 999 is not in the shop; the list is set up at once so its load can end in the
		// error.
		ShopSteps.waitForError(followersOf(999).setup().get());

		// followersOf hands over the controller without setup, so the helper runs the lifecycle
		// itself; the returned screen's rows should then include demo.
		UserListActivity anna = ShopSteps.backAfterAStopWhileLoading(followersOf(43));
		assertTrue(rows((ListView) anna.findViewById(R.id.products_list), R.id.UserCellNickLbl).contains("demo"));
	}

	/**
	 * Builds, without creating it, a followers list (FOLLOWERS true) of the given account; callers
	 * choose how far to run its lifecycle.
	 */
	private static ActivityController<UserListActivity> followersOf(int account) {
		return Robolectric.buildActivity(UserListActivity.class,
				new Intent().putExtra(UserListActivity.FOLLOWERS, true).putExtra(UserListActivity.ACCOUNT_ID, account));
	}

	/** A likes row of an account with four liked items: three thumbnails show. */
	@Test
	public void likesRowShowsThreeOfFourLikedItems() throws Exception {
		RecentlyLikeAccount lena = new RecentlyLikeAccount();
		lena.userName = "lenak";
		lena.thumb = "";
		// Four liked-item URLs on the test server, p101 to p104, one more than the three
		// thumbnails the row shows.
		for (int i = 1; i <= 4; i++)
			lena.likesImages.add("http://127.0.0.1:" + ShopServer.port() + "/images/p10" + i + ".png");
		Context app = RuntimeEnvironment.getApplication();
		// A null convertView makes the adapter build a fresh row for position 0, the only account
		// in the list.
		View row = new RecentlyLikesAdapter(app, R.layout.recentlylike_cell_layout, Arrays.asList(lena)).getView(0, null, new ListView(app));
		assertEquals(View.VISIBLE, row.findViewById(R.id.RecentlyCellImgThree).getVisibility());
	}

	/** Opens the followers list and reads anna's row; with tap, taps her follow button too. */
	private static String annaFollowState(Intent followersList, boolean tap) throws Exception {
		// A new activity is built from the same intent on each call, so the list is loaded anew
		// each time.
		UserListActivity screen = Robolectric.buildActivity(UserListActivity.class, followersList).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.products_list);
		// annab must be among the followers shown; her position picks the row built below.
		int anna = rows(list, R.id.UserCellNickLbl).indexOf("annab");
		// A new row view is built for that position, with no convertView to reuse.
		View row = list.getAdapter().getView(anna, null, list);
		// The label is read before any tap, so the returned state is the one found on arrival.
		String state = text(row, R.id.FollowCellFollowingLabel);
		if (tap) {
			View follow = row.findViewById(R.id.UserCellFollowBtn);
			follow.performClick();
			// The button stays disabled while the follow request is out; waiting until it is
			// enabled again means the reply has come, so the next call reads the saved state.
			assertTrue("the button waits for the reply", !follow.isEnabled());
			ShopServer.waitFor("the follow reply", follow::isEnabled);
		}
		return state;
	}
}
