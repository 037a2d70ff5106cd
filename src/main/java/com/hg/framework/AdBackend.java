package com.hg.framework;

/**
 * A banner ad network behind {@link AdManager}. The manager creates it by reflection with a public
 * (String moduleIdentifier, HashMap properties) constructor, asks the ad size at once and calls the
 * other methods on the UI thread. Results go back through the manager's fire* methods.
 */
public interface AdBackend {

	public void dispose();

	public int getAdHeight();

	public int getAdWidth();

	public void init();

	public void requestAd();

	public void setAdVisibility(boolean visible);

	public void startRemoveAdButtonAnimation();

	public void stopRemoveAdButtonAnimation(boolean reenableButton);
}
