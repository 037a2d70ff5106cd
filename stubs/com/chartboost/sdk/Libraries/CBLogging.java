package com.chartboost.sdk.Libraries;

/**
 * Stand-in for the Chartboost SDK's logging settings (com.chartboost.sdk): at level
 * INTEGRATION the stand-in {@link com.chartboost.sdk.Chartboost} logs what it does.
 */
public class CBLogging {

	public static enum Level {
		INTEGRATION
	}
}
