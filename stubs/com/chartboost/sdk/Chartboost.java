package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.hg.stubs.AdScreen;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK (com.chartboost.sdk), with only the members
 * InterstitialBackendChartboost calls. A session runs from startWithAppId until onDestroy. In it,
 * an interstitial cached for a location is filled a moment later on the main looper; without one
 * the cache request fails. A shown interstitial covers the activity in a dialog, and the user
 * closes it a moment later, counted only while the activity is in the foreground (from onStart or
 * onResume to onPause or onStop). Every result goes to the delegate.
 */
public class Chartboost {

	/** How long loading an interstitial takes. */
	public static final long LOAD_MILLIS = 500;
	/** How long the user looks at a shown interstitial before closing it. */
	public static final long VIEW_MILLIS = 3000;

	private static final String LOG_TAG = "Chartboost";

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final Set<String> sCached = new HashSet<String>();

	private static Activity sActivity;
	/** The app of the running session, null when none runs. */
	private static String sAppId;
	private static ChartboostDelegate sDelegate;
	private static boolean sForeground;
	private static boolean sLogging;

	/** The location of the interstitial on screen and its dialog, null when none is shown. */
	private static String sShownLocation;
	private static Dialog sDialog;

	private static final Runnable sUserCloses = new Runnable() {
		@Override
		public void run() {
			closeInterstitial();
		}
	};

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		sActivity = activity;
		sAppId = appId;
		log("session started for app " + appId);
	}

	/** The stand-in shows every impression in a dialog over the activity, whichever way it is told. */
	public static void setImpressionsUseActivities(boolean useActivities) {
	}

	/** The backend turns auto-caching off; this stand-in caches only when asked. */
	public static void setAutoCacheAds(boolean autoCacheAds) {
	}

	public static void setDelegate(ChartboostDelegate delegate) {
		sDelegate = delegate;
	}

	public static void setLoggingLevel(CBLogging.Level level) {
		sLogging = level == CBLogging.Level.INTEGRATION;
	}

	public static void onCreate(Activity activity) {
		sActivity = activity;
	}

	public static void onStart(Activity activity) {
		setForeground(true);
	}

	public static void onResume(Activity activity) {
		setForeground(true);
	}

	public static void onPause(Activity activity) {
		setForeground(false);
	}

	public static void onStop(Activity activity) {
		setForeground(false);
	}

	/** Ends the session: the interstitial on screen goes without a callback, and the cache is emptied. */
	public static void onDestroy(Activity activity) {
		setForeground(false);
		if (sDialog != null) {
			sDialog.dismiss();
		}
		sDialog = null;
		sShownLocation = null;
		sCached.clear();
		sActivity = null;
		sAppId = null;
		log("session ended");
	}

	public static boolean hasInterstitial(String location) {
		return sCached.contains(location);
	}

	public static void cacheInterstitial(final String location) {
		final boolean sessionStarted = sAppId != null;
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!sessionStarted) {
					log("no session: startWithAppId must come before cacheInterstitial(" + location + ")");
					if (sDelegate != null) {
						sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
					}
				} else {
					sCached.add(location);
					log("interstitial cached for " + location);
					if (sDelegate != null) {
						sDelegate.didCacheInterstitial(location);
					}
				}
			}
		}, LOAD_MILLIS);
	}

	public static void showInterstitial(String location) {
		if (sShownLocation != null || sActivity == null || !sCached.remove(location)) {
			log("no interstitial to show for " + location);
			return;
		}
		sShownLocation = location;
		sDialog = AdScreen.show(sActivity, Color.rgb(255, 140, 0));
		log("interstitial shown for " + location);
		if (sDelegate != null) {
			sDelegate.didDisplayInterstitial(location);
		}
		setForeground(sForeground);
	}

	/** Starts or stops the user's moment of looking at the interstitial on screen. */
	private static void setForeground(boolean foreground) {
		sForeground = foreground;
		sHandler.removeCallbacks(sUserCloses);
		if (foreground && sShownLocation != null) {
			sHandler.postDelayed(sUserCloses, VIEW_MILLIS);
		}
	}

	private static void closeInterstitial() {
		String location = sShownLocation;
		sDialog.dismiss();
		sDialog = null;
		sShownLocation = null;
		log("interstitial closed for " + location);
		if (sDelegate != null) {
			sDelegate.didDismissInterstitial(location);
		}
	}

	private static void log(String message) {
		if (sLogging) {
			Log.i(LOG_TAG, message);
		}
	}
}
