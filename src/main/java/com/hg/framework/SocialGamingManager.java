package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static front for named social gaming backends (achievements). Native calls look up a backend by
 * module identifier and run it on the UI thread. Backend events go back through fireNativeCallback
 * with the configured callback object.
 */
public class SocialGamingManager {

	/**
	 * Handle passed as the first argument of every native callback. It stays 0 until configure is
	 * called.
	 */
	private static int sCallbackObject = 0;
	/**
	 * Keyed by module identifier. An entry exists from a successful create until dispose.
	 */
	private static HashMap<String, SocialGamingBackend> sBackends = new HashMap<String, SocialGamingBackend>();

	/**
	 * Each constant's ordinal is the callback id passed to fireNativeCallback.
	 */
	private enum CallbackMethods {
		/** All achievements have been sent with CALLBACK_CREATE_ACHIEVEMENT (moduleIdentifier). */
		CALLBACK_ACHIEVEMENTS_RECEIVED,
		/** Progress was submitted for an achievement (moduleIdentifier & achievementId). */
		CALLBACK_ACHIEVEMENT_SUBMITTED,
		/** An achievement was unlocked (moduleIdentifier & achievementId). */
		CALLBACK_ACHIEVEMENT_UNLOCKED,
		/** One achievement (moduleIdentifier & achievementId & currentProgress & totalProgress & unlocked "1" | "0"). */
		CALLBACK_CREATE_ACHIEVEMENT,
		/** One social request (moduleIdentifier & requestId & sender & receiver & type ordinal & consumed "1" | "0", data). */
		CALLBACK_CREATE_NATIVE_REQUEST
	};

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	/**
	 * Returns false and leaves the map untouched when the backend cannot be built. A second create
	 * with the same identifier replaces the earlier backend without disposing it.
	 */
	public static boolean create(String moduleIdentifier, String impl, HashMap<String, String> args) {
		SocialGamingBackend backend = createBackend(moduleIdentifier, impl, args);
		if(backend != null) {
			sBackends.put(moduleIdentifier, backend);
			return true;
		}
		return false;
	}

	/**
	 * impl must name a class with a public (String, HashMap) constructor. Any reflection failure is
	 * printed and turned into null.
	 */
	private static SocialGamingBackend createBackend(String moduleIdentifier, String impl, HashMap<String, String> args) {
		SocialGamingBackend result = null;
		try {
			Constructor<?> constructor = Class.forName(impl).getConstructor(new Class[] {String.class, HashMap.class });
			result = (SocialGamingBackend)constructor.newInstance(moduleIdentifier, args);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The entry is removed right away; calls made afterwards find no backend.
	 */
	public static void dispose(String moduleIdentifier) {
		final SocialGamingBackend backend = sBackends.remove(moduleIdentifier);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	public static void init(String moduleIdentifier) {
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}

	public static void requestAchievements(String moduleIdentifier) {
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestAchievements();
				}
			});
		}
	}

	public static void setAchievementProgress(String moduleIdentifier, final String achievementId, final int currentProgress, final int totalProgress) {
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.setAchievementProgress(achievementId, currentProgress, totalProgress);
				}
			});
		}
	}

	public static void showAchievements(String moduleIdentifier) {
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.showAchievements();
				}
			});
		}
	}

	public static void unlockAchievement(String moduleIdentifier, final String achievementId) {
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.unlockAchievement(achievementId);
				}
			});
		}
	}

	public static void fireOnAchievementSubmitted(String moduleIdentifier, String achievementId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ACHIEVEMENT_SUBMITTED.ordinal(), moduleIdentifier, new String[]{achievementId });
	}

	public static void fireOnAchievementUnlocked(String moduleIdentifier, String achievementId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ACHIEVEMENT_UNLOCKED.ordinal(), moduleIdentifier, new String[]{achievementId });
	}

	/**
	 * Sends each achievement with CALLBACK_CREATE_ACHIEVEMENT, then CALLBACK_ACHIEVEMENTS_RECEIVED.
	 * Numbers cross as decimal strings, the unlocked flag as "1" or "0".
	 */
	public static void fireOnAchievementsReceived(String moduleIdentifier, ArrayList<SocialGamingAchievement> achievements) {
		for(SocialGamingAchievement achievement : achievements) {
			NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_ACHIEVEMENT.ordinal(), moduleIdentifier,
					new String[]{achievement.achievementIdentifier, String.valueOf(achievement.currentProgress), String.valueOf(achievement.totalProgress), achievement.isUnlocked ? "1" : "0" });
		}
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ACHIEVEMENTS_RECEIVED.ordinal(), moduleIdentifier);
	}

	/**
	 * The request type crosses as its ordinal, the consumed flag as "1" or "0", and the request data
	 * as the callback's data.
	 */
	public static void fireOnCreateNativeRequest(String moduleIdentifier, String requestIdentifier, String sender, String receiver, SocialGamingRequest.RequestType requestType, byte[] requestData, boolean isConsumed) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_NATIVE_REQUEST.ordinal(), moduleIdentifier,
				new String[]{requestIdentifier, sender, receiver, String.valueOf(requestType.ordinal()), isConsumed ? "1" : "0" }, requestData);
	}
}
