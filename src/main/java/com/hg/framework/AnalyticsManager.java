/*
 * Keeps a static registry of analytics backends keyed by module identifier and forwards calls to
 * them on the UI thread. create() instantiates a backend class by name through reflection and
 * registers it. Each other method looks the id up on the calling thread and, when found, posts the
 * backend call with runOnUiThread, capturing the arguments in final locals; unknown ids are
 * ignored silently. runOnUiThread runs at once on the UI thread and otherwise queues, so calls
 * from one thread reach the backend in the order they were made, and an init() issued before log
 * calls runs before them.
 */
package com.hg.framework;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class AnalyticsManager {
	/**
	 * Read and written on the calling threads, not inside the posted runnables.
	 */
	private static HashMap<String, AnalyticsBackend> sBackends = new HashMap<String, AnalyticsBackend>();

	public static void configure(int moduleVersion) {
	}

	/**
	 * Returns false when the backend could not be constructed. On success the entry replaces any
	 * backend already registered under the same id; the replaced one is not disposed here.
	 */
	public static boolean create(String moduleIdentifier, String className, HashMap<String,String> params) {
		AnalyticsBackend backend = createBackend(moduleIdentifier,className,params);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			return true;
		}
		return false;
		
	}

	private static AnalyticsBackend createBackend(String moduleIdentifier, String className, HashMap<String, String> params) {
	    AnalyticsBackend backend = null;
	    try {
	    	// getConstructor only finds a public constructor taking (String, HashMap); an
	    	// exception thrown by that constructor, such as one rejecting its params, arrives as
	    	// InvocationTargetException.
	    	backend = (AnalyticsBackend) Class.forName(className).getConstructor(new Class[] {String.class,HashMap.class}).newInstance(moduleIdentifier,params);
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
	    // Null after any of the caught failures, which are only printed.
	    return backend;
	}
	
	public static void dispose(String moduleIdentifier) {
		// Removed at once rather than on the UI thread, so calls for this id made after dispose()
		// are ignored even before the queued backend.dispose() runs.
		final AnalyticsBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose();
				}
			});
		}
		
	}

	/**
	 * The module id picks the backend; the backend then matches this end to its earlier start by
	 * event id alone.
	 */
	public static void endTimedEvent(String moduleIdentifier, final String eventId) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.endTimedEvent(eventId);
				}
			});
		}
		
	}

	public static void enterView(String moduleIdentifier, final String viewId) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.enterView(viewId);
				}
			});
		}
		
	}

	/**
	 * Backends may need init() before logging (the Google backend builds its tracker there);
	 * queuing it first keeps that order for later calls from the same thread.
	 */
	public static void init(String moduleIdentifier) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}

	public static void logEvent(String moduleIdentifier, final String eventId) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEvent(eventId);
				}
			});
		}
		
	}

	public static void logEventWithParameters(String moduleIdentifier,
			final String eventId, final String eventAction, final String eventLabel) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEventWithParameters(eventId,eventAction,eventLabel);
				}
			});
		}
		
	}

	public static void logEventWithParametersAndValue(String moduleIdentifier,
			final String eventId, final String eventAction, final String eventLabel, final int value) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEventWithParametersAndValue(eventId,eventAction,eventLabel,value);
				}
			});
		}
	}
	
	public static void logEventWithValue(String moduleIdentifier,
			final String eventId, final int value) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEventWithValue(eventId,value);
				}
			});
		}
	}

	public static void logTimedEvent(String moduleIdentifier, final String eventId) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logTimedEvent(eventId);
				}
			});
		}
		
	}

	public static void logTimedEventWithParameters(String moduleIdentifier,
			final String eventId, final String eventAction, final String eventLabel) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logTimedEventWithParameters(eventId,eventAction,eventLabel);
				}
			});
		}
		
	}

	/**
	 * Forwards every argument unchanged to the backend's trackEcommerceEvent.
	 */
	public static void trackEcommercEvent(String moduleIdentifier,
			final String orderId, final String storeName, final double price,
			final String itemIdentifier, final String itemName,
			final String itemCurrency, final int quantity) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.trackEcommerceEvent(orderId,storeName,price,itemIdentifier,itemName,itemCurrency,quantity);
				}
			});
		}
		
	}


}
