package com.hg.framework;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * @ingroup Framework_Android_Classes_AchievementHelper
 * @brief Android: A class for handling achievements.
 * @details This class acts as a wrapper for requesting, unlocking and submitting achievements.
 * It also provides means for caching achievements.
 */
public class AchievementHelper {
	private boolean mEnableDebugLogs = false;		// Flag whether or not extended debug logs are active.

	private SocialGamingBackendGooglePlay mBackend;	// Reference to the SocialGamingBackendGooglePlay instance which created this AchievementHelper.

	/// Cache variables.
	private boolean mAchievementCacheLoaded = false;	// Flag whether or not the achievement cache has been loaded.
	/**
	 * null means no load has started, the cache was cleared or the last load failed. Non-null
	 * while mAchievementCacheLoaded is false means a load is in flight.
	 */
	private ArrayList<SocialGamingAchievement> mAchievementCache = null;	// Cache for caching achievement data.

	/// Cached calls.
	private ArrayList<CachedAchievementCall> mPendingSetAchievementProgressCalls = new ArrayList<CachedAchievementCall>();	// Cache for caching setAchievementProgress() calls.
	/**
	 * This is a single flag, so several requests made before loading finishes produce only one
	 * OnAchievementsReceived event.
	 */
	private boolean mHasPendingRequestAchievementCall = false;															// Flag whether or not a requestAchievements() call was cached.

	/// Achievement mapping.
	// This is necessary to differentiate between backend achievements.
	private HashMap<String, String> mAchievementMappings = new HashMap<String, String>();

