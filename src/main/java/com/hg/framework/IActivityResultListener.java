package com.hg.framework;

import android.content.Intent;

/**
 * Receives the result of an activity started with a request code from
 * {@link PluginRegistry#registerActivityResultListener}.
 */
public interface IActivityResultListener {

	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
