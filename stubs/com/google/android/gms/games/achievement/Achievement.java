package com.google.android.gms.games.achievement;

/**
 * Stand-in for com.google.android.gms.games.achievement.Achievement of Google Play games:
 * one of the game's achievements and the signed-in player's progress in it.
 */
public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String mAchievementId;
	private final String mName;
	private final int mType;
	private final int mTotalSteps;
	private int mCurrentSteps = 0;
	private int mState = STATE_REVEALED;

	/** A locked achievement; totalSteps counts for an incremental one only. */
	public Achievement(String achievementId, String name, int type, int totalSteps) {
		mAchievementId = achievementId;
		mName = name;
		mType = type;
		mTotalSteps = totalSteps;
	}

	public String getAchievementId() {
		return mAchievementId;
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public int getState() {
		return mState;
	}

	public int getCurrentSteps() {
		return mCurrentSteps;
	}

	public int getTotalSteps() {
		return mTotalSteps;
	}

	void unlock() {
		mState = STATE_UNLOCKED;
	}

	/** Steps only move upward, up to the total, which unlocks. */
	void setSteps(int steps) {
		mCurrentSteps = Math.max(mCurrentSteps, Math.min(steps, mTotalSteps));
		if (mCurrentSteps == mTotalSteps) {
			unlock();
		}
	}
}
