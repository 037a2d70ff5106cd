package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.games.GamesResult;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for Games.Achievements of Google Play games: the achievements part of the
 * in-memory game service. It holds the game's achievements as the console would (the test or
 * example defines them) and the signed-in player's progress, unlocks them and sets their steps.
 * Loads answer through a real PendingResult on the main looper.
 */
public class Achievements {
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	private final LinkedHashMap<String, Achievement> mAchievements = new LinkedHashMap<String, Achievement>();
	private boolean mOffline = false;

	public static class LoadAchievementsResult extends GamesResult {
		private final AchievementBuffer mAchievements;

		LoadAchievementsResult(int statusCode, AchievementBuffer achievements) {
			super(statusCode);
			mAchievements = achievements;
		}

		public AchievementBuffer getAchievements() {
			return mAchievements;
		}
	}

	/** Stand-in only: an achievement of the game, as defined in the console. */
	public void define(Achievement achievement) {
		mAchievements.put(achievement.getAchievementId(), achievement);
	}

	/** Stand-in only: the achievement of this id, or null. */
	public Achievement get(String achievementId) {
		return mAchievements.get(achievementId);
	}

	/** Stand-in only: while the device is offline, loads fail with a network error. */
	public void setOffline(boolean offline) {
		mOffline = offline;
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		if (!client.isConnected()) {
			return PendingResults.immediatePendingResult(new LoadAchievementsResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, new AchievementBuffer(new ArrayList<Achievement>())));
		}
		if (mOffline) {
			return PendingResults.immediatePendingResult(new LoadAchievementsResult(GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA, new AchievementBuffer(new ArrayList<Achievement>())));
		}
		return PendingResults.immediatePendingResult(new LoadAchievementsResult(GamesStatusCodes.STATUS_OK, new AchievementBuffer(new ArrayList<Achievement>(mAchievements.values()))));
	}

	/** Unlocks a known achievement of the signed-in player. */
	public void unlock(GoogleApiClient client, String achievementId) {
		Achievement achievement = mAchievements.get(achievementId);
		if (client.isConnected() && achievement != null) {
			achievement.unlock();
		}
	}

	/** Sets the steps of a known incremental achievement of the signed-in player (upward only). */
	public void setSteps(GoogleApiClient client, String achievementId, int numSteps) {
		Achievement achievement = mAchievements.get(achievementId);
		if (client.isConnected() && achievement != null && achievement.getType() == Achievement.TYPE_INCREMENTAL) {
			achievement.setSteps(numSteps);
		}
	}

	/** The screen of the player's achievements. */
	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}
}
