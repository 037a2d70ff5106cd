package com.hg.framework;

import android.content.Intent;

import java.io.File;

/**
 * Starts the share chooser for a result and tells the engine when the user is back. The file that
 * was copied to the cache for sharing is deleted then.
 */
public class ShareActivityCallback implements IActivityResultListener {

	private int mCallbackObject;
	private int mCallbackMethod;
	private File mSharedFile;

	public ShareActivityCallback(int callbackObject, int callbackMethod, File sharedFile) {
		mCallbackObject = callbackObject;
		mCallbackMethod = callbackMethod;
		mSharedFile = sharedFile;
	}

	public void startActivity(Intent intent) {
		int requestCode = PluginRegistry.registerActivityResultListener(this);
		FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PluginRegistry.unregisterActivityResultListener(requestCode);
		if (mSharedFile != null) {
			mSharedFile.delete();
		}
		NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "",
			new String[] {String.valueOf(resultCode)});
	}
}
