package com.hg.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Google Play implementation of the BillingBackend interface. It binds the Play Store's billing
 * service in init() and does every call through {@link BillingAPI}; the purchase screen's result
 * comes back through {@link PluginRegistry} under the request code registered in init().
 * The items are read from the properties in the form AchievementHelper reads its mappings: every
 * key containing {@link BillingManager#BACKEND_KEY_CONSUMABLE_ITEM} or
 * {@link BillingManager#BACKEND_KEY_MANAGED_ITEM} (e.g. "billingmanager.consumable.item.1") names
 * one item identifier as its value.
 */
public class BillingBackendGooglePlay implements BillingBackend, IActivityResultListener {

	private static final String LOG_TAG = "BillingBackend-GooglePlay";

	private static final String SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String SERVICE_PACKAGE = "com.android.vending";

	/* Keys of the purchase data JSON */
	private static final String PURCHASE_PRODUCT_ID = "productId";
	private static final String PURCHASE_TOKEN = "purchaseToken";

	private final String mModuleIdentifier;

	/** The known items by their identifier (SKU) */
	private final HashMap<String, ItemData> mItems = new HashMap<String, ItemData>();

	/** Set while the billing service is connected */
	private IInAppBillingService mService = null;

	private boolean mBound = false;

	/** Registered in init(); the purchase screen is started for a result under it */
	private int mRequestCode = 0;

	/** The item of the purchase screen last started */
	private String mPurchaseItemId = null;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public BillingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> properties) {
		mModuleIdentifier = moduleIdentifier;
		for (String key : properties.keySet()) {
			boolean consumable = key.contains(BillingManager.BACKEND_KEY_CONSUMABLE_ITEM);
			if (consumable || key.contains(BillingManager.BACKEND_KEY_MANAGED_ITEM)) {
				String itemId = FrameworkWrapper.getStringProperty(key, properties, null);
				if (itemId != null) {
					mItems.put(itemId, new ItemData(consumable));
				}
			}
		}
	}

	/**
	 * Returns the response code a billing service bundle carries, or
	 * BILLING_RESPONSE_RESULT_ERROR when there is no bundle or no code.
	 */
	public static int getResponseCodeFromBundle(Bundle bundle) {
		if (bundle == null) {
			return BillingAPI.BILLING_RESPONSE_RESULT_ERROR;
		}
		return bundle.getInt(BillingAPI.RESPONSE_CODE, BillingAPI.BILLING_RESPONSE_RESULT_ERROR);
	}

	@Override
	public void dispose() {
		PluginRegistry.unregisterActivityResultListener(mRequestCode);
		if (mBound) {
			FrameworkWrapper.getActivity().unbindService(mServiceConnection);
			mBound = false;
		}
		mService = null;
	}

	@Override
	public void init() {
		mRequestCode = PluginRegistry.registerActivityResultListener(this);
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		mBound = FrameworkWrapper.getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			Log.e(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): init() - the billing service could not be bound");
		}
	}

	@Override
	public void isBillingSupported() {
		int responseCode = BillingAPI.isBillingSupported(mService);
		BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, responseCode == BillingAPI.BILLING_RESPONSE_RESULT_OK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String itemId = mPurchaseItemId;
		mPurchaseItemId = null;
		int responseCode = getResponseCodeFromBundle(data != null ? data.getExtras() : null);
		if (resultCode == Activity.RESULT_OK && responseCode == BillingAPI.BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(BillingAPI.RESPONSE_INAPP_PURCHASE_DATA);
			try {
				// no purchase data fails to parse like bad purchase data
				JSONObject purchase = new JSONObject(purchaseData != null ? purchaseData : "");
				itemId = purchase.getString(PURCHASE_PRODUCT_ID);
				ItemData item = mItems.get(itemId);
				if (item != null && item.isConsumable) {
					BillingAPI.consumePurchase(mService, purchase.getString(PURCHASE_TOKEN));
				}
				BillingManager.fireOnRequestPurchaseSuccess(mModuleIdentifier, itemId, 1);
				return;
			} catch (JSONException e) {
				Log.e(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): onActivityResult() - bad purchase data: " + e.getMessage());
				responseCode = BillingAPI.BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, itemId, BillingError.fromResponseCode(responseCode));
	}

	@Override
	public void requestItemInformation() {
		Bundle details = BillingAPI.getSkuDetails(mService, mItems);
		if (getResponseCodeFromBundle(details) != BillingAPI.BILLING_RESPONSE_RESULT_OK) {
			Log.e(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): requestItemInformation() - response code " + getResponseCodeFromBundle(details));
			return;
		}
		ArrayList<String> detailsList = details.getStringArrayList(BillingAPI.RESPONSE_GET_SKU_DETAILS_LIST);
		if (detailsList != null) {
			for (String json : detailsList) {
				try {
					JSONObject detail = new JSONObject(json);
					ItemData item = mItems.get(detail.getString(PURCHASE_PRODUCT_ID));
					if (item != null) {
						item.title = detail.optString("title");
						item.price = detail.optString("price");
						BillingManager.fireCreateNativeItemInformation(mModuleIdentifier, detail.getString(PURCHASE_PRODUCT_ID), item.title, item.price);
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): requestItemInformation() - bad item details: " + e.getMessage());
				}
			}
		}
		BillingManager.fireOnReceivedItemInformation(mModuleIdentifier);
	}

	@Override
	public void requestPurchase(String itemId) {
		mPurchaseItemId = itemId;
		// 0 means the purchase screen runs and its result comes to onActivityResult
		int responseCode = BillingAPI.requestPurchase(mService, mRequestCode, itemId);
		if (responseCode != BillingAPI.BILLING_RESPONSE_RESULT_OK) {
			mPurchaseItemId = null;
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, itemId, BillingError.fromResponseCode(responseCode));
		}
	}

	@Override
	public void requestRestoreTransactions() {
		String continueToken = null;
		do {
			Bundle purchases = BillingAPI.getPurchases(mService, continueToken);
			if (getResponseCodeFromBundle(purchases) != BillingAPI.BILLING_RESPONSE_RESULT_OK) {
				Log.e(LOG_TAG, "BillingBackendGooglePlay(" + mModuleIdentifier + "): requestRestoreTransactions() - response code " + getResponseCodeFromBundle(purchases));
				return;
			}
			ArrayList<String> itemIds = purchases.getStringArrayList(BillingAPI.RESPONSE_INAPP_ITEM_LIST);
			if (itemIds != null) {
				for (String itemId : itemIds) {
					BillingManager.fireOnTransactionRestored(mModuleIdentifier, itemId, 1);
				}
			}
			continueToken = purchases.getString(BillingAPI.INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null);
	}
}
