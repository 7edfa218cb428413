/*
 * Exercises the product page and the gallery, scroller and video screens it leads to, under
 * Robolectric with native graphics, against the test shop server or, for the greyscale photo, a
 * local HTTP server. openItem starts the server, forces a fresh catalogue sync through
 * ShopActivity and opens ItemDetailActivity once its name label is filled. Later steps tap views,
 * run the main looper with settle, and read the intents started, the dialogs shown and the
 * server-side cart. takesSwipe probes the gallery pager with a synthetic drag, and findTouchImage,
 * shownPhoto and middle dig the decoded bitmap out of a page.
 */
package it.solvenor.madcommercemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import it.solvenor.madcommercemobile.madgallery.MadGalleryActivity;
import it.solvenor.madcommercemobile.madgallery.MadGalleryViewPager;
import it.solvenor.madcommercemobile.madimage.MadImage;
import it.solvenor.madcommercemobile.madscroller.MadScrollerFragment;
import it.solvenor.madcommercemobile.madscroller.MadVideoActivity;
import it.solvenor.madcommercemobile.madtouchimage.ImageViewTouch;
import it.solvenor.madcommercemobile.shopmodule.ItemDetailActivity;
import it.solvenor.madcommercemobile.shopmodule.ItemElement;
import it.solvenor.madcommercemobile.shopmodule.ShopActivity;
import it.solvenor.madcommercemobile.wise.R;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import com.nineoldandroids.animation.ValueAnimator;
import com.sun.net.httpserver.HttpServer;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The product page: detail, featured products, gallery and zoom, video, add to cart, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemDetailTest {

	@Test
	public void itemDetailShowsTheProductWithItsFeatureds() throws Exception {
		ItemDetailActivity item = openItem(101);

		assertEquals("Linen Tee", text(item, R.id.ItemDetailNameLabel));
		assertEquals("Northwind", text(item, R.id.ItemDetailBrandLabel));
		// 19.50 + 20% VAT (GB) = 23.40, in pounds at 0.86
		assertEquals("20.12 £", text(item, R.id.ItemDetailPriceLabel));
		// The featured grid is waited for on its own, after openItem has already seen the product
		// name.
		ShopServer.waitFor("the featured grid", () -> item.findViewById(R.id.shopGrid) != null);
		GridView featured = (GridView) item.findViewById(R.id.shopGrid);
		assertEquals(6, featured.getAdapter().getCount());
		assertEquals("Cotton Tee", ((ItemElement) featured.getAdapter().getItem(0)).productName);
	}

	@Test
	public void galleryOpensFromTheScrollerAndZoomStopsPaging() throws Exception {
		ItemDetailActivity item = openItem(101);
		ViewPager scroller = (ViewPager) item.findViewById(R.id.contactsPager);
		// settle lets the pager lay out its first page, whose first child is then tapped.
		settle();
		((ViewGroup) scroller.getChildAt(0)).getChildAt(0).performClick();

		// The tap starts the gallery; its intent carries the image URLs, two for product 101, each
		// with an s=960 size query.
		Intent galleryIntent = shadowOf(item).getNextStartedActivity();
		assertEquals(MadGalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
		List<String> images = galleryIntent.getStringArrayListExtra("images_array");
		assertEquals(2, images.size());
		assertTrue(images.get(0), images.get(0).endsWith("/images/p101-1.png?s=960"));

		// The gallery is built from the very intent the item page started, so it gets the same two
		// URLs.
		MadGalleryActivity gallery = Robolectric.buildActivity(MadGalleryActivity.class, galleryIntent).setup().get();
		MadGalleryViewPager pager = (MadGalleryViewPager) gallery.findViewById(R.id.contactsPager);
		assertEquals(2, pager.getAdapter().getCount());
		settle();
		// After settle the pager has a child for page 0; the zoomable image is searched for
		// anywhere inside it.
		ImageViewTouch image = findTouchImage(pager.getChildAt(0));
		// Zoom is tried only once the image holds a FastBitmapDrawable, that is, once its bitmap
		// has loaded.
		ShopServer.waitFor("the gallery image", () -> image.getDrawable() instanceof FastBitmapDrawable);
		assertTrue("pages at base scale", takesSwipe(pager));

		// zoomTo animates over 100 ms; the one-second settle below runs it to the end before the
		// scale is read.
		image.zoomTo(2f, 100);
		settle();
		assertTrue(image.getScale() > 1.5f);
		assertFalse("paging stops while zoomed", takesSwipe(pager));
		image.zoomTo(1f, 100);
		settle();
		assertTrue("paging resumes at base scale", takesSwipe(pager));
	}

	/** A black-and-white photo shows in its greys on the item page's scroller and on each gallery page. */
	@Test
	public void blackAndWhitePhotoShowsInItsGreys() throws Exception {
		// A 40 by 40 grey PNG in which every pixel is 0x80.
		byte[] photo = greyPhoto(40);
		// Port 0 lets the system pick a free port; the handler answers every path with the same
		// PNG, so any /bw- name works.
		HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		photos.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, photo.length);
			exchange.getResponseBody().write(photo);
			exchange.close();
		});
		photos.start();
		try {
			String url = "http://127.0.0.1:" + photos.getAddress().getPort() + "/bw-";
			// The scroller page is hosted alone in a plain FragmentActivity, with no item page
			// around it.
			MadImage scrolled = new MadImage(RuntimeEnvironment.getApplication());
			scrolled.remoteUrl = new URL(url + "0.png");
			FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			MadScrollerFragment page = MadScrollerFragment.newInstance(scrolled, 0, null);
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
			// executePendingTransactions runs the commit now, so page.getView() is ready on the
			// next line.
			host.getSupportFragmentManager().executePendingTransactions();
			// The ImageView sits two levels down: the first child of the page root's first child.
			ImageView scroller = (ImageView) ((ViewGroup) ((ViewGroup) page.getView()).getChildAt(0)).getChildAt(0);
			ShopServer.waitFor("the scroller image", () -> scroller.getDrawable() instanceof BitmapDrawable);
			// The decoded middle pixel must be opaque with 0x80 in red, green and blue, the same
			// grey that was served.
			assertEquals(0xff808080, middle(((BitmapDrawable) scroller.getDrawable()).getBitmap()));

			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MadGalleryActivity.class)
					.putStringArrayListExtra("images_array", new ArrayList<String>(Arrays.asList(url + "1.png", url + "2.png")));
			// Two gallery pages, 1.png and 2.png, both served the same grey photo.
			MadGalleryActivity gallery = Robolectric.buildActivity(MadGalleryActivity.class, intent).setup().get();
			MadGalleryViewPager pager = (MadGalleryViewPager) gallery.findViewById(R.id.contactsPager);
			// the first page loads as it resumes, the second as it is swiped to (the first is freed)
			for (int shown = 0; shown < 2; shown++) {
				pager.setCurrentItem(shown);
				settle();
				// shownPhoto returns null until a page's image has decoded, so the wait ends with
				// the first loaded bitmap among the pager's children.
				ShopServer.waitFor("gallery page " + shown, () -> shownPhoto(pager) != null);
				assertEquals(0xff808080, middle(shownPhoto(pager)));
			}
		} finally {
			// stop(0) shuts the photo server without waiting, even when an assertion above has
			// failed.
			photos.stop(0);
		}
	}

	/** Nothing in the app makes a video page (MadImage.isVideo is never set): the page's own tap is used. */
	@Test
	public void videoPageStartsTheVideoWithItsUrl() throws Exception {
		// The MadImage is made a video by hand, as the method comment explains, and given a URL
		// nothing serves; only the URI passed on is checked.
		MadImage video = new MadImage(RuntimeEnvironment.getApplication());
		video.remoteUrl = new URL("http://127.0.0.1/videos/v1.mp4");
		video.isVideo = true;
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MadScrollerFragment page = MadScrollerFragment.newInstance(video, 0, null);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		((ViewGroup) page.getView()).getChildAt(0).performClick();

		Intent videoIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MadVideoActivity.class.getName(), videoIntent.getComponent().getClassName());
		MadVideoActivity player = Robolectric.buildActivity(MadVideoActivity.class, videoIntent).setup().get();
		VideoView view = (VideoView) player.findViewById(R.id.videoView);
		// The player is built from that intent and must hand the same URL to its VideoView.
		assertEquals("http://127.0.0.1/videos/v1.mp4", shadowOf(view).getVideoURIString());
	}

	@Test
	public void addToCartThroughTheSizesTable() throws Exception {
		ItemDetailActivity item = openItem(101);
		ShopServer.newSession();
		item.findViewById(R.id.ItemDetailBuyBtn).performClick();
		ListView sizes = (ListView) item.findViewById(R.id.SizesOverlayListView);
		// settle runs the overlay's slide-in so its rows exist before they are counted.
		settle();
		// Four rows, the one at index 1 labelled S; that row is the one tapped next.
		assertEquals(4, sizes.getChildCount());
		assertEquals("S", ((TextView) sizes.getChildAt(1).findViewById(R.id.SizeCellTextLabel)).getText().toString());
		sizes.getChildAt(1).performClick();
		// Once settled, the tap shows an OK button on that row; pressing it adds the size to the
		// cart.
		settle();
		View ok = sizes.getChildAt(1).findViewById(R.id.SizeCellOkBtn);
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();

		// The alert shows only after the server's reply, hence the wait.
		ShopServer.waitFor("the inserted alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(item.getString(R.string.item_inserted), shadowOf(alert).getMessage().toString());
		// serverCart asks the server directly, so the check does not rest on what the app
		// displays: one row, SKU 1012, quantity 1.
		JSONArray rows = serverCart().getJSONArray("products");
		assertEquals(1, rows.length());
		assertEquals(1012, rows.getJSONObject(0).getInt("sku_id"));
		assertEquals(1, rows.getJSONObject(0).getInt("quantity"));
	}

	/** A second tap on buy during the slide-in opens no second overlay: the one shown closes. */
	@Test
	public void buyTappedTwiceOpensOneSizesOverlay() throws Exception {
		ItemDetailActivity item = openItem(101);
		item.findViewById(R.id.ItemDetailBuyBtn).performClick();
		// The second tap comes before any settle, while the overlay is still sliding in.
		item.findViewById(R.id.ItemDetailBuyBtn).performClick();
		settle();
		// One dismiss is enough: with a single overlay open, closing it removes the sizes list
		// from the page.
		item.findViewById(R.id.SizesOverlayDismissButton).performClick();
		settle();
		assertNull("the sizes overlay is closed", item.findViewById(R.id.SizesOverlayListView));
	}

	/** The page stopped before its replies came, then back: the product and its featureds are asked again. */
	@Test
	public void productLoadsWhenThePageComesBackAfterAStop() throws Exception {
		// startShop runs first, then the item page is handed to backAfterAStopWhileLoading as a
		// bare controller.
		ShopSteps.startShop();
		ItemDetailActivity item = ShopSteps.backAfterAStopWhileLoading(Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent().putExtra(ItemDetailActivity.PRODUCT_ID, 101)));
		// Both the name label and the featured grid must fill after the return.
		ShopServer.waitFor("the product", () -> text(item, R.id.ItemDetailNameLabel).length() > 0);
		ShopServer.waitFor("the featured grid", () -> item.findViewById(R.id.shopGrid) != null);
	}

	@Test
	public void shareSendsTheProduct() throws Exception {
		ItemDetailActivity item = openItem(101);
		// Expected: a plain-text ACTION_SEND intent whose text begins with the product name and
		// its brand.
		item.findViewById(R.id.ItemDetailShareBtn).performClick();

		Intent share = shadowOf(item).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Linen Tee by Northwind"));
	}

	/** The shop started as at launch (a new sync, so the localized currency is stored), then the item. */
	private static ItemDetailActivity openItem(int productId) throws Exception {
		ShopServer.start();
		// syncManager is static; clearing it makes setup create a new one, so the wait below reads
		// this sync and not one left by an earlier test.
		ShopActivity.syncManager = null;
		// Drops animations still registered on this thread by an earlier test, so they do not run
		// during this test's settle calls.
		ValueAnimator.clearAllAnimations();
		Robolectric.buildActivity(ShopActivity.class).setup();
		// Boolean.TRUE.equals treats a synced flag that is still null as not synced.
		ShopServer.waitFor("the catalogue sync", () -> Boolean.TRUE.equals(ShopActivity.syncManager.synced));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class)
				.putExtra(ItemDetailActivity.PRODUCT_ID, productId);
		ItemDetailActivity item = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
		// The product request is asynchronous; the page is returned only once its name label has
		// text.
		ShopServer.waitFor("the product", () -> text(item, R.id.ItemDetailNameLabel).length() > 0);
		return item;
	}

	/** Runs the layouts and animations due in the next second. */
	private static void settle() {
		// Robolectric's main looper moves its clock one second ahead and runs every task due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Whether the pager takes a horizontal drag over the image as a page swipe. */
	private static boolean takesSwipe(ViewPager pager) {
		// A drag from x 250 to x 100 at y 200, 150 pixels to the left in 20 ms, with both events
		// timed from the same down time.
		long t = SystemClock.uptimeMillis();
		pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
		// Only the move's answer is returned: true when the pager claims the gesture for paging.
		boolean swiping = pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
		// The cancel ends the gesture, so the pager's drag state is reset before the next probe.
		pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_CANCEL, 100, 200, 0));
		return swiping;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search for the first ImageViewTouch at or below view; null when there is none.
	 */
	private static ImageViewTouch findTouchImage(View view) {
		if (view instanceof ImageViewTouch)
			return (ImageViewTouch) view;
		// The instanceof test in the loop condition stops the walk at views that have no children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageViewTouch found = findTouchImage(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The bitmap a gallery page shows, if one does. */
	private static Bitmap shownPhoto(ViewGroup pager) {
		// Each attached page is searched; pages whose image has not decoded yet are skipped.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageViewTouch image = findTouchImage(pager.getChildAt(i));
			if (image != null && image.getDrawable() instanceof FastBitmapDrawable)
				return ((FastBitmapDrawable) image.getDrawable()).getBitmap();
		}
		return null;
	}

	private static int middle(Bitmap bitmap) {
		// Integer division: for the 40-pixel photo this is pixel (20, 20).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** A black-and-white photo: a mid-grey square as an 8-bit greyscale PNG. */
	private static byte[] greyPhoto(int size) throws Exception {
		// TYPE_BYTE_GRAY keeps one byte per pixel, so filling the raw buffer sets every pixel's
		// grey value.
		BufferedImage grey = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
		// 0x80 is 128, the middle of 0 to 255; read back as ARGB it is 0xff808080.
		Arrays.fill(((DataBufferByte) grey.getRaster().getDataBuffer()).getData(), (byte) 0x80);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(grey, "png", png);
		return png.toByteArray();
	}

	/** The cart of the app's session, as the server holds it. */
	static JSONObject serverCart() throws Exception {
		// The request goes out through the app's own shared client and its HTTP client, so the
		// cart read is the one of the app's session.
		MadCommerceMobileAPIClient client = MadCommerceMobileAPIClient.sharedClient();
		HttpGet get = new HttpGet(client.getAbsoluteUrl("api/carts/indexmobile"));
		// The reply body is parsed as one JSON object; callers read its products array.
		return new JSONObject(EntityUtils.toString(client.getHttpClient().execute(get).getEntity()));
	}
}
