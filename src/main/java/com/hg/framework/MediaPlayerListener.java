package com.hg.framework;

import android.media.MediaPlayer;

/**
 * Tells the native audio player behind {@code nativePtr} that its playback has completed.
 */
public class MediaPlayerListener implements MediaPlayer.OnCompletionListener {

	private long mNativePtr;

	public MediaPlayerListener(long nativePtr) {
		mNativePtr = nativePtr;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		nativeOnCompletion(mNativePtr);
	}

	private static native void nativeOnCompletion(long nativePtr);
}
