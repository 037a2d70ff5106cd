package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * The static BillingManager class.
 * Handles all billing backend objects and forwards their results to the
 * native callback object.
 *
 *  <br><br><table class="properties">	
 *  <tr><th colspan="2">Billing-Manager</th></tr>
 *  <tr><td>billingmanager.consumable.item (String)</td><td>Identifier for an consumable item</td></tr>
 *  <tr><td>billingmanager.managed.item (String)</td><td>Identifier for an managed item</td></tr>
 *  </table>
 */
public class BillingManager {

	/**
	 * Consumable item back end key
	 */
	public final static String BACKEND_KEY_CONSUMABLE_ITEM = "billingmanager.consumable.item";
	
	/**
	 * Managed item back end key
	 */
	public final static String BACKEND_KEY_MANAGED_ITEM = "billingmanager.managed.item";

	/**
	 * Callback methods on the native side, identified by their ordinal
	 */
	public enum CallbackMethods {
		
		/**
		 * Called when requestPurchase is successful (appState & itemId &  quantity)
		 */
		CALLBACK_ON_REQUEST_PURCHASE_SUCCESS,
		
		/**
		 * Called when requestPurchase fails (appState & itemId & errorNo)
		 */
		CALLBACK_ON_REQUEST_PURCHASE_FAILURE,
		
		/**
		 * Called when a purchase has been restored (appState & itemId & quantity)
		 */
		CALLBACK_ON_TRANSACTION_RESTORED,
		
		/**
		 * Called when in-app billing is available/not available (appState & 0 | 1)
		 */
		CALLBACK_ON_INAPP_PURCHASE_SUPPORTED,
		
		/**
		 * Called when requestItemInformation is successful (appState)
		 */
		CALLBACK_ON_RECEIVED_ITEM_INFORMATION,
		
		/**
		 * Called when requested item information is available (appState & itemId & title & price)
		 */
		CALLBACK_CREATE_NATIVE_ITEM_INFORMATION
	}
	
	/**
	 * Native callback handle passed to every fire* call. It stays 0 until configure() runs, so any
	 * callback fired earlier goes to handle 0.
	 */
	private static int sCallbackObject = 0;
	
	/**
	 * HashMap of all created billing backend modules
	 */
	private static HashMap<String, BillingBackend> sBackends = new HashMap<String, BillingBackend>();

	/**
	 * Configures the billing manager (set the native callback object)
	 * 
	 * @param callbackObject
	 *            Native callback receiver.
	 */
	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	/**
	 * Create a BillingBackend module with specific properties and key
	 * 
	 * @param identifier
	 *            The backend identifier
	 * @param className
	 *            The BillingBackend class name
	 * @param properties
	 *            {@link HashMap} of properties
	 * @return Returns true if the backend was created.
	 */
	public static boolean create(String identifier, String className,
			HashMap<String, String> properties) {
		// Reflection failures come back as null and make this return false. A backend already
		// stored under the same identifier is replaced in the map and is not disposed here.
		BillingBackend backend = createBackend(identifier, className,
				properties);
		if (backend != null) {
			sBackends.put(identifier, backend);
			return true;
		}
		return false;
	}

