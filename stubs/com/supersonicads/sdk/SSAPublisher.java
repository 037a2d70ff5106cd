package com.supersonicads.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Supersonic SDK's publisher. It answers from the network's settings
 * in {@link #campaigns} on the main thread, as network answers come, and holds the answers while
 * the activity is paused. The extra parameters are taken and not used; crediting the game's reward
 * server is the network's server's business, not the SDK's.
 */
public class SSAPublisher {

	/** The network's settings: the video campaigns' credits per application key; an unknown key fails. */
	public static final HashMap<String, int[]> campaigns = new HashMap<String, int[]>();

	Activity mActivity;
	boolean mReleased;
	private boolean mPaused;
	private final ArrayList<Runnable> mHeldAnswers = new ArrayList<Runnable>();
	private OnRewardedVideoListener mVideoListener;
	private int[] mVideoCampaigns;
	private OnOfferWallListener mWallListener;

	SSAPublisher(Activity activity) {
		mActivity = activity;
	}

	private void answer(final Runnable answer) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mPaused) {
					mHeldAnswers.add(answer);
				} else if (!mReleased) {
					answer.run();
				}
			}
		});
	}

	/** Answers with the application's video campaigns, or fails for an application the network does not know. */
	public void initRewardedVideo(final String applicationKey, String userId, Map<String, String> extraParameters, final OnRewardedVideoListener listener) {
		mVideoListener = listener;
		mVideoCampaigns = campaigns.get(applicationKey);
		final int[] videoCampaigns = mVideoCampaigns;
		answer(new Runnable() {
			@Override
			public void run() {
				if (videoCampaigns == null) {
					listener.onRVInitFail("Unknown application key: " + applicationKey);
				} else {
					listener.onRVInitSuccess(new AdUnitsReady(videoCampaigns));
				}
			}
		});
	}

	/** Plays the first campaign's video to its end: it is credited, then closed. */
	public void showRewardedVideo() {
		final OnRewardedVideoListener listener = mVideoListener;
		final int[] videoCampaigns = mVideoCampaigns;
		if ((listener == null) || (videoCampaigns == null) || (videoCampaigns.length == 0)) {
			return;
		}
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onRVAdCredited(videoCampaigns[0]);
				listener.onRVAdClosed();
			}
		});
	}

	/** Shows the offer wall screen for the application and user; the user closes it by leaving it. */
	public void showOfferWall(String applicationKey, String userId, Map<String, String> extraParameters, final OnOfferWallListener listener) {
		mWallListener = listener;
		SSAOfferWallActivity.sPublisher = this;
		mActivity.startActivity(new Intent(mActivity, SSAOfferWallActivity.class).putExtra(SSAOfferWallActivity.EXTRA_TITLE, "Offers of " + applicationKey + " for " + userId));
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onOWShowSuccess();
			}
		});
	}

	/** The offer wall screen has closed. */
	void offerWallClosed() {
		final OnOfferWallListener listener = mWallListener;
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onOWAdClosed();
			}
		});
	}

	public void onPause(Activity activity) {
		mPaused = true;
	}

	public void onResume(Activity activity) {
		mPaused = false;
		for (Runnable answer : mHeldAnswers) {
			answer(answer);
		}
		mHeldAnswers.clear();
	}

	/** Ends the publisher: answers still to come are dropped. */
	public void release(Activity activity) {
		mReleased = true;
	}
}
