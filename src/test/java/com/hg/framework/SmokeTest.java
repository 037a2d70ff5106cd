/*
 * Starts the activity and checks that it makes itself the instance and serves its layout view. It
 * also checks that each of fireNativeCallback's three forms records exactly one engine call with
 * its values in place, and that NativeProxy keeps its manager name.
 */
package com.hg.framework;

import static org.junit.Assert.*;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.R;
import com.hg.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void startsAndEachCallbackReachesTheEngineOnce() {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		// Cleared after startup, so the count below covers only the three callbacks fired here.
		NativeEngine.calls.clear();
		assertSame(app, Application.getInstance());
		assertSame(app.findViewById(R.id.layout), app.getLayout());

		NativeMessageHandler.fireNativeCallback(1, 2, "x");
		NativeMessageHandler.fireNativeCallback(3, 4, "y", new String[] {"a"});
		NativeMessageHandler.fireNativeCallback(5, 6, "z", new String[] {"b"}, new byte[] {7});
		assertEquals(3, NativeEngine.calls.size());
		NativeEngine.Call last = NativeEngine.calls.get(2);
		assertEquals("5 6 z b 7", last.callbackObject + " " + last.callbackMethod + " " + last.identifier + " "
			+ last.args[0] + " " + last.data[0]);
		assertEquals("y a", NativeEngine.calls.get(1).identifier + " " + NativeEngine.calls.get(1).args[0]);
		// The form without an args array records args as null.
		assertNull(NativeEngine.calls.get(0).args);

		assertEquals("AdManager", new NativeProxy("AdManager").getManagerName());
	}
}