	/**
	 * Instantiates a backend object via reflection
	 * 
	 * @param identifier
	 *            The backend identifier.
	 * @param className
	 *            The type of billing backend.
	 * @param properties
	 *            Properties for the backend
	 * @return Returns the {@link BillingBackend} instance, or null on failure.
	 */
	private static BillingBackend createBackend(String identifier,
			String className, HashMap<String, String> properties) {
		BillingBackend instance = null;
		try {
			// The class must be a BillingBackend with a public (String, HashMap) constructor.
			// getConstructor matches only public constructors with exactly these parameter types.
			Class<?> backendClass = Class.forName(className);
			Constructor<?> constructor = backendClass.getConstructor(new Class[] {
					String.class, HashMap.class });
			// An exception thrown inside the backend constructor arrives as
			// InvocationTargetException, and every caught failure leaves instance null.
			instance = (BillingBackend) constructor
					.newInstance(identifier, properties);

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return instance;
	}

	/**
	 * Closes and removes the {@link BillingBackend} with the passed
	 * identifier key on the UI-Thread.
	 * 
	 * @param identifier
	 *            The backend identifier
	 */
	public static void dispose(String identifier) {
		// The entry is removed before dispose() runs on the UI thread. Calls made in between with
		// this identifier therefore already find no backend.
		final BillingBackend backend = sBackends.remove(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	/**
	 * Callback when item information is available
	 * 
	 * @param appState
	 * @param itemId
	 * @param title
	 * @param price
	 */
	public static void fireCreateNativeItemInformation(String appState,
			String itemId, String title, String price) {
		// The native side identifies the callback by its ordinal in CallbackMethods, so reordering
		// or inserting enum constants changes the callback every native listener receives. Extra
		// values go as strings, here in the order itemId, title, price.
		NativeMessageHandler.fireNativeCallback(sCallbackObject,
				CallbackMethods.CALLBACK_CREATE_NATIVE_ITEM_INFORMATION
						.ordinal(), appState, new String[] { itemId, title,
						price });
	}

	/**
	 * Callback when in application purchase are supported (appState param as
	 * there may be multiple billing managers)
	 * 
	 * @param appState
	 * @param supported
	 */
	public static void fireOnInAppPurchaseSupported(String appState,
			boolean supported) {
		// Native receives the flag as the string "1" or "0".
		NativeMessageHandler.fireNativeCallback(sCallbackObject,
				CallbackMethods.CALLBACK_ON_INAPP_PURCHASE_SUPPORTED.ordinal(),
				appState, new String[] { supported ? "1" : "0" });
	}

	/**
	 * Callback when item information is available (appState param as there may
	 * be multiple billing managers)
	 * 
	 * @param appState
	 */
	public static void fireOnReceivedItemInformation(String appState) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject,
				CallbackMethods.CALLBACK_ON_RECEIVED_ITEM_INFORMATION.ordinal(),
				appState);
	}

	/**
	 * Callback when purchase request fails, appState param as there may be
	 * multiple billing managers.
	 * 
	 * @param appState
	 * @param itemId
	 * @param error
	 */
	public static void fireOnRequestPurchaseFailure(String appState,
			String itemId, BillingError error) {
		// The error is sent as its BillingError ordinal. Reordering BillingError changes the error
		// numbers seen on the native side, e.g. the third constant is sent as "2".
		NativeMessageHandler.fireNativeCallback(sCallbackObject,
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_FAILURE.ordinal(),
				appState, new String[] { itemId, String.valueOf(error.ordinal()) });
	}

	/**
	 * Callback when purchase request is successful (appState param as there may
	 * be multiple billing managers)
	 * 
	 * @param appState
	 * @param itemId
	 * @param quantity
	 */
	public static void fireOnRequestPurchaseSuccess(String appState,
			String itemId, int quantity) {
		// Quantity is sent as a decimal string, e.g. 3 becomes "3".
		NativeMessageHandler.fireNativeCallback(sCallbackObject,
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_SUCCESS.ordinal(),
				appState, new String[] { itemId, String.valueOf(quantity) });
	}

	/**
	 * Callback when an item has been restored (appState param as there may be
	 * multiple billing managers)
	 * 
	 * @param appState
	 * @param itemId
	 * @param quantity
	 */
	public static void fireOnTransactionRestored(String appState,
			String itemId, int quantity) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject,
				CallbackMethods.CALLBACK_ON_TRANSACTION_RESTORED.ordinal(),
				appState, new String[] { itemId, String.valueOf(quantity) });
	}

	/**
	 * Init function to execute the BillingManager initialization on the
	 * AndroidUI-Thread
	 * 
	 * @param identifier
	 *            The backend identifier
	 */
	public static void init(String identifier) {
		// An unknown identifier is ignored silently. Otherwise the call is posted to the UI thread
		// and returns before init() runs.
		final BillingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}

	/**
	 * Public interface call to check and handle in-app billing support.
	 * 
	 * @param identifier
	 *            The identifier to send back when the callback to native is
	 *            called.
	 */
	public static void requestInAppPurchaseSupported(String identifier) {
		final BillingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.isBillingSupported();
				}
			});
		} else {
			// Unlike the other request methods, an unknown identifier still gets an answer: "not
			// supported" is fired at once on the calling thread, not on the UI thread.
			fireOnInAppPurchaseSupported(identifier, false);
		}
	}

	/**
	 * Public UI-Thread call to request the available items from the billing
	 * plattform.
	 * 
	 * @param identifier
	 *            The backend identifier
	 */
	public static void requestItemInformation(String identifier) {
		final BillingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestItemInformation();
				}
			});
		}
	}

	/**
	 * Public interface call to request a purchase.
	 * 
	 * @param identifier
	 *            The identifier to send back when the callback to native is
	 *            called.
	 * @param itemId
	 *            The store item identifier.
	 */
	public static void requestPurchase(String identifier, final String itemId) {
		final BillingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// itemId is final so the posted Runnable can capture it. The purchase runs
					// later on the UI thread.
					backend.requestPurchase(itemId);
				}
			});
		}
	}

	/**
	 * Public UI-Thread call to restore the items which are bought.
	 * 
	 * @param identifier
	 *            The backend identifier
	 */
	public static void requestRestorePurchases(String identifier) {
		final BillingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestRestoreTransactions();
				}
			});
		}
	}
}
