package com.hg.framework;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.games.GameHelper;

import java.util.HashMap;

/**
 * Backend for the social gaming subsystem (achievements) running on Google Play Services. It
 * shares the sign-in of {@link GooglePlayServicesWrapper} with the multiplayer backend and does its
 * work through an {@link AchievementHelper}, which reads the googleplay.map.achievement.* mappings
 * from the properties. Calls made while not signed in are dropped; the achievement cache is
 * cleared whenever a player signs in or out.
 */
public class SocialGamingBackendGooglePlay implements GameHelper.GameHelperListener, SocialGamingBackend {
	/**
	 * Tag for this class for debug output.
	 */
	public static final String LOG_TAG = "SocialGamingBackend-GooglePlay";
	/**
	 * Backend key for the "enable debug logs" setting.
	 */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";

	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final AchievementHelper mAchievementHelper;
	/**
	 * The shared Game Helper, from init() on.
	 */
	private GameHelper mGameHelper = null;

	public SocialGamingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendSettings) {
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendSettings, false);
		mAchievementHelper = new AchievementHelper(this, backendSettings, mEnableDebugLogs);
	}

	public GoogleApiClient getApiClient() {
		return mGameHelper.getApiClient();
	}

	public String getModuleIdentifier() {
		return mModuleIdentifier;
	}

	public void assertUIThread() {
		FrameworkWrapper.hgAssert(FrameworkWrapper.isRunningOnMainThread(), "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): not on the UI thread");
	}

	/**
	 * Whether a player is signed in, so that Google Play can be asked. Logs the dropped call when
	 * not.
	 */
	private boolean isAuthorized(String call) {
		boolean authorized = mGameHelper != null && mGameHelper.isSignedIn();
		if (!authorized && mEnableDebugLogs) Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): " + call + " dropped, not signed in");
		return authorized;
	}

	// ##########################################################################
	// SocialGamingBackend
	// ##########################################################################
	@Override
	public void init() {
		mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);
	}

	@Override
	public void dispose() {
		GooglePlayServicesWrapper.getInstance().detachClient(this);
	}

	@Override
	public void requestAchievements() {
		if (isAuthorized("requestAchievements")) {
			mAchievementHelper.requestAchievements();
		}
	}

	@Override
	public void setAchievementProgress(String achievementId, int currentProgress, int totalProgress) {
		if (isAuthorized("setAchievementProgress")) {
			mAchievementHelper.setAchievementProgress(achievementId, currentProgress, totalProgress);
		}
	}

	@Override
	public void showAchievements() {
		if (isAuthorized("showAchievements")) {
			mAchievementHelper.showAchievements();
		}
	}

	@Override
	public void unlockAchievement(String achievementId) {
		if (isAuthorized("unlockAchievement")) {
			mAchievementHelper.unlockAchievement(achievementId);
		}
	}

	// ##########################################################################
	// GameHelperListener
	// ##########################################################################
	@Override
	public void onClosedUI() {
	}

	@Override
	public void onPlayServicesWillStop() {
	}

	@Override
	public void onSignInFailed() {
	}

	@Override
	public void onSignInSucceeded(GameHelper helper) {
		// The cache may hold another player's achievements.
		mAchievementHelper.clearAchievementCache();
	}

	@Override
	public void onSignOut() {
		mAchievementHelper.clearAchievementCache();
	}
}
