package com.hg.framework;

/**
 * A social gaming service (achievements) behind {@link SocialGamingManager}. The manager creates it
 * by reflection with a public (String moduleIdentifier, HashMap properties) constructor and calls
 * every method on the UI thread. Results go back through the manager's fire* methods.
 */
public interface SocialGamingBackend {

	public void dispose();

	public void init();

	public void requestAchievements();

	public void setAchievementProgress(String achievementId, int currentProgress, int totalProgress);

	public void showAchievements();

	public void unlockAchievement(String achievementId);
}
