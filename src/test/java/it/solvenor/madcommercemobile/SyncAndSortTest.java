package it.solvenor.madcommercemobile;

import static it.solvenor.madcommercemobile.ShopSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import it.solvenor.madcommercemobile.shopmodule.PageElement;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.shopmodule.ShopDbConnection;
import it.solvenor.madcommercemobile.shopmodule.SupercolorElement;
import it.solvenor.madcommercemobile.shopmodule.SupersizeElement;
import it.solvenor.madcommercemobile.shopmodule.SupersizeTextElement;
import it.solvenor.madcommercemobile.wise.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The catalogue sync into the local tables, and the sort of a product list. */
@RunWith(RobolectricTestRunner.class)
public class SyncAndSortTest {

	@Test
	public void syncRemovesAStaleSizeTextAndKeepsTheColourWithItsId() throws Exception {
		ShopDbConnection db = new ShopDbConnection(RuntimeEnvironment.getApplication());
		// A name of size 1 (XS) the server no longer sends; its id is that of the colour red.
		SupersizeTextElement stale = new SupersizeTextElement();
		stale.sstId = 3;
		stale.ssId = 1;
		stale.langId = 1;
		stale.sstName = "Tiny";
		stale.sstCreation = stale.sstModified = "2024-01-01 00:00:00";
		db.storeSupersizeTextElement(stale);

		ShopSteps.startShop();
		for (SupersizeElement size : db.getAllSupersizes())
			assertFalse("stale size name in the filter", "Tiny".equals(size.ssName));
		boolean red = false;
		for (SupercolorElement colour : db.getAllSupercolors())
			red |= colour.scId == 3 && "Red".equals(colour.scName);
		assertTrue("red is still a colour of the filter", red);
	}

	/** Page 18 is private, page 19 offline, page 7 the online root. */
	@Test
	public void syncedPagesReadBackTheirFlags() throws Exception {
		ShopSteps.startShop();
		String flags = "";
		for (PageElement page : new ShopDbConnection(RuntimeEnvironment.getApplication()).getAllPagesFS())
			if (page.pId == 7 || page.pId == 18 || page.pId == 19)
				flags += page.pId + ":" + page.pPrivate + "," + page.online + " ";
		assertEquals("7:false,true 18:true,true 19:false,false ", flags);
	}

	/**
	 * A page link pushed during the first sync, before the home tiles exist: the page loads, the
	 * sync it cuts short ends as a failed one (its transaction rolled back), and a resume syncs.
	 */
	@Test
	public void pageLinkDuringTheFirstSyncLoadsThePageAndEndsTheSync() throws Exception {
		ShopScreen screen = ShopScreen.start();
		assertTrue(ShopActivity.syncManager.syncing);
		ShopSteps.push(screen.controller, "mwmcm://pages/15?show=all");
		screen.waitForGrid(14);
		SQLiteDatabase db = ((McmApplication) screen.shop.getApplication()).getSharedDb();
		assertFalse(ShopActivity.syncManager.syncing);
		assertFalse(db.inTransaction());
		screen.controller.pause().resume();
		screen.waitForSync();
		assertFalse(db.inTransaction());
		ShopScreen.close();
	}

	@Test
	public void sortNewestFirstListsTheNewestProductFirst() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		ShopSteps.tapTile(shop, 1);
		GridView grid = (GridView) shop.get().findViewById(R.id.shopGrid);
		ShopServer.waitFor("the red and blue tops", () -> grid.getChildCount() > 0);
		View sort = shop.get().findViewById(R.id.SearchbarSortButton);
		View searchBar = (View) sort.getParent().getParent();
		shop.get().findViewById(R.id.MadBarSearchButton).performClick();
		ShopServer.waitFor("the search bar", () -> searchBar.getY() == 0);
		sort.performClick();

		ListView sorts = (ListView) shop.get().findViewById(R.id.SortByViewListView);
		List<String> labels = ShopSteps.rows(sorts, R.id.SortByCellTextView);
		assertEquals("each order has its own label", labels.size(), labels.stream().distinct().count());
		ShopSteps.tapRow(sorts, labels.indexOf("Date: newest first"));
		// The red and blue tops newest first: Merino Cardigan, 28 May.
		ShopServer.waitFor("the newest first", () -> grid.getChildCount() > 0
				&& "Merino Cardigan".equals(text(grid.getChildAt(0), R.id.ItemCellDescriptionLabel)));
	}
}
