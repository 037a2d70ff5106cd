package com.hg.framework;

/**
 * Hands the results of the managers to the native engine. Each call reaches the engine once,
 * through JNI.
 */
public class NativeMessageHandler {

	public static void fireNativeCallback(int callbackObject, int callbackMethod, String identifier) {
		fireNativeCallback(callbackObject, callbackMethod, identifier, null, null);
	}

	public static void fireNativeCallback(int callbackObject, int callbackMethod, String identifier, String[] args) {
		fireNativeCallback(callbackObject, callbackMethod, identifier, args, null);
	}

	public static void fireNativeCallback(int callbackObject, int callbackMethod, String identifier, String[] args, byte[] data) {
		nativeCallback(callbackObject, callbackMethod, identifier, args, data);
	}

	private static native void nativeCallback(int callbackObject, int callbackMethod, String identifier, String[] args, byte[] data);
}
