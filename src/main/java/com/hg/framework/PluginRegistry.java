/*
 * Keeps static lists of plugin listeners and fans Android activity events out to them. Lifecycle
 * and input events reach every registered listener in registration order, while an activity result
 * reaches only the listener whose request code matches. registerActivityResultListener hands out
 * those codes, and the code a plugin gets back is the one onActivityResult later looks up.
 */
package com.hg.framework;

import android.content.Intent;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

public class PluginRegistry {

	/**
	 * Maps each handed-out request code to its listener; an entry stays until
	 * unregisterActivityResultListener removes it, so one listener can answer many results under
	 * its code.
	 */
	private static SparseArray<IActivityResultListener> activityResultListeners = new SparseArray<IActivityResultListener>();
	private static ArrayList<IActivityLifecycleListener> activityLifecycleListeners = new ArrayList<IActivityLifecycleListener>();
	private static ArrayList<IInputListener> inputListeners = new ArrayList<IInputListener>();
	
	/**
	 * Codes start at 1000 and grow by one per non-null registration, and unregistering does not
	 * give a code back; the first two registrations get 1000 and 1001.
	 */
	private static int nextRequestCode = 1000;

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A code with no listener, such as one already unregistered or one below 1000, finds null
		// and the result is dropped.
		IActivityResultListener listener = activityResultListeners.get(requestCode);

		if(listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onCreate() {
		// The size is read once, so a listener registered during this pass is not called until the
		// next event.
		int size = activityLifecycleListeners.size();

		for(int i = 0; i < size; ++i) {
			activityLifecycleListeners.get(i).onCreate();
		}
	}
	
	public static void onDestroy() {
		int size = activityLifecycleListeners.size();

		for(int i = 0; i < size; ++i) {
			activityLifecycleListeners.get(i).onDestroy();
		}
	}
	
	public static void onGenericMotionEvent(MotionEvent event) {
		int size = inputListeners.size();
		for(int i = 0; i < size; ++i) {
			inputListeners.get(i).onGenerericMotionEvent(event);
		}
	}
	
	public static void onKeyDown(int keyCode, KeyEvent event) {
		int size = inputListeners.size();
		for(int i = 0; i < size; ++i) {
			inputListeners.get(i).onKeyDown(keyCode, event);
		}
	}

	public static void onKeyUp(int keyCode, KeyEvent event) {
		int size = inputListeners.size();
		for(int i = 0; i < size; ++i) {
			inputListeners.get(i).onKeyUp(keyCode, event);
		}
	}
	
	public static void onPause() {
		int size = activityLifecycleListeners.size();

		for(int i = 0; i < size; ++i) {
			activityLifecycleListeners.get(i).onPause();
		}
	}

	public static void onRestart() {
		int size = activityLifecycleListeners.size();

		for(int i = 0; i < size; ++i) {
			activityLifecycleListeners.get(i).onRestart();
		}
	}
	
	public static void onResume() {
		int size = activityLifecycleListeners.size();

		for(int i = 0; i < size; ++i) {
			activityLifecycleListeners.get(i).onResume();
		}
	}
	
	public static void onStart() {
		int size = activityLifecycleListeners.size();

		for(int i = 0; i < size; ++i) {
			activityLifecycleListeners.get(i).onStart();
		}
	}
	
	public static void onStop() {
		int size = activityLifecycleListeners.size();
		
		for(int i = 0; i < size; ++i) {
			activityLifecycleListeners.get(i).onStop();
		}
	}
	
	public static void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
		// contains compares with equals, so registering the same listener twice keeps one entry
		// and it is called once per event.
		if(!activityLifecycleListeners.contains(listener)) {
			activityLifecycleListeners.add(listener);
		}
	}

	public static int registerActivityResultListener(IActivityResultListener listener) {
		// A null listener gets 0 back and uses up no code; 0 lies outside the range handed out
		// from 1000 upward.
		int result = 0;

		if(listener != null) {
			result = nextRequestCode;
			activityResultListeners.put(result, listener);

			nextRequestCode++;
		}

		return result;
	}
	
	public static void registerInputListener(IInputListener listener) {
		if(!inputListeners.contains(listener)) {
			inputListeners.add(listener);
		}
	}
	
	public static void unregisterActivityLifecycleListener(IActivityLifecycleListener listener) {
		// ArrayList.remove by object drops the first equal entry and does nothing if the listener
		// was never registered.
		activityLifecycleListeners.remove(listener);
	}

	public static void unregisterActivityResultListener(int requestCode) {
		// Removing a code that is not mapped leaves the map unchanged.
		activityResultListeners.remove(requestCode);
	}
	
	public static void unregisterInputListener(IInputListener listener) {
		inputListeners.remove(listener);
	}
}
