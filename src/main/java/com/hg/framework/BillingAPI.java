package com.hg.framework;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Static helpers over the billing service for "inapp" items only; failures come back as response
 * codes or bundles, not exceptions.
 */
@SuppressWarnings ( "deprecation" )
public class BillingAPI
{
	/* Bundle parameter keys */
	public static final String										GET_SKU_DETAILS_ITEM_LIST					= "ITEM_ID_LIST";
	public static final String										GET_SKU_DETAILS_ITEM_TYPE_LIST				= "ITEM_TYPE_LIST";
	public static final String										INAPP_CONTINUATION_TOKEN					= "INAPP_CONTINUATION_TOKEN";

	/* Purchase response object keys */
	public static final String										RESPONSE_CODE								= "RESPONSE_CODE";
	public static final String										RESPONSE_GET_SKU_DETAILS_LIST				= "DETAILS_LIST";
	public static final String										RESPONSE_BUY_INTENT							= "BUY_INTENT";
	public static final String										RESPONSE_INAPP_PURCHASE_DATA				= "INAPP_PURCHASE_DATA";
	public static final String										RESPONSE_INAPP_SIGNATURE					= "INAPP_DATA_SIGNATURE";
	// List keys take ArrayList<string>
	public static final String										RESPONSE_INAPP_ITEM_LIST					= "INAPP_PURCHASE_ITEM_LIST";
	public static final String										RESPONSE_INAPP_PURCHASE_DATA_LIST			= "INAPP_PURCHASE_DATA_LIST";
	public static final String										RESPONSE_INAPP_SIGNATURE_LIST				= "INAPP_DATA_SIGNATURE_LIST";

	/* Interface versions */
	private static final int										BILLING_API_VERSION								= 3;

	/* Item types */
	public static final String										ITEM_TYPE_INAPP								= "inapp";

	/* Billing API response result codes */
	public static final int											BILLING_RESPONSE_RESULT_OK					= 0;

	// User pressed back or canceled a dialog
	public static final int											BILLING_RESPONSE_RESULT_USER_CANCELED		= 1;

	// Billing API version is not supported for the type requested
	public static final int											BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;

	// Requested product is not available for purchase
	public static final int											BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE	= 4;

	// Invalid arguments provided to the API. This error can also indicate that
	// the application was not correctly signed or properly setup for
	// In-app Billing in Google Play, or does not have the necessary permissions
	// in its manifest
	public static final int											BILLING_RESPONSE_RESULT_DEVELOPER_ERROR	= 5;

	// Fatal error during the API action
	public static final int											BILLING_RESPONSE_RESULT_ERROR				= 6;

	// Failure to purchase since item is already owned
	public static final int											BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7;

	// Failure to consume since item is not owned
	public static final int											BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED		= 8;

	public static void consumePurchase( IInAppBillingService service, String purchaseToken )
	{
		// consume the purchase if the service is available
		if ( service != null && purchaseToken != null )
		{
			// The service's response code is ignored and failures are only logged, so the caller
			// gets no sign of whether the consume worked.
			try
			{
				// The literal 3 here, in getPurchases and in getSkuDetails is the same version as
				// BILLING_API_VERSION and has to move with it.
				service.consumePurchase( 3, FrameworkWrapper.getPackageName(), purchaseToken );
			} catch ( RemoteException e )
			{
				Log.e( "BillingBackend-GooglePlay", "consumePurchase() - Exception calling the service: " + e.getMessage() );
			}
		}
	}

	/* Invoke get Purchase request */
	public static Bundle getPurchases( IInAppBillingService service, String continueToken )
	{
		// invoke the restore purchase request
		if ( service != null )
		{
			try
			{
				return service.getPurchases( 3, FrameworkWrapper.getPackageName(), ITEM_TYPE_INAPP, continueToken );
			} catch ( RemoteException e )
			{
				Log.e( "BillingBackend-GooglePlay", "getPurchases() - Exception calling the service: " + e.getMessage() );
			}
		}
		// Reached both when there is no service and when the call fails, so callers cannot tell
		// these apart from the code.
		Bundle reponseBundle = new Bundle();
		reponseBundle.putInt( RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR );
		return reponseBundle;
	}

