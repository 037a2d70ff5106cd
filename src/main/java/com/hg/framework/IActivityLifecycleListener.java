package com.hg.framework;

/**
 * Receives the lifecycle events of the activity through {@link PluginRegistry}.
 */
public interface IActivityLifecycleListener {

	public void onCreate();

	public void onDestroy();

	public void onPause();

	public void onRestart();

	public void onResume();

	public void onStart();

	public void onStop();
}