	/**
	 * @brief This constructor creates a new AchievementHelper.
	 * @details This constructor creates a new AchievementHelper. It will read AchievementMappings from the provided properties
	 * hashmap (properties must contain googleplay.map.achievement.).
	 * @param backend SocialGamingBackendGooglePlay instance which created this AchievementHelper.
	 * @param properties Hashmap of properties to read AchievementMappings from.
	 * @param enableLogging Flag whether or not extended debug logs are active.
	 */
	public AchievementHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> properties, boolean enableLogging) {
		mBackend = backend;

		// Create the AchievementMappings.
		mEnableDebugLogs = enableLogging;
		if(mEnableDebugLogs)
			Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Achievement Mappings:");
		for(String propertyKey : properties.keySet()) {
			// Matching uses contains(), so text may precede the prefix. Example:
			// "googleplay.map.achievement.first_win" yields the key "first_win", taken from index
			// 0 + 27, the prefix length.
			if(propertyKey.contains("googleplay.map.achievement.")) {
				final int KEY_PREFIX_LENGTH =  "googleplay.map.achievement.".length();
				int keyStart =  propertyKey.indexOf("googleplay.map.achievement.");
				// The value is looked up under the key as it is. If getStringProperty() returns
				// null, the entry is skipped.
				String value = FrameworkWrapper.getStringProperty(propertyKey, properties, null);
				if(value != null) {
					String key = propertyKey.substring(keyStart + KEY_PREFIX_LENGTH);
					mAchievementMappings.put(key, value);

					// Write debug log.
					if(mEnableDebugLogs) {
						Log.i("SocialGamingBackend-GooglePlay", "    " + key + " -> " + value);
					}
				}
			}
		}
	}

	/**
	 * @brief This functions begins to asynchronously load the achievement Cache.
	 */
	// This will be called when an achievement is either requested, or set and the cache isn't loaded.
	// Depending on if requestAchievements() or setAchievementProgress() was called, there will either be a cached call or not.
	private void generateAchievementCache() {
		// Allocate cache. The load fills only this list.
		final ArrayList<SocialGamingAchievement> cache = new ArrayList<SocialGamingAchievement>();
		mAchievementCache = cache;

		// Load achievment cache.
		PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(mBackend.getApiClient(), true);
		result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
			@Override
			public void onResult(Achievements.LoadAchievementsResult achievements) {
				// Write debug log message.
				if(mEnableDebugLogs) {
					Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onAchievementsLoaded()");
					Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + achievements.getStatus().getStatusCode());
					Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				// Handle the loaded achievements.
				int statusCode = achievements.getStatus().getStatusCode();
				AchievementBuffer buffer = achievements.getAchievements();

				// The cache was cleared in the meantime, and maybe a new load has started.
				if(mAchievementCache != cache) {
					buffer.close();
					return;
				}

				// On any other status the cache is reset to null and the loaded flag stays false.
				// The queued calls wait, and the next call starts a new load.
				if(statusCode == GamesStatusCodes.STATUS_OK) {
					int numAchievements = buffer.getCount();

					if(mEnableDebugLogs)
						Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): AchievementCount: " + numAchievements);

					// Add Achievements to the shown achivement list.
					for(int i = 0; i < numAchievements; ++i) {
						final Achievement achievement = buffer.get(i);

						// This is a incremental achievement, so we set currentProgress
						// and totalProgress accordingly.
						GooglePlayAchievement socialAchievement;
						if(achievement.getType() == Achievement.TYPE_INCREMENTAL) {
							socialAchievement = new GooglePlayAchievement(achievement, achievement.getCurrentSteps(), achievement.getTotalSteps());

							// Write debug message.
							if(mEnableDebugLogs)
								Log.i("SocialGamingBackend-GooglePlay",	"    Incremental Achievement: " + achievement.getName() + " (" + achievement.getAchievementId() + ") Progress: " + achievement.getCurrentSteps() + "/" + achievement.getTotalSteps() + " State: " + achievement.getState());
						}
						else {
							// This is a standard (unlocking) achievement, its progress is 1 of 1 when unlocked and 0 of 1 otherwise.
							socialAchievement = new GooglePlayAchievement(achievement, achievement.getState() == Achievement.STATE_UNLOCKED ? 1 : 0, 1);
							Log.i("SocialGamingBackend-GooglePlay", "    Standard Achievement: " + achievement.getName() + " (" + achievement.getAchievementId() + ") State: " + achievement.getState());
						}
						socialAchievement.isUnlocked = (achievement.getState() == Achievement.STATE_UNLOCKED);

						mAchievementCache.add(socialAchievement);
					}

					// The loaded flag must be set before the queued calls are replayed. execute()
					// re-enters setAchievementProgress(), which would otherwise queue each call
					// again into the list being iterated.
					mAchievementCacheLoaded = true;

					// Call all cached setAchievement() calls.
					for(int i = 0; i < mPendingSetAchievementProgressCalls.size(); ++i) {
						mPendingSetAchievementProgressCalls.get(i).execute();
					}
					mPendingSetAchievementProgressCalls.clear();

					// If there was a pending call to requestAchievements() it is processed now.
					if(mHasPendingRequestAchievementCall)
						requestAchievements();

					// This is reset after the replay. requestAchievements() sees the loaded flag
					// set, so it fires instead of setting the flag again.
					mHasPendingRequestAchievementCall = false;
				}
				else {
					mAchievementCache = null;
				}

				// GooglePlayAchievement copies the id, steps, state and type in its constructor,
				// so closing the buffer leaves the cached entries usable.
				buffer.close();
			}
		});
	}

	/**
	 * @brief Gets the Google Play achievement id from the provided achievement id.
	 * @param achievementId Achievement id to map.
	 * @return Returns the id of the achivement as it is known by Google Play.
	 */
	private String getMappedAchievementId(String achievementId) {
		String mappedId = mAchievementMappings.get(achievementId);
		// Ids without a mapping pass through unchanged.
		return mappedId != null ? mappedId : achievementId;
	}

	/**
	 * @brief Gets the original achievement id from the provided achievement id.
	 * @param achievementId Achievement id to demap.
	 * @return Returns the original achievement id.
	 */
	private String getOriginalAchievementId(String achievementId) {
		// This is a linear reverse lookup. If two keys map to the same Google id, the one found
		// first wins, and HashMap order is unspecified.
		Set<String> keys = mAchievementMappings.keySet();
		for(String key : keys) {
			if(mAchievementMappings.get(key).equals(achievementId))
				return key;
		}
		return achievementId;
	}

	/**
	 * @brief Clears the achievement cache.
	 * @details Clears the achievement cache, the loaded flag and all pending cached calls.
	 * Has to be called on the UI-Thread.
	 */
	public void clearAchievementCache() {
		// Only this method asserts the UI thread. Its resets must not interleave with the load
		// callback.
		mBackend.assertUIThread();

		mAchievementCache = null;
		mAchievementCacheLoaded = false;
		mHasPendingRequestAchievementCall = false;
		mPendingSetAchievementProgressCalls.clear();
	}

	/**
	 * @brief Implements requestAchievements() socialgamingbackend call.
	 * @details Implements requestAchievements() socialgamingbackend call. If the cached achievements
	 * are loaded, this call will fire OnAchievementsReceived events immediately, otherwise the call
	 * is remembered and processed once the cache has been loaded.
	 */
	public void requestAchievements() {
		if(!mAchievementCacheLoaded) {
			mHasPendingRequestAchievementCall = true;

			// Cache is invalid, reload it.
			if(mAchievementCache == null) {
				generateAchievementCache();
			}
			return;
		}

		SocialGamingManager.fireOnAchievementsReceived(mBackend.getModuleIdentifier(), mAchievementCache);
	}

	/**
	 * @brief Implements the setAchievementProgress() socialgamingbackend call.
	 * @details Implements the setAchievementProgress() socialgamingbackend call. A currentProgress reaching totalProgress will unlock the Achievement.
	 * @param achievementId Achievement id for which the achievement progress should be set.
	 * @param currentProgress Current progress value of the achievement.
	 * @param totalProgress Total progress value of the achievement.
	 */
	public void setAchievementProgress(String achievementId, int currentProgress, int totalProgress) {
		if(mAchievementCacheLoaded) {
			String googleAchievementId = getMappedAchievementId(achievementId);

			// Cache is valid. Check if the achievement was allready unlocked.
			int length = mAchievementCache.size();
			GooglePlayAchievement googleAchievement;

			// Find the achievement in the cache.
			for(int i = 0; i < length; ++i) {
				googleAchievement = (GooglePlayAchievement)mAchievementCache.get(i);
				// Cached entries hold the original ids from getOriginalAchievementId(), so the
				// match uses the caller's id, not the mapped Google id.
				if(achievementId.equals(googleAchievement.getAchievementId())) {
					if(!googleAchievement.isUnlocked) {
						// Achievement is still locked, so we set it's progress.
						switch(googleAchievement.getAchievementType()) {
						case Achievement.TYPE_STANDARD:
							// The submitted event fires for every call on a locked achievement,
							// even when the progress does not unlock it.
							SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
							if(currentProgress >= totalProgress) {
								// We will now begin to actually report this achievement to Google Play.
								if(mEnableDebugLogs) {
									Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.unlock()");
									Log.i("SocialGamingBackend-GooglePlay", "    AchievementID: " + achievementId);
									Log.i("SocialGamingBackend-GooglePlay", "    Google AchievementID: " + googleAchievementId);
									Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
								}
								// The entry is marked unlocked, 1 of 1 as a loaded one, before the
								// request, so repeated calls for it only fire the submitted event.
								googleAchievement.isUnlocked = true;
								googleAchievement.currentProgress = googleAchievement.totalProgress;
								Games.Achievements.unlock(mBackend.getApiClient(), googleAchievementId);

								SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
							}
							break;
						case Achievement.TYPE_INCREMENTAL:
							SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

							// Only progress above the cached value is sent. Equal or lower
							// progress fires the submitted event only. setSteps() sets an absolute
							// step count, so sending the caller's value directly is correct.
							if(currentProgress > googleAchievement.currentProgress) {
								// We will now begin to actually report this achievement to Google Play.
								if(mEnableDebugLogs) {
									Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.increment()");
									Log.i("SocialGamingBackend-GooglePlay", "    AchievementID: " + achievementId);
									Log.i("SocialGamingBackend-GooglePlay", "    Google AchievementID: " + googleAchievementId);
									Log.i("SocialGamingBackend-GooglePlay", "    NumSteps: " + currentProgress);
									Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
								}
								Games.Achievements.setSteps(mBackend.getApiClient(), googleAchievementId, currentProgress);
								googleAchievement.currentProgress = currentProgress;

								if(currentProgress >= totalProgress) {
									googleAchievement.isUnlocked = true;
									SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
								}
							}
							break;
						default:
							SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
							break;
						}
					}
					else {
						SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
					}
					return;
				}
			}

			// An id that is not in the loaded cache is dropped silently, and no event fires for
			// it.
			return;
		}

		// Cache isn't valid. We have to cache this setAchievementProgress() call.
		mPendingSetAchievementProgressCalls.add(new CachedAchievementCall(achievementId, currentProgress, totalProgress));

		// And if the cache isn't loading, we preload it.
		if(mAchievementCache == null) {
			generateAchievementCache();
		}
	}

	/**
	 * @brief Implements the showAchievements() socialgamingbackend call.
	 * @details Implements the showAchievements() socialgamingbackend call. This starts the
	 * Google Play achievements UI.
	 */
	public void showAchievements() {
		Intent achievementsIntent = Games.Achievements.getAchievementsIntent(mBackend.getApiClient());
		int requestCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
		FrameworkWrapper.getActivity().startActivityForResult(achievementsIntent, requestCode);
	}

	/**
	 * @brief Implements unlockAchievement() socialgamingbackend call.
	 * @details Implements unlockAchievement() socialgamingbackend call. This is a shortcut
	 * for setting the achievement progress to 1 of 1.
	 * @param achievementId Achievement that will get unlocked.
	 */
	public void unlockAchievement(String achievementId) {
		// This reaches setAchievementProgress(), so it is queued as well while the cache is not
		// loaded.
		setAchievementProgress(achievementId, 1, 1);
	}

	// This class represents an achievement received from Google Play that also gets its achievement type cached.
	private class GooglePlayAchievement extends SocialGamingAchievement {
		private int mAchievementType;

		public GooglePlayAchievement(Achievement achievement, int currentSteps, int totalSteps) {
			// The cache stores the original id so that events and lookups use the ids the game
			// passed in.
			super(getOriginalAchievementId(achievement.getAchievementId()), currentSteps, totalSteps, achievement.getState() == Achievement.STATE_UNLOCKED);
			this.mAchievementType = achievement.getType();
		}

		public String getAchievementId() {
			return achievementIdentifier;
		}

		public int getAchievementType() {
			return mAchievementType;
		}
	}

	/**
	 * @ingroup Framework_Android_Classes_AchievementHelper
	 * @brief Android: A cached achievement call holder.
	 * @details This class acts as a holder for cached achievement calls.
	 */
	private class CachedAchievementCall
	{
		private final String mAchievementId;
		private final int mSteps;
		private final int mTotalSteps;

		public CachedAchievementCall(String achievementId, int steps, int totalSteps)
		{
			mAchievementId = achievementId;
			mSteps = steps;
			mTotalSteps = totalSteps;
		}

		public void execute()
		{
			// This relies on mAchievementCacheLoaded already being true. Otherwise the call is
			// queued again.
			setAchievementProgress(mAchievementId, mSteps, mTotalSteps);
		}
	}
}
