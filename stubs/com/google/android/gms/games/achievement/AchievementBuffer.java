package com.google.android.gms.games.achievement;

import com.google.android.gms.games.GamesBuffer;

import java.util.List;

/**
 * Stand-in for com.google.android.gms.games.achievement.AchievementBuffer of Google Play games.
 */
public class AchievementBuffer extends GamesBuffer<Achievement> {

	public AchievementBuffer(List<Achievement> achievements) {
		super(achievements);
	}
}
