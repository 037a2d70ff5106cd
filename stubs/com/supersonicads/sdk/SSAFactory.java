package com.supersonicads.sdk;

import android.app.Activity;

/**
 * Stand-in for the Supersonic SDK's factory: one publisher for the activity until it
 * is released.
 */
public class SSAFactory {

	private static SSAPublisher sPublisher;

	public static SSAPublisher getPublisherInstance(Activity activity) {
		if ((sPublisher == null) || sPublisher.mReleased || (sPublisher.mActivity != activity)) {
			sPublisher = new SSAPublisher(activity);
		}
		return sPublisher;
	}
}
