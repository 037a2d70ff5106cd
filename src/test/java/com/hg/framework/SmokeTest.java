package com.hg.framework;

import static org.junit.Assert.*;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		assertNotNull(app.getLayout());
		NativeEngine.calls.clear(); // earlier tests of the run leave their callbacks here
		NativeMessageHandler.fireNativeCallback(1, 2, "x");
		assertEquals(1, NativeEngine.calls.size());
		assertEquals("com.hg.android.cocos2dx.hgutil", FrameworkWrapper.getPackageName());
	}
}
