package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Stand-in for the Play Store's in-app billing service. It
 * answers unpaid: billing is supported, it knows the items it was told (title, price), its purchase
 * screen ({@link PurchaseActivity}) ends every purchase without payment, and it owns nothing. Only
 * test code may call {@link #setPaid}; then a purchase is paid and the item is owned until it is
 * consumed. The host binds it for the intent with action {@link #ACTION_BIND} and package
 * {@link #PACKAGE} as {@link #COMPONENT}.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {

	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	public static final ComponentName COMPONENT = new ComponentName(PACKAGE, PlayStoreBillingService.class.getName());

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String EXTRA_SKU = "sku";

	/* response codes and bundle keys of the billing service */
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/** The store whose purchase screen runs: the one last made */
	private static PlayStoreBillingService sStore;

	private final Context mContext;
	private final HashMap<String, String[]> mItems = new HashMap<String, String[]>();
	/** Owned items: SKU to purchase data */
	private final LinkedHashMap<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	private boolean mPaid = false;
	private int mOrders = 0;

	/**
	 * @param context
	 *            Context the purchase screen's pending intent is made with.
	 */
	public PlayStoreBillingService(Context context) {
		mContext = context;
		sStore = this;
	}

	/** Tells the store an item it sells. */
	public void addItem(String sku, String title, String price) {
		mItems.put(sku, new String[] { title, price });
	}

	/** For test code only: purchases are paid from now on. */
	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] item = mItems.get(sku);
			if (item != null) {
				details.add(json("productId", sku, "type", type, "title", item[0], "price", item[1]).toString());
			}
		}
		Bundle response = response(RESULT_OK);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mItems.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		if (mOwned.containsKey(sku)) {
			return response(RESULT_ITEM_ALREADY_OWNED);
		}
		Intent intent = new Intent(mContext, PurchaseActivity.class);
		intent.putExtra(EXTRA_SKU, sku);
		intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
		Bundle response = response(RESULT_OK);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> purchases = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : mOwned.keySet()) {
			skus.add(sku);
			purchases.add(mOwned.get(sku).toString());
			signatures.add("");
		}
		Bundle response = response(RESULT_OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return response;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String sku : mOwned.keySet()) {
			if (mOwned.get(sku).optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(sku);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	/** Ends the purchase of an item: puts the answer in result and returns the activity result code. */
	private int finishPurchase(String packageName, String sku, Intent result) {
		if (!mPaid) {
			result.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
			return Activity.RESULT_CANCELED;
		}
		mOrders++;
		JSONObject purchase = json("orderId", "order-" + mOrders, "packageName", packageName, "productId", sku,
				"purchaseToken", "token-" + mOrders + "-" + sku);
		mOwned.put(sku, purchase);
		result.putExtra(RESPONSE_CODE, RESULT_OK);
		result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		result.putExtra("INAPP_DATA_SIGNATURE", "");
		return Activity.RESULT_OK;
	}

	private static Bundle response(int responseCode) {
		Bundle response = new Bundle();
		response.putInt(RESPONSE_CODE, responseCode);
		return response;
	}

	private static JSONObject json(String... keysAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				object.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	/** The Play Store's purchase screen: it ends the purchase as the store answers and finishes. */
	public static class PurchaseActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent result = new Intent();
			setResult(sStore.finishPurchase(getIntent().getStringExtra(Intent.EXTRA_PACKAGE_NAME),
					getIntent().getStringExtra(EXTRA_SKU), result), result);
			finish();
		}
	}
}
