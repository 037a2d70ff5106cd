/*
 * Sends the framework's analytics to Google Analytics through a single Tracker. The constructor
 * reads the application identifier and debug flag from the params map. init() creates the Tracker
 * from the activity's GoogleAnalytics instance, and each logging method then builds a hit with
 * HitBuilders and sends it; the debug flag only adds logcat output. Timed events live in two maps
 * keyed by event id: logTimedEvent and logTimedEventWithParameters store a start time and optional
 * action and label, and endTimedEvent removes them and sends the elapsed milliseconds as a timing
 * hit. dispose() drops the Tracker and all pending timings, so init() has to run again before
 * further sends.
 */
package com.hg.framework;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * AnalyticsManager builds instances by reflection through this (String, HashMap) constructor and
 * runs every method below on the UI thread.
 */
public class AnalyticsBackendGoogle implements AnalyticsBackend {
	private static final String BACKEND_KEY_APPLICATION_ID = "google.application.identifier";
	public static final String	BACKEND_KEY_ENABLE_DEBUG_LOGS	= "google.debug.logs";
	
	public static final String LOG_TAG = "AnalyticsBackend-Google";

	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final String mApplicationIdentifier;
	/**
	 * Null until init() and again after dispose(); every send goes through it, so the sending
	 * methods require init() to have run first.
	 */
	private Tracker		mTracker;
	/**
	 * Start time in milliseconds since the epoch for each timed event id that is still open;
	 * starting the same id again overwrites the earlier time.
	 */
	public HashMap<String, Long> mTimings = new HashMap<String,Long>();
	/**
	 * Action and label from logTimedEventWithParameters, keyed like mTimings; logTimedEvent does
	 * not touch this map, so parameters stored earlier for the same id stay and are used by
	 * endTimedEvent.
	 */
	public HashMap<String, EventParameters> mTimingParameters = new HashMap<String, EventParameters>();
	
