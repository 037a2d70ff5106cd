package com.hg.engine;

import com.hg.framework.MediaPlayerListener;
import com.hg.framework.NativeMessageHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the C++ engine: it receives the native callbacks of
 * {@link NativeMessageHandler} and {@link MediaPlayerListener} in the JVM, as Robolectric shadows of
 * their native methods, prints each one and keeps it for a test or the example to read.
 */
public class NativeEngine {

	/** One native callback as the engine received it. */
	public static class Call {
		public final int callbackObject;
		public final int callbackMethod;
		public final String identifier;
		public final String[] args;
		public final byte[] data;

		Call(int callbackObject, int callbackMethod, String identifier, String[] args, byte[] data) {
			this.callbackObject = callbackObject;
			this.callbackMethod = callbackMethod;
			this.identifier = identifier;
			this.args = args;
			this.data = data;
		}

		@Override
		public String toString() {
			return "callback object=" + callbackObject + " method=" + callbackMethod + " identifier=" + identifier
				+ " args=" + Arrays.toString(args) + " data=" + (data == null ? "none" : data.length + " bytes");
		}
	}

	public static final List<Call> calls = new ArrayList<Call>();
	public static final List<Long> completedPlayers = new ArrayList<Long>();

	@Implements(NativeMessageHandler.class)
	public static class ShadowNativeMessageHandler {
		@Implementation
		protected static void nativeCallback(int callbackObject, int callbackMethod, String identifier, String[] args, byte[] data) {
			Call call = new Call(callbackObject, callbackMethod, identifier, args, data);
			System.out.println("engine: " + call);
			synchronized (calls) {
				calls.add(call);
			}
		}
	}

	@Implements(MediaPlayerListener.class)
	public static class ShadowMediaPlayerListener {
		@Implementation
		protected static void nativeOnCompletion(long nativePtr) {
			System.out.println("engine: player completed, nativePtr=" + nativePtr);
			synchronized (completedPlayers) {
				completedPlayers.add(nativePtr);
			}
		}
	}
}
