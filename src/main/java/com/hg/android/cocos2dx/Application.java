/*
 * Runs the framework in one activity. onCreate stores the activity as the static instance and
 * inflates the layout. Every lifecycle callback and activity result is passed to PluginRegistry
 * after the super call. Key and generic motion events go to the registry first, and the activity's
 * own result is returned.
 */
package com.hg.android.cocos2dx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.hg.android.cocos2dx.hgutil.R;
import com.hg.framework.PluginRegistry;

/**
 * The activity the framework runs in. It holds the layout that views are added to and forwards
 * its lifecycle, activity results and input to the {@link PluginRegistry}.
 */
public class Application extends Activity {

	/**
	 * This is null until the first onCreate runs, and each later onCreate replaces it.
	 */
	private static Application sInstance = null;

	private FrameLayout mLayout;

	public static Application getInstance() {
		return sInstance;
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It is set before PluginRegistry.onCreate, so code run from there already finds this
		// activity through getInstance.
		sInstance = this;
		setContentView(R.layout.main);
		mLayout = (FrameLayout)findViewById(R.id.layout);
		PluginRegistry.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		PluginRegistry.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PluginRegistry.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginRegistry.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginRegistry.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginRegistry.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PluginRegistry.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginRegistry.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The registry sees the event first, but nothing it does changes the result: the value
		// returned is always the one super gives.
		PluginRegistry.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		PluginRegistry.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		PluginRegistry.onGenericMotionEvent(event);
		return super.onGenericMotionEvent(event);
	}
}
