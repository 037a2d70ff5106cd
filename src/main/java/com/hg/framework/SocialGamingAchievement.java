package com.hg.framework;

/**
 * One achievement as the engine gets it: its identifier, its progress of the total and whether it
 * is unlocked. A standard achievement has the total 1.
 */
public class SocialGamingAchievement {
	public String achievementIdentifier;
	public int currentProgress;
	public int totalProgress;
	public boolean isUnlocked;

	public SocialGamingAchievement(String achievementIdentifier, int currentProgress, int totalProgress, boolean isUnlocked) {
		this.achievementIdentifier = achievementIdentifier;
		this.currentProgress = currentProgress;
		this.totalProgress = totalProgress;
		this.isUnlocked = isUnlocked;
	}
}
