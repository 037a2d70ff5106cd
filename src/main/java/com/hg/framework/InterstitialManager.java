/*
 * Keeps one interstitial backend per module id, built by reflection from a class name. Lifecycle
 * calls from the host are posted to the activity's UI thread, except readiness checks, which run
 * on the caller's thread. Backends report back through the static fire methods, which forward to
 * NativeMessageHandler with the handle set by configure and the ordinal of a CallbackMethods
 * constant.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class InterstitialManager {

	/**
	 * Static, shared by all modules and keyed by module id.
	 */
	private static HashMap<String, InterstitialBackend> sBackends = new HashMap<String, InterstitialBackend>();
	/**
	 * Opaque handle passed with every native callback; it is 0 until configure runs.
	 */
	private static int sCallbackObject = 0;

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	public static boolean create(final String moduleId, final String backend, final HashMap<String, String> properties) {
		// The new backend is built before the old one is disposed, so a failed creation leaves the
		// existing backend registered.
		InterstitialBackend newBackend = createBackend(moduleId, backend, properties);
		if (newBackend != null) {
			// Replaces any backend already registered under the same module id, which is disposed.
			dispose(moduleId);
			sBackends.put(moduleId, newBackend);
			return true;
		}
		return false;
	}

	/**
	 * Needs a public (String, HashMap) constructor on the named class. The listed reflective
	 * failures, including an exception thrown by that constructor and wrapped as
	 * InvocationTargetException, are printed and give null.
	 */
	private static InterstitialBackend createBackend(final String moduleId, final String backend, final HashMap<String, String> properties) {
		InterstitialBackend backendInstance = null;
		try {
			Class<?> backendClass = Class.forName(backend);
			Constructor<?> constructor = backendClass.getConstructor(new Class[] {String.class, HashMap.class});
			backendInstance = (InterstitialBackend)constructor.newInstance(moduleId, properties);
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
		return backendInstance;
	}	
	
	/**
	 * Removal happens at once on the caller's thread, while the backend's own dispose runs later
	 * on the UI thread; an unknown id is ignored.
	 */
	public static void dispose(final String moduleId) {
		final InterstitialBackend backend = sBackends.remove(moduleId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	/**
	 * The error is sent as its ordinal in a string array; for example, INTERSTITIAL_ERROR_UNKNOWN
	 * is sent as "3".
	 */
	public static void fireOnFailedToReceiveInterstitial(final String moduleId, final InterstitialErrors error) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal(), moduleId, new String[] { String.valueOf(error.ordinal()) });
	}

	public static void fireOnInterstitialDismissed(final String moduleId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_DISMISS_INTERSTITIAL.ordinal(), moduleId);
	}

	public static void fireOnInterstitialReceived(final String moduleId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED.ordinal(), moduleId);
	}

	public static void fireOnLeaveApplication(final String moduleId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LEAVE_APPLICATION.ordinal(), moduleId);
	}

	public static void fireOnPresentInterstitial(final String moduleId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_PRESENT_INTERSTITIAL.ordinal(), moduleId);
	}

	public static void fireOnRewardedInterstitialFinished(final String moduleId, final int amount) {
		if (amount > 0) {
			NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_FINISHED.ordinal(), moduleId, new String[] { String.valueOf(amount) });
		}
	}

	/**
	 * An amount of 0 or less becomes the plain received callback; 10 gives the rewarded-received
	 * callback with "10".
	 */
	public static void fireOnRewardedInterstitialReceived(final String moduleId, final int amount) {
		if (amount <= 0) {
			fireOnInterstitialReceived(moduleId);
		} else {
			NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_RECEIVED.ordinal(), moduleId, new String[] { String.valueOf(amount) });
		}
	}
	
	/**
	 * init, requestInterstitial and showInterstitial on the backend all run on the UI thread;
	 * unknown ids are ignored.
	 */
	public static void init(final String moduleId) {
		final InterstitialBackend backend = sBackends.get(moduleId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}
	
	/**
	 * Runs on the caller's thread and answers false for an unknown id.
	 */
	public static boolean isInterstitialReady(final String moduleId) {
		InterstitialBackend backend = sBackends.get(moduleId);
		return (backend != null) ? backend.isInterstitialReady() : false;
	}
	
	public static void requestInterstitial(final String moduleId) {
		final InterstitialBackend backend = sBackends.get(moduleId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestInterstitial();
				}
			});
		}
	}
	
	public static void showInterstitial(final String moduleId) {
		final InterstitialBackend backend = sBackends.get(moduleId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.showInterstitial();
				}
			});
		}
	}

	/**
	 * The ordinals are the method numbers sent to native code, so reordering these constants
	 * changes what the host receives.
	 */
	public static enum CallbackMethods {
		CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_FINISHED,
		CALLBACK_FAILED_INTERSTITIAL,	
		CALLBACK_PRESENT_INTERSTITIAL,
		CALLBACK_DISMISS_INTERSTITIAL,
		CALLBACK_LEAVE_APPLICATION,
	};

	/**
	 * Sent by ordinal as well, so the order must match the native side.
	 */
	public static enum InterstitialErrors {
		INTERSTITIAL_ERROR_NETWORK,
		INTERSTITIAL_ERROR_NO_FILL,
		INTERSTITIAL_ERROR_INVALID_REQUEST,
		INTERSTITIAL_ERROR_UNKNOWN
	};
}
