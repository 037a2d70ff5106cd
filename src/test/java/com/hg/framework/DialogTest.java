/*
 * Tests drive DialogManager with two backends, an info dialog and a like dialog. Dialogs are read
 * through ShadowAlertDialog after idling the main looper. Each button press reaches the engine as
 * one CALLBACK_ON_DIALOG_BUTTON_PRESSED with callback object 7 and the button index. Index 0 is
 * the positive button, which opens the configured url; index 1 is back or cancel. The like backend
 * keeps a "has liked" flag in the "frameworkData" preferences, and once set, it refuses default
 * requests but not forced ones.
 */
package com.hg.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	private static final String INFO = "com.hg.framework.DialogBackendInfo";
	private static final String LIKE = "com.hg.framework.DialogBackendFacebookLike";
	private static final int DEFAULT = DialogRequestType.DIALOG_REQUEST_TYPE_DEFAULT.ordinal();
	private static final int FORCED = DialogRequestType.DIALOG_REQUEST_TYPE_FORCED.ordinal();

	private Application app;

	@Before
	public void setUp() {
		NativeEngine.calls.clear();
		app = Robolectric.buildActivity(Application.class).setup().get();
		// 7 is the callback object assertButton expects on each callback.
		DialogManager.configure(7);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog request(String id, int type) {
		// requestDialog returns true when it will show. The show is posted, so the looper is idled
		// before the dialog is read.
		assertTrue(DialogManager.requestDialog(id, type));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Checks the engine got button {@code button} of {@code id} as its only callback, then clears. */
	private static void assertButton(String id, int button) {
		idle();
		// Exactly one callback, so a press is never reported twice; the list is then cleared for
		// the next check.
		assertEquals(1, NativeEngine.calls.size());
		NativeEngine.Call call = NativeEngine.calls.get(0);
		assertEquals(7, call.callbackObject);
		assertEquals(DialogManager.CallbackMethods.CALLBACK_ON_DIALOG_BUTTON_PRESSED.ordinal(), call.callbackMethod);
		assertEquals(id, call.identifier);
		assertArrayEquals(new String[] { String.valueOf(button) }, call.args);
		NativeEngine.calls.clear();
	}

	/** No browser under Robolectric: openURL falls back to the WebView dialog. */
	private static void assertOpened(String url) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The WebView dialog's content view holds the page the url was loaded into.
		WebView web = (WebView) shadowOf(dialog).getView();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		dialog.dismiss();
	}

	private boolean liked() {
		return app.getSharedPreferences("frameworkData", Context.MODE_PRIVATE)
				.getBoolean("dialog.facebook.has.liked", false);
	}

	@Test
	public void infoDialog() {
		// A title alone is not enough, so create fails.
		assertFalse(DialogManager.create("info", INFO, TestEngine.settings("info.title", "T")));
		assertTrue(DialogManager.create("info", INFO, TestEngine.settings("info.title", "Data", "info.message", "We use data",
				"info.back.button", "Back", "info.policy.button", "Policy", "info.policy.url", "http://example.com/policy")));
		DialogManager.init("info");

		AlertDialog dialog = request("info", DEFAULT);
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("Data", shadow.getTitle().toString());
		assertEquals("We use data", shadow.getMessage().toString());
		assertEquals("Back", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Policy", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button is index 0 and also opens the policy url.
		assertButton("info", 0);
		assertOpened("http://example.com/policy");

		request("info", DEFAULT).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertButton("info", 1);
		request("info", DEFAULT).cancel();
		// Cancelling the dialog reports index 1, the same as the back button.
		assertButton("info", 1);
	}

	@Test
	public void infoButtonsFromEngine() {
		DialogManager.create("info", INFO, TestEngine.settings("info.policy.url", "http://example.com/policy"));
		// Pressing from the engine needs no dialog shown: 0 reports and opens the url, 1 only
		// reports, and 2 is ignored.
		DialogManager.sendDialogButtonPressed("info", 0);
		assertButton("info", 0);
		assertOpened("http://example.com/policy");
		DialogManager.sendDialogButtonPressed("info", 1);
		assertButton("info", 1);
		DialogManager.sendDialogButtonPressed("info", 2);
		idle();
		assertTrue(NativeEngine.calls.isEmpty());
	}

	@Test
	public void likeDialog() {
		assertFalse(DialogManager.create("like", LIKE, TestEngine.settings("facebook.title", "T")));
		assertTrue(DialogManager.create("like", LIKE, TestEngine.settings("facebook.title", "Like us", "facebook.message", "Please",
				"facebook.back.button", "Later", "facebook.like.button", "Like", "facebook.like.url", "http://example.com/fb")));
		DialogManager.init("like");

		request("like", DEFAULT).cancel();
		assertButton("like", 1);
		AlertDialog dialog = request("like", DEFAULT);
		assertEquals("Like us", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertButton("like", 1);
		// Back does not set the liked flag; only the like button does.
		assertFalse(liked());

		request("like", DEFAULT).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertButton("like", 0);
		assertOpened("http://example.com/fb");
		assertTrue(liked());

		// Once liked, a default request is refused, but a forced one still shows.
		assertFalse(DialogManager.requestDialog("like", DEFAULT));
		request("like", FORCED).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertButton("like", 0);
		// a new module reads the flag back from the preferences
		DialogManager.create("like2", LIKE, TestEngine.settings("facebook.like.url", "http://example.com/fb"));
		assertFalse(DialogManager.requestDialog("like2", DEFAULT));
	}

	@Test
	public void hasLikedPropertySetsTheFlag() {
		// facebook.has.liked set to "true" sets the stored flag at create.
		DialogManager.create("like", LIKE, TestEngine.settings("facebook.like.url", "u", "facebook.has.liked", "true"));
		assertTrue(liked());
		assertFalse(DialogManager.requestDialog("like", DEFAULT));
		DialogManager.sendDialogButtonPressed("like", 1);
		// A back press from the engine is still reported while liked.
		assertButton("like", 1);
	}

	@Test
	public void unknownOrDisposedModuleIsIgnored() {
		// An unknown backend class fails create.
		assertFalse(DialogManager.create("x", "com.hg.framework.NoSuchDialog", TestEngine.settings()));
		DialogManager.create("info", INFO, TestEngine.settings("info.policy.url", "u"));
		DialogManager.dispose("info");
		assertFalse(DialogManager.requestDialog("info", FORCED));
		DialogManager.sendDialogButtonPressed("info", 0);
		DialogManager.init("info");
		idle();
		assertTrue(NativeEngine.calls.isEmpty());
		// A disposed module refuses requests, ignores presses and init, and shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
