package com.hg.framework;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Receives the input events of the activity through {@link PluginRegistry}.
 */
public interface IInputListener {

	public void onGenerericMotionEvent(MotionEvent event);

	public void onKeyDown(int keyCode, KeyEvent event);

	public void onKeyUp(int keyCode, KeyEvent event);
}
