package it.solvenor.madcommercemobile.shopmodule;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cart: its rows, the applied promo codes, the total less the coupon value, an edit mode for
 * quantities and deletion, a field to add a code, and checkout.
 * The requests are ShopActivity.syncManager's. ShopSynchro hands every cart reply to
 * ShopActivity.updateCartView, which passes it on to the cart on display through showCart.
 */
public class CartActivity extends FragmentActivity {

	/**
	 * The cart on display, set while it is resumed; null otherwise, so replies that arrive while no
	 * cart is shown are dropped.
	 */
	private static CartActivity current;

	private boolean editing = false;

	private CartListAdapter cartAdapter;
	private PromoListAdapter promoAdapter;

	private ListView cartList;
	private TextView cartTotal;
	private TextView cartEmpty;
	private EditText couponField;
	private Button editBtn;
	private Button checkoutBtn;

	private float conversion;
	private String currencySymbol;

	/**
	 * Shows a cart reply of ShopSynchro (see ShopActivity.updateCartView) on the cart on display.
	 */
	public static void showCart(List<ItemElement> rows, double couponValue, List<String> coupons) {
		if (current != null) {
			current.fillOutView(rows, couponValue, coupons);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart_layout);

		// The same currency as the rows of CartListAdapter.
		SharedPreferences prefs = getSharedPreferences("madcommercemobile", MODE_PRIVATE);
		conversion = prefs.getFloat("currency_conversion", 1);
		currencySymbol = prefs.getString("currency_symbol", "€");

		cartList = (ListView) findViewById(R.id.cartList);
		ListView promoList = (ListView) findViewById(R.id.promoList);
		cartTotal = (TextView) findViewById(R.id.cartTotal);
		cartEmpty = (TextView) findViewById(R.id.cartEmpty);
		couponField = (EditText) findViewById(R.id.couponField);
		Button couponBtn = (Button) findViewById(R.id.couponBtn);
		editBtn = (Button) findViewById(R.id.editBtn);
		checkoutBtn = (Button) findViewById(R.id.checkoutBtn);
		Button closeBtn = (Button) findViewById(R.id.closeBtn);

		Typeface font = CommonUtilities.noveFont;
		couponBtn.setTypeface(font);
		editBtn.setTypeface(font);
		checkoutBtn.setTypeface(font);
		closeBtn.setTypeface(font);
		cartEmpty.setTypeface(font);
		cartTotal.setTypeface(CommonUtilities.enriquetaBold);

		cartAdapter = new CartListAdapter(this, R.layout.cart_cell_layout, new ArrayList<ItemElement>());
		cartList.setAdapter(cartAdapter);
		promoAdapter = new PromoListAdapter(this, R.layout.coupon_cell_layout, new ArrayList<String>());
		promoAdapter.setRootActivity(this);
		promoList.setAdapter(promoAdapter);

		// Nothing to edit or buy until the first cart reply has rows.
		editBtn.setEnabled(false);
		checkoutBtn.setEnabled(false);

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditing(!editing);
			}
		});

		couponBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = couponField.getText().toString().trim();
				if (code.length() > 0) {
					sendCoupon(code, false);
					couponField.setText("");
				}
			}
		});

		checkoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkout();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		current = this;
		// Asked again on every return, e.g. from the login or the checkout page.
		ShopActivity.syncManager.requestCart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (current == this) {
			current = null;
		}
	}

	/**
	 * Read by CartListAdapter: in edit mode the rows show the quantity stepper and the delete button.
	 */
	public boolean isEditing() {
		return editing;
	}

	/**
	 * Sets the row's quantity; 0 deletes it. The reply makes ShopSynchro ask for the cart again.
	 */
	public void updateCartRow(int cartRowId, int productId, int skuId, int quantity) {
		ShopActivity.syncManager.updateCartRow(cartRowId, productId, skuId, quantity);
	}

	/**
	 * Adds the promo code, or removes it when remove is true. The reply makes ShopSynchro ask for
	 * the cart again.
	 */
	public void sendCoupon(String coupon, boolean remove) {
		ShopActivity.syncManager.sendCoupon(coupon, remove);
	}

	private void setEditing(boolean edit) {
		editing = edit;
		editBtn.setText(editing ? R.string.done : R.string.edit);
		cartAdapter.notifyDataSetChanged();
	}

	private void fillOutView(List<ItemElement> rows, double couponValue, List<String> coupons) {
		cartAdapter.clear();
		cartAdapter.addAll(rows);
		promoAdapter.clear();
		promoAdapter.addAll(coupons);

		// Each row costs finalWVat x quantity, as CartListAdapter shows it; the coupon value comes off the sum.
		double total = 0;
		for (ItemElement row : rows) {
			total += row.finalWVat * row.productQty;
		}
		cartTotal.setText(String.format("%.2f %s", (total - couponValue) * conversion, currencySymbol));

		cartList.setEmptyView(cartEmpty);
		editBtn.setEnabled(!rows.isEmpty());
		checkoutBtn.setEnabled(!rows.isEmpty());
		if (rows.isEmpty()) {
			setEditing(false);
		}
	}

	/**
	 * With no one logged in, the login comes first and then goes on to the checkout page itself.
	 */
	private void checkout() {
		Intent intent;
		if (MadCommerceMobileAPIClient.synchronousLogin()) {
			intent = new Intent(getBaseContext(), WebBasedActivity.class);
			intent.putExtra(WebBasedActivity.PAGE_URL, MadCommerceMobileAPIClient.getAbsoluteLocalizedUrl("carts/checkout"));
		} else {
			intent = new Intent(getBaseContext(), LoginActivity.class);
			intent.putExtra(LoginActivity.FINALIZE_AFTER, true);
		}
		startActivity(intent);
	}
}
