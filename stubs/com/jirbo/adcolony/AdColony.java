package com.jirbo.adcolony;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hg.stubs.AdScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the AdColony SDK (com.jirbo.adcolony), with only the members
 * InterstitialBackendAdColony calls, and the ad network's settings of a zone ({@link #setZone}),
 * which test or example code sets. configure takes the app's zones and a moment later, on the main
 * looper, tells the availability listeners which of them have views left. A shown video covers
 * the activity in a dialog and plays for a moment, counted only while AdColony is not paused. At
 * its end it uses up one view of its zone, a V4VC video pays the zone's reward to the V4VC
 * listeners, and the ad's listener hears its attempt finished.
 */
public class AdColony {

	/** How long loading the zones' videos takes. */
	public static final long LOAD_MILLIS = 500;
	/** How long a video plays. */
	public static final long VIDEO_MILLIS = 5000;

	private static final String LOG_TAG = "AdColony";

	/** The ad network's settings of a zone and the views it has left. */
	static class Zone {
		int views = Integer.MAX_VALUE;
		String rewardName;
		int rewardAmount;
	}

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final Map<String, Zone> sZones = new HashMap<String, Zone>();
	private static final Set<String> sConfiguredZones = new HashSet<String>();
	private static final List<AdColonyAdAvailabilityListener> sAvailabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
	private static final List<AdColonyV4VCListener> sV4VCListeners = new ArrayList<AdColonyV4VCListener>();

	static Activity sActivity;
	private static boolean sPaused;
	/** The ad whose video plays and its dialog, null when none plays. */
	private static AdColonyAd sPlaying;
	private static Dialog sDialog;

	private static final Runnable sVideoEnds = new Runnable() {
		@Override
		public void run() {
			videoEnded();
		}
	};

	/**
	 * The ad network's settings of a zone: the views it has left (unlimited until set) and, for a
	 * V4VC zone, the reward a played video pays (name null: not a V4VC zone).
	 */
	public static void setZone(String zoneId, int views, String rewardName, int rewardAmount) {
		Zone zone = zone(zoneId);
		zone.views = views;
		zone.rewardName = rewardName;
		zone.rewardAmount = rewardAmount;
	}

	/** Starts AdColony on the activity, which runs in the foreground. */
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		sActivity = activity;
		sPaused = false;
		Log.i(LOG_TAG, "configured app " + appId + " (" + clientOptions + ") with " + zoneIds.length + " zones");
		for (final String zoneId : zoneIds) {
			sConfiguredZones.add(zoneId);
			sHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					reportAvailability(zoneId);
				}
			}, LOAD_MILLIS);
		}
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		if (!sAvailabilityListeners.contains(listener)) {
			sAvailabilityListeners.add(listener);
		}
	}

	public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		sAvailabilityListeners.remove(listener);
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		if (!sV4VCListeners.contains(listener)) {
			sV4VCListeners.add(listener);
		}
	}

	public static void removeV4VCListener(AdColonyV4VCListener listener) {
		sV4VCListeners.remove(listener);
	}

	public static int getRemainingV4VCForZone(String zoneId) {
		Zone zone = zone(zoneId);
		return zone.rewardName != null ? zone.views : 0;
	}

	/** Pauses the video that plays. */
	public static void pause() {
		sPaused = true;
		sHandler.removeCallbacks(sVideoEnds);
	}

	/** Plays on the video that was paused. */
	public static void resume(Activity activity) {
		sActivity = activity;
		sPaused = false;
		sHandler.removeCallbacks(sVideoEnds);
		if (sPlaying != null) {
			sHandler.postDelayed(sVideoEnds, VIDEO_MILLIS);
		}
	}

	static Zone zone(String zoneId) {
		Zone zone = sZones.get(zoneId);
		if (zone == null) {
			zone = new Zone();
			sZones.put(zoneId, zone);
		}
		return zone;
	}

	static boolean isZoneAvailable(String zoneId) {
		return sConfiguredZones.contains(zoneId) && zone(zoneId).views > 0;
	}

	private static void reportAvailability(String zoneId) {
		boolean available = isZoneAvailable(zoneId);
		for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(sAvailabilityListeners)) {
			listener.onAdColonyAdAvailabilityChange(available, zoneId);
		}
	}

	static void play(AdColonyAd ad) {
		if (sPlaying != null || sActivity == null) {
			ad.attemptFinished();
			return;
		}
		sPlaying = ad;
		sDialog = AdScreen.show(sActivity, Color.rgb(128, 0, 160));
		Log.i(LOG_TAG, "video of zone " + ad.mZoneId + " plays");
		if (ad.mListener != null) {
			ad.mListener.onAdColonyAdStarted(ad);
		}
		if (!sPaused) {
			sHandler.postDelayed(sVideoEnds, VIDEO_MILLIS);
		}
	}

	private static void videoEnded() {
		AdColonyAd ad = sPlaying;
		sPlaying = null;
		sDialog.dismiss();
		sDialog = null;
		Zone zone = zone(ad.mZoneId);
		zone.views--;
		Log.i(LOG_TAG, "video of zone " + ad.mZoneId + " ended, " + zone.views + " views left");
		if (ad instanceof AdColonyV4VCAd && zone.rewardName != null) {
			AdColonyV4VCReward reward = new AdColonyV4VCReward(true, zone.rewardName, zone.rewardAmount);
			for (AdColonyV4VCListener listener : new ArrayList<AdColonyV4VCListener>(sV4VCListeners)) {
				listener.onAdColonyV4VCReward(reward);
			}
			((AdColonyV4VCAd)ad).rewarded(reward);
		}
		if (zone.views == 0) {
			reportAvailability(ad.mZoneId);
		}
		ad.attemptFinished();
	}
}