	public AnalyticsBackendGoogle(String moduleIdentifier, HashMap<String,String> params) {
		super();
		mModuleIdentifier = moduleIdentifier;
		// Missing keys fall back to defaults: debug logs off and identifier null.
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, params, false);
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_ID, params, null);
		// A missing identifier is the only case that fails construction; through reflection the
		// exception reaches AnalyticsManager wrapped in an InvocationTargetException, so create()
		// returns false and nothing is registered.
		if (mApplicationIdentifier == null) {
			Log.e(LOG_TAG, "AnalyticsBackend-Google("+mModuleIdentifier+"): ctor()");
			Log.e(LOG_TAG, "    ERROR creating the plugin");
			if (mApplicationIdentifier == null) {
				Log.e(LOG_TAG, "    Missing application identifier, use "+BACKEND_KEY_APPLICATION_ID+"to set a valid identifier");
			}
			throw new IllegalArgumentException("Failed to create "+LOG_TAG+" module: "+mModuleIdentifier);
		}
	}
	
	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): dispose()");
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		// Clearing both maps discards timed events still open, so an endTimedEvent after dispose
		// finds nothing and sends nothing.
		mTracker = null;
		mTimings.clear();
		mTimingParameters.clear();
	}

	@Override
	public void endTimedEvent(String eventId) {
		// Both entries are removed before anything else, so each start pairs with at most one end;
		// a second end for the same id takes the not-found branch and sends nothing.
		Long timeStart = mTimings.remove(eventId);
		EventParameters params = mTimingParameters.remove(eventId);
		if (timeStart == null) {
			if (mEnableDebugLogs) {
				Log.w(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): endTimedEvent()");
				Log.w(LOG_TAG, "    Event ID: "+eventId+" not found");
			}
		} else {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): endTimedEvent()");
				Log.i(LOG_TAG, "    Event ID: "+eventId);
				Log.i(LOG_TAG, "    Event Action: "+(params != null ? params.eventAction : null));
				Log.i(LOG_TAG, "    Event Label: "+(params != null ? params.eventLabel : null));
				// Elapsed milliseconds are shown in whole seconds by long division: a start at
				// 10,000 and an end at 12,500 give 2,500 ms, printed as 2s.
				Log.i(LOG_TAG, "    Time: "+(System.currentTimeMillis() - timeStart)/1000+"s");
				Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
			}
			// Without stored parameters the event id fills both category and variable; with them,
			// the action becomes the variable and the label the label. The value is the raw
			// millisecond difference, such as 2500.
			if (params == null) {
				mTracker.send(new HitBuilders.TimingBuilder()
				.setCategory(eventId)
				.setVariable(eventId)
				.setValue(System.currentTimeMillis()-timeStart)
				.build());
			} else {
				mTracker.send(new HitBuilders.TimingBuilder()
				.setCategory(eventId)
				.setVariable(params.eventAction)
				.setLabel(params.eventLabel)
				.setValue(System.currentTimeMillis()-timeStart)
				.build());
			}
		}
	}

	@Override
	public void enterView(String viewId) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): enterView()");
			Log.i(LOG_TAG, "    View: "+viewId);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		// The screen name is set on the tracker just for this hit and reset afterwards, so later
		// event hits from the same tracker do not carry this view's name.
		mTracker.setScreenName(viewId);
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    mTracker.setScreenName(null);
	}

	@Override
	public void init() {
		// The framework activity serves as context; with debug enabled the library's own logger is
		// also raised to INFO.
		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(FrameworkWrapper.getActivity());
		if (mEnableDebugLogs) {
			analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);
		}
		// Each call to init() creates a new Tracker and replaces the previous one.
		mTracker = analytics.newTracker(mApplicationIdentifier);
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): init()");
			Log.i(LOG_TAG, "    ApplicationID: "+mApplicationIdentifier);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
	}

	@Override
	public void logEvent(String eventId) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logEvent()");
			Log.i(LOG_TAG, "    Event ID: "+eventId);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		// With no separate action, the event id serves as both category and action.
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(eventId)
		.setAction(eventId)
		.build());
	}

	@Override
	public void logEventWithParameters(String eventId, String eventAction,
			String eventLabel) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logEventWithParameters()");
			Log.i(LOG_TAG, "    Event Category: "+eventId);
			Log.i(LOG_TAG, "    Event Action: "+eventAction);
			Log.i(LOG_TAG, "    Event Label: "+eventLabel);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(eventId)
		.setAction(eventAction)
		.setLabel(eventLabel)
		.build());
	}
	
	@Override
	public void logEventWithParametersAndValue(String eventId,
			String eventAction, String eventLabel, int value) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logEventWithParametersAndValue()");
			Log.i(LOG_TAG, "    Event Category: "+eventId);
			Log.i(LOG_TAG, "    Event Action: "+eventAction);
			Log.i(LOG_TAG, "    Event Label: "+eventLabel);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		// Same hit as logEventWithParameters plus the integer value, which the debug log above
		// does not print.
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(eventId)
		.setAction(eventAction)
		.setLabel(eventLabel)
		.setValue(value)
		.build());
	}
	@Override
	public void logEventWithValue(String eventId, int value) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logEventWithValue()");
			Log.i(LOG_TAG, "    Event ID: "+eventId);
			Log.i(LOG_TAG, "    Event Value: "+value);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		// Id as both category and action, as in logEvent, with the value attached.
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(eventId)
		.setAction(eventId)
		.setValue(value)
		.build());
	}

	@Override
	public void logTimedEvent(String eventId) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logTimedEvent()");
			Log.i(LOG_TAG, "    Event ID: "+eventId);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		// Only the start time is stored; nothing is sent until endTimedEvent.
		mTimings.put(eventId, System.currentTimeMillis());
	}

	@Override
	public void logTimedEventWithParameters(String eventId,
			String eventAction, String eventLabel) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logTimedEventWithParameters()");
			Log.i(LOG_TAG, "    Event Category: "+eventId);
			Log.i(LOG_TAG, "    Event Action: "+eventAction);
			Log.i(LOG_TAG, "    Event Label: "+eventLabel);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		mTimings.put(eventId, System.currentTimeMillis());
		// Stored next to the start time so endTimedEvent can send them as the timing variable and
		// label.
		mTimingParameters.put(eventId,  new EventParameters(eventAction, eventLabel));
	}

	@Override
	public void trackEcommerceEvent(String orderId, String storeName,
			double price, String itemIdentifier, String itemName,
			String itemCurrency, int quantity) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): trackEcommerceEvent()");
			Log.i(LOG_TAG, "    OrderID: "+orderId);
			Log.i(LOG_TAG, "    Store: "+storeName);
			Log.i(LOG_TAG, "    Price: "+price);
			Log.i(LOG_TAG, "    Currency: "+itemCurrency);
			Log.i(LOG_TAG, "    Quantity: "+quantity);
			Log.i(LOG_TAG, "    Item: "+itemIdentifier);
			Log.i(LOG_TAG, "    Name: "+itemName);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		// The transaction revenue is price times quantity, e.g. 0.99 × 3 gives 2.97, with tax and
		// shipping fixed at 0, while the item hit below carries the unit price and the quantity;
		// both hits share orderId.
		Map<String, String> transactionParamMap = new HitBuilders.TransactionBuilder()
        		.setTransactionId(orderId)
        		.setAffiliation(storeName)
        		.setRevenue(price * quantity)
        		.setTax(0)
        		.setShipping(0)
        		.setCurrencyCode(itemCurrency)
        		.build();

		// Store the transaction using the Google Analytics client.
		mTracker.send(transactionParamMap);
		
		// Create parameters for the item.
		Map<String, String> itemParamMap = new HitBuilders.ItemBuilder()
          		.setTransactionId(orderId)
          		.setName(itemName)
          		.setSku(itemIdentifier)
          		.setPrice(price)
          		.setCurrencyCode(itemCurrency)
          		.setQuantity(quantity)
          		.build();

		// Store the item using the Google Analytics client.
		mTracker.send(itemParamMap);
	}

	/**
	 * Holds the action and label of one open timed event until endTimedEvent reads them back.
	 */
	private static class EventParameters {
		public String eventAction;
		public String eventLabel;
		public EventParameters(String eventAction, String eventLabel) {
			this.eventAction = eventAction;
			this.eventLabel = eventLabel;
		}
	}
}
