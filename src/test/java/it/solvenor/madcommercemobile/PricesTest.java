/*
 * Checks how prices show after the shop localizes its currency or after another is picked in the
 * info dialog, and that the info dialog leaves no SQLite cursor open. firstCell opens the first
 * tile's grid and waits for its first cell, which the price tests read. Each shown price is the
 * source price with VAT times the rate, rounded to two decimals, with the currency sign after it.
 */
package it.solvenor.madcommercemobile;

import static it.solvenor.madcommercemobile.ShopSteps.next;
import static it.solvenor.madcommercemobile.ShopSteps.tapTile;
import static it.solvenor.madcommercemobile.ShopSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.solvenor.madcommercemobile.shopmodule.CurrencyElement;
import it.solvenor.madcommercemobile.shopmodule.ItemDetailActivity;
import it.solvenor.madcommercemobile.shopmodule.ItemElement;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Prices in the currency the shop localizes to (GB: GBP at 0.86, £) or in the one chosen in the
 * info dialog. The first tile lists the red and blue tops by price; the first is the Cotton
 * Cardigan, 20.58 with VAT, 29.40 before its 30% off.
 */
@RunWith(RobolectricTestRunner.class)
public class PricesTest {

	/** The first cell of the grid the first tile opens. */
	private static View firstCell(ActivityController<ShopActivity> shop) throws Exception {
		tapTile(shop, 1);
		GridView grid = (GridView) shop.get().findViewById(R.id.shopGrid);
		// The grid fills after the product request returns; waiting on its child count keeps the
		// test from reading an empty grid.
		ShopServer.waitFor("the red and blue tops", () -> grid.getChildCount() > 0);
		return grid.getChildAt(0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void syncedCurrencyConvertsThePrices() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		View cell = firstCell(shop);
		// 20.58 × 0.86 = 17.6988, so 17.70 £; the list price 29.40 × 0.86 = 25.284, so 25.28 £,
		// with the 30% off after it.
		assertEquals("17.70 £", text(cell, R.id.ItemCellPriceLabel));
		assertEquals("25.28 £ -30%", text(cell, R.id.ItemCellDiscountLabel));
		// the whole label shows in the cell
		assertEquals(0, ((TextView) cell.findViewById(R.id.ItemCellDiscountLabel)).getLayout().getEllipsisCount(0));

		// the item page reads "25.28 £ -30% = 17.70 £"
		GridView grid = (GridView) shop.get().findViewById(R.id.shopGrid);
		// performItemClick on position 0 opens the item page for that same product.
		grid.performItemClick(cell, 0, grid.getItemIdAtPosition(0));
		ItemDetailActivity item = next(shop.get(), ItemDetailActivity.class);
		View page = item.getWindow().getDecorView();
		ShopServer.waitFor("the product", () -> text(page, R.id.ItemDetailPriceLabel).length() > 0);
		ShopScreen.settle();
		// The discount label holds everything up to the equals sign and its trailing spaces; the
		// final price sits in a label of its own.
		assertEquals("25.28 £ -30% =  ", text(page, R.id.ItemDetailDiscountLabel));
		assertEquals("17.70 £", text(page, R.id.ItemDetailPriceLabel));
		// The discount label's right edge may not pass the price label's left edge, so the two do
		// not overlap.
		assertTrue(page.findViewById(R.id.ItemDetailDiscountLabel).getRight() <= page.findViewById(R.id.ItemDetailPriceLabel).getLeft());
	}

	@Test
	public void redrawnCellKeepsItsPrice() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		View cell = firstCell(shop);
		GridView grid = (GridView) shop.get().findViewById(R.id.shopGrid);
		// The cell is passed back as convertView twice, the way a scrolling grid reuses it; the
		// label must still read 17.70 £, not 17.70 × 0.86 = 15.22 from a second conversion.
		grid.getAdapter().getView(0, cell, grid);
		grid.getAdapter().getView(0, cell, grid);
		assertEquals("17.70 £", text(cell, R.id.ItemCellPriceLabel));
		ItemElement item = (ItemElement) grid.getAdapter().getItem(0);
		// The item keeps its prices in the shop's source values: 29.40 less 30% is 20.58, and only
		// the labels are converted.
		assertEquals(20.58, item.finalWVat, 0.001);
		assertEquals(29.40, item.priceWVat, 0.001);
	}

	@Test
	public void currencyChosenInTheInfoDialogConvertsThePrices() throws Exception {
		ActivityController<ShopActivity> shop = ShopSteps.startShop();
		shop.get().findViewById(R.id.infoBtn).performClick();
		// The dialog fragment is looked up by its tag, "dialog", once it has been added.
		ShopServer.waitFor("the info dialog", () -> shop.get().getSupportFragmentManager().findFragmentByTag("dialog") != null);
		DialogFragment info = (DialogFragment) shop.get().getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("United Kingdom", text(info.getView(), R.id.countryBtn));
		assertEquals("GBP", text(info.getView(), R.id.currencyBtn));

		// The currency button opens a list dialog of CurrencyElement rows; the position of USD is
		// found by its cCode.
		info.getView().findViewById(R.id.currencyBtn).performClick();
		AlertDialog currencies = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter choices = currencies.getListView().getAdapter();
		int usd = 0;
		while (!"USD".equals(((CurrencyElement) choices.getItem(usd)).cCode))
			usd++;
		shadowOf(currencies).clickOnItem(usd);
		// The choice shows on the dialog's currency button at once.
		assertEquals("USD", text(info.getView(), R.id.currencyBtn));
		info.dismiss();

		// 20.58 at 1.08
		assertEquals("22.23 $", text(firstCell(shop), R.id.ItemCellPriceLabel));
	}

	/** The dialog and its country list read the settings tables and close each cursor they open. */
	@Test
	public void infoDialogLeavesNoCursorOpen() throws Exception {
		List<String> leaks = new ArrayList<String>();
		// Leaked SQLite objects are reported to a listener run inline through Runnable::run, which
		// saves each message.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, leak -> {
					// The list is locked because reports can come from the finalizer thread while
					// the test thread reads the list.
					synchronized (leaks) {
						leaks.add(leak.getMessage());
					}
				}).build());
		try {
			ActivityController<ShopActivity> shop = ShopSteps.startShop();
			shop.get().findViewById(R.id.infoBtn).performClick();
			ShopServer.waitFor("the info dialog", () -> shop.get().getSupportFragmentManager().findFragmentByTag("dialog") != null);
			DialogFragment info = (DialogFragment) shop.get().getSupportFragmentManager().findFragmentByTag("dialog");
			info.getView().findViewById(R.id.countryBtn).performClick();
			// Opening the country list must run its query and give at least one country.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() > 0);
			info.dismiss();
			// a cursor left open is reported when it is collected
			for (int i = 0; i < 5; i++) {
				// Several rounds give the collector and the finalizers more chances to report a
				// cursor left open.
				System.gc();
				System.runFinalization();
			}
		} finally {
			// The lax policy is restored in finally, so later tests run without this detection.
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		}
		synchronized (leaks) {
			// Only leaks from the countries and currencies queries fail the test; other reports
			// are ignored.
			for (String leak : leaks)
				assertFalse(leak, leak.matches(".*FROM (countries|currencies) ORDER BY name"));
		}
	}
}
