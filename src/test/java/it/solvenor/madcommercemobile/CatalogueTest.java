/*
 * Robolectric tests of the catalogue, driven through the ShopScreen helper: open launches the
 * shop, openPage and tapMenuRow navigate, and gridIds and grid read the product grid. Loading is
 * asynchronous, so tests wait with waitForGrid or ShopServer.waitFor until the expected items are
 * in and the screen is no longer busy, and settle before reading views that a tap has just shown.
 * topsWithTheSearchBar is the common start for filter and sort: the Tops page with the search bar
 * slid in. ShopScreen.close runs after every test.
 */
package it.solvenor.madcommercemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.solvenor.madcommercemobile.shopmodule.ItemElement;
import it.solvenor.madcommercemobile.shopmodule.OrderingFilter;
import it.solvenor.madcommercemobile.shopmodule.ShopDbConnection;
import it.solvenor.madcommercemobile.shopmodule.ShopGridView;
import it.solvenor.madcommercemobile.shopmodule.SupercolorElement;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The catalogue: a page's grid and its next page, search, filters, sort, brand pages. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	/**
	 * Runs after each test, passed or failed, so the next test starts from a new shop screen.
	 */
	@After
	public void leaveNoSyncedManager() {
		ShopScreen.close();
	}

	@Test
	public void pageGridShowsConvertedPricesAndLoadsTheNextPageOnScroll() throws Exception {
		ShopScreen screen = ShopScreen.open();
		// The Tops page first loads 20 products, ids 101 to 120.
		screen.openPage(20, "Woman", "Tops");
		assertEquals(range(101, 120), screen.gridIds());
		GridView grid = ((ShopGridView) screen.view(R.id.gridViewContainer)).gridView;
		// Linen Tee: 19.50 + 20 % VAT = 23.40 EUR, at 0.86 = 20.12 GBP
		assertEquals("20.12 £", ((TextView) grid.getChildAt(0).findViewById(R.id.ItemCellPriceLabel)).getText().toString());

		// Selecting the last loaded item, index 19, makes the grid fetch the next page. Here that
		// adds 4 more products, up to id 124.
		grid.setSelection(19);
		screen.waitForGrid(24);
		assertEquals(range(101, 124), screen.gridIds());
	}

	@Test
	public void searchFindsProductsAndRefusesFewerThanThreeCharacters() throws Exception {
		ShopScreen screen = ShopScreen.open();
		screen.view(R.id.MadBarSearchButton).performClick();
		ShopScreen.settle();
		// The search bar button opens the search field; each tap is settled so the next view
		// exists before it is looked up.
		screen.view(R.id.SearchbarSearchButton).performClick();
		ShopScreen.settle();
		EditText field = screen.view(R.id.SearchFieldSearchViewEditText);

		// Two characters are refused with an alert before any search is run, so the grid stays
		// empty.
		field.setText("sh");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Inserire almeno 3 caratteri", shadowOf(alert).getMessage().toString());
		alert.dismiss();
		ShopScreen.settle();
		assertEquals(0, screen.grid().size());

		// A query of three or more characters is accepted; "shirt" matches 7 products.
		field.setText("shirt");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		screen.waitForGrid(7);
	}

	@Test
	public void colourAndSizeFiltersNarrowTheGrid() throws Exception {
		ShopScreen screen = topsWithTheSearchBar();
		screen.view(R.id.SearchbarFilterButton).performClick();
		ShopScreen.settle();

		// swatches follow the synced colours in order, tagged from "11"; red is colour 3
		List<SupercolorElement> colours = new ShopDbConnection(screen.shop).getAllSupercolors();
		// The swatch tag is 11 plus the colour's position in the synced list. If colour 3 came
		// third, index 2, its tag would be "13".
		int red = 0;
		while (colours.get(red).scId != 3)
			red++;
		ViewGroup colourBox = screen.view(R.id.FilterForViewColorsContainer);
		colourBox.findViewWithTag("" + (11 + red)).performClick();
		// The size is picked by its exact label, so "S" is tapped and not a longer label that
		// contains it.
		tapWithText(screen.view(R.id.FilterForViewSizesContainer), "S");
		screen.view(R.id.FilterForOkButton).performClick();

		// red tops with size S in stock
		screen.waitForGrid(4);
		assertEquals(Arrays.asList(103, 107, 115, 119), screen.gridIds());
		// The request carries filter[colors]=3&filter[sizes]=2 with the brackets URL-encoded, so
		// size S is size id 2.
		assertTrue(screen.shop.buildFiltersString(0).contains("filter%5Bcolors%5D=3&filter%5Bsizes%5D=2"));
	}

	@Test
	public void sortReordersTheGrid() throws Exception {
		ShopScreen screen = topsWithTheSearchBar();
		screen.view(R.id.SearchbarSortButton).performClick();
		ShopScreen.settle();

		ListView sorts = screen.view(R.id.SortByViewListView);
		int pos = 0;
		// The sort is found by its filter parameters rather than by position, so the test holds
		// whatever order the options are listed in.
		while (!((OrderingFilter) sorts.getAdapter().getItem(pos)).filterParams.equals("finalpricewvat DESC"))
			pos++;
		// A real row view from the adapter is passed so the click handler gets the view it
		// expects.
		sorts.performItemClick(sorts.getAdapter().getView(pos, null, sorts), pos, pos);
		// Product 105 is the most expensive top. The grid is read only once it leads and loading
		// has stopped.
		ShopServer.waitFor("the sorted grid", () -> screen.gridIds().get(0) == 105 && !screen.busy());

		List<ItemElement> items = screen.grid();
		assertEquals(20, items.size());
		// Each price with VAT must be no lower than the next, which is a descending order over all
		// 20 items.
		for (int i = 1; i < items.size(); i++)
			assertTrue(items.get(i).productName, items.get(i - 1).finalWVat >= items.get(i).finalWVat);
	}

	/**
	 * Filter and sort tapped while the menu slides leave no overlay off screen and no button
	 * disabled: once the slide ends a tap opens the overlay.
	 */
	@Test
	public void filterAndSortTappedDuringAMenuSlideStayUsable() throws Exception {
		ShopScreen screen = topsWithTheSearchBar();
		// Each button is paired with a view that exists only while its overlay is open.
		int[][] buttonAndOverlay = { { R.id.SearchbarFilterButton, R.id.FilterForOkButton },
				{ R.id.SearchbarSortButton, R.id.SortByViewListView } };
		for (int[] pair : buttonAndOverlay) {
			// The button is tapped right after the menu starts sliding, without settling, so the
			// tap lands during the slide.
			screen.view(R.id.MadBarMenuButton).performClick();
			screen.view(pair[0]).performClick();
			ShopScreen.settle();
			// After the slide the button must still be enabled, and no overlay may have been
			// added.
			assertTrue(screen.view(pair[0]).isEnabled());
			assertNull(screen.view(pair[1]));
		}
		// A tap once the slide has ended must open the sort overlay.
		screen.view(R.id.SearchbarSortButton).performClick();
		ShopScreen.settle();
		View overlay = screen.view(R.id.SortByViewListView);
		// Climbs from the list to the overlay's root under the shop's top view. A translation of 0
		// there means the overlay sits on screen, not off it.
		while (overlay.getParent() != screen.shop.getTopView())
			overlay = (View) overlay.getParent();
		assertEquals(0f, overlay.getTranslationY(), 0.01);
	}

	@Test
	public void brandPageNewAndSalesButtonsLoadTheirPages() throws Exception {
		ShopScreen screen = ShopScreen.open();
		// Opens the Brands branch, then the brand's row, so the brand's sections are listed under
		// it.
		screen.tapMenuRow("Brands");
		screen.tapMenuRow("Northwind");
		openBrandFromMenu(screen);
		assertEquals("Northwind", ((TextView) screen.view(R.id.BrandViewTitleView)).getText().toString());

		// The New button loads only that brand's products, two of them, all with brandId 1.
		screen.view(R.id.BrandViewNewButton).performClick();
		screen.waitForGrid(2);
		for (ItemElement item : screen.grid())
			assertEquals(1, item.brandId);

		// The brand page is opened again before Sales, because the New tap left it for the product
		// grid.
		openBrandFromMenu(screen);
		screen.view(R.id.BrandViewSalesButton).performClick();
		screen.waitForGrid(4);
		// Sales shows only the brand's discounted products: brandId 1 with a positive discount.
		for (ItemElement item : screen.grid())
			assertTrue(item.brandId == 1 && item.dis1 > 0);
	}

	/** Taps Woman under Northwind in the open Brands branch of the menu. */
	private static void openBrandFromMenu(ShopScreen screen) throws Exception {
		// The brand row's position is passed so the Woman row under that brand is tapped. The wait
		// then ends once the brand title exists and loading has stopped.
		screen.tapMenuRow("Woman", screen.menuRows().indexOf("Northwind"));
		ShopServer.waitFor("the brand page", () -> screen.shop.findViewById(R.id.BrandViewTitleView) != null && !screen.busy());
		ShopScreen.settle();
	}

	private static void tapWithText(ViewGroup box, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains the string, ignoring case, so the
		// loop keeps only an exact match.
		box.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		// Fails the test when no view has exactly that text.
		throw new AssertionError("no " + text + " in the filter");
	}

	private static List<Integer> range(int from, int to) {
		// Both ends are included: range(101, 120) gives 20 ids.
		List<Integer> ids = new ArrayList<Integer>();
		for (int id = from; id <= to; id++)
			ids.add(id);
		return ids;
	}

	/** The Tops page, with the search bar slid in. */
	private static ShopScreen topsWithTheSearchBar() throws Exception {
		ShopScreen screen = ShopScreen.open();
		screen.openPage(20, "Woman", "Tops");
		// The search button slides in the bar that holds the filter and sort buttons.
		screen.view(R.id.MadBarSearchButton).performClick();
		ShopScreen.settle();
		return screen;
	}
}
