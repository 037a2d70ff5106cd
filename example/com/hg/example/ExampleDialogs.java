/*
 * Plays the engine's side of DialogManager's info and like dialogs. Each dialog is created from a
 * string property map, initialised and requested with a request type. After every action, shown()
 * idles the main looper and prints the latest AlertDialog: either its title, message and two
 * button labels, or the URL of the WebView it holds. The user's button presses, the back key
 * (cancel) and engine-sent button presses are each driven in turn. Both dialogs are disposed at
 * the end, with a final idle so posted work completes.
 */
package com.hg.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.DialogManager;
import com.hg.framework.DialogRequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/**
 * Does the engine's part for the dialogs: creates the info and the like dialog, requests them,
 * presses their buttons as a user would and as the engine does, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleDialogs {
	/**
	 * DialogManager takes the request type as an int, so the enum's ordinal is passed; request()
	 * maps it back with values()[type] for printing.
	 */
	private static final int DEFAULT = DialogRequestType.DIALOG_REQUEST_TYPE_DEFAULT.ordinal();
	private static final int FORCED = DialogRequestType.DIALOG_REQUEST_TYPE_FORCED.ordinal();

	/**
	 * Idles first so a dialog that was posted to the main looper exists before
	 * getLatestAlertDialog reads it. A WebView content view is printed by its last loaded URL,
	 * since it has no title, message or buttons to show.
	 */
	private static AlertDialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		if (shadow.getView() instanceof WebView) {
			System.out.println("shown: web view of " + shadowOf((WebView) shadow.getView()).getLastLoadedUrl());
		} else {
			System.out.println("shown: \"" + shadow.getTitle() + "\" / \"" + shadow.getMessage() + "\" ["
					+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
		return dialog;
	}

	/**
	 * Prints the id, the enum name of the type and whatever requestDialog returns.
	 */
	private static void request(String id, int type) {
		System.out.println("requestDialog(" + id + ", " + DialogRequestType.values()[type] + ") -> "
				+ DialogManager.requestDialog(id, type));
	}

	@Test
	public void dialogs() {
		Robolectric.buildActivity(Application.class).setup();
		DialogManager.configure(1);

		HashMap<String, String> info = new HashMap<String, String>();
		info.put("info.title", "Your data");
		info.put("info.message", "We keep your scores.");
		info.put("info.back.button", "Back");
		info.put("info.policy.button", "Read policy");
		// The first create lacks "info.policy.url", so its printed result shows how create answers
		// a missing key; the second create adds the URL.
		System.out.println("create info without a URL -> "
				+ DialogManager.create("info", "com.hg.framework.DialogBackendInfo", info));
		info.put("info.policy.url", "https://example.com/policy");
		System.out.println("create info -> " + DialogManager.create("info", "com.hg.framework.DialogBackendInfo", info));
		DialogManager.init("info");
		request("info", DEFAULT);
		AlertDialog dialog = shown();
		System.out.println("user presses the policy button");
		// The positive button carries the policy label, and the next shown() prints whichever
		// dialog is latest after the click, here dismissed before the second request.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shown().dismiss();
		request("info", DEFAULT);
		dialog = shown();
		System.out.println("user presses back (the system key)");
		// cancel() is the dialog's response to the back key, unlike a button press, so no button
		// click handler runs.
		dialog.cancel();
		System.out.println("engine sends button 1");
		// Sends button index 1 for "info" the way the engine does, after the dialog was cancelled.
		DialogManager.sendDialogButtonPressed("info", 1);
		shadowOf(Looper.getMainLooper()).idle();

		HashMap<String, String> like = new HashMap<String, String>();
		like.put("facebook.title", "Like us");
		like.put("facebook.message", "Do you like the game?");
		like.put("facebook.back.button", "Later");
		like.put("facebook.like.button", "Like");
		like.put("facebook.like.url", "https://example.com/like");
		System.out.println("create like -> " + DialogManager.create("like", "com.hg.framework.DialogBackendFacebookLike", like));
		DialogManager.init("like");
		request("like", DEFAULT);
		dialog = shown();
		System.out.println("user presses like");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shown().dismiss();
		// The same like dialog is requested with DEFAULT and then FORCED, and only the dialog
		// shown after the second request is printed and answered.
		request("like", DEFAULT);
		request("like", FORCED);
		dialog = shown();
		System.out.println("user presses later");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogManager.dispose("info");
		DialogManager.dispose("like");
		shadowOf(Looper.getMainLooper()).idle();
	}
}