	public static Bundle getSkuDetails( IInAppBillingService service, HashMap<String,ItemData> skuHashMap )
	{
		Bundle skuBundleDetailsResponse = new Bundle();
		if ( service != null && skuHashMap != null )
		{
			// Only the SKU keys are sent; the ItemData values are not read here. An empty map
			// sends an empty list.
			ArrayList<String> skuList = new ArrayList<String>();
			Iterator<String> skuKeyIterator = skuHashMap.keySet().iterator();
			while ( skuKeyIterator.hasNext() )
			{
				String skuIt = skuKeyIterator.next();
				skuList.add( skuIt );
			}
			Bundle skuBundle = new Bundle();
			skuBundle.putStringArrayList( GET_SKU_DETAILS_ITEM_LIST, skuList );
			try
			{
				skuBundleDetailsResponse = service.getSkuDetails( 3, FrameworkWrapper.getPackageName(), ITEM_TYPE_INAPP, skuBundle );
			} catch ( RemoteException e )
			{
				Log.e( "BillingBackend-GooglePlay", "getSkuDetails() - Exception calling the service: " + e.getMessage() );
				// Unlike the bad-argument path, a service failure returns null rather than a
				// bundle, so callers must check for null before reading RESPONSE_CODE.
				skuBundleDetailsResponse = null;
			}
		} else
		{
			skuBundleDetailsResponse.putInt( RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR );
		}

		return skuBundleDetailsResponse;
	}

	public static int isBillingSupported( IInAppBillingService service )
	{
		// First check if the service has been initiated.
		int responseCode = BILLING_RESPONSE_RESULT_ERROR;
		try
		{
			// service not initialized, no support available
			if ( service == null )
			{
				responseCode = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
				// check support of the requested billing api version
			} else
			{
				responseCode = service.isBillingSupported( BILLING_API_VERSION, FrameworkWrapper.getPackageName(), ITEM_TYPE_INAPP );
			}
		} catch ( RemoteException e )
		{
			Log.e( "BillingBackend-GooglePlay", "isBillingSupported() - Exception calling the service: " + e.getMessage() );
		}

		return responseCode;
	}

	public static int requestPurchase( IInAppBillingService service, int requestId, String skuProduct )
	{
		int responseCode = BILLING_RESPONSE_RESULT_ERROR;
		// invoke on purchase if service is initialized
		if ( service != null && requestId >= 0 && skuProduct != null )
		{
			try
			{
				Bundle buyIntentBundle = service.getBuyIntent( BILLING_API_VERSION, FrameworkWrapper.getPackageName(), skuProduct, ITEM_TYPE_INAPP, null );
				if ( buyIntentBundle != null )
				{
					// if buy intent was proper, start intent sender
					responseCode = BillingBackendGooglePlay.getResponseCodeFromBundle( buyIntentBundle );
					if ( responseCode == BILLING_RESPONSE_RESULT_OK )
					{
						PendingIntent pendingIntent = buyIntentBundle.getParcelable( RESPONSE_BUY_INTENT );
						FrameworkWrapper.getActivity().startIntentSenderForResult( pendingIntent.getIntentSender(), requestId, null, 0, 0, 0 );
						// Zero means only that the purchase screen was started; the outcome
						// reaches the activity's onActivityResult under requestId as the request
						// code.
						return 0;
					}
				}
			} catch ( RemoteException e )
			{
				Log.e( "BillingBackend-GooglePlay", "requestPurchase() - Exception calling the service: " + e.getMessage() );
			} catch ( IntentSender.SendIntentException e )
			{
				Log.e( "BillingBackend-GooglePlay", "requestPurchase() - Exception sending the purchase intent: " + e.getMessage() );
			}
			// Any code other than OK from the buy intent is not passed on; from here the caller
			// only ever sees RESULT_ERROR, so 0, RESULT_ERROR and DEVELOPER_ERROR are the only
			// results.
			responseCode = BILLING_RESPONSE_RESULT_ERROR;
		} else
		{
			responseCode = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
		}
		return responseCode;
	}

}
