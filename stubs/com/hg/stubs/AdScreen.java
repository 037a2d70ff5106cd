package com.hg.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * Shared by the ad network stand-ins in stubs/: the screen of a shown ad, a full-screen dialog of
 * one solid colour over the activity, which only its network closes.
 */
public class AdScreen {

	public static Dialog show(Activity activity, int color) {
		View ad = new View(activity);
		ad.setBackgroundColor(color);
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setCancelable(false);
		dialog.setContentView(ad);
		dialog.show();
		return dialog;
	}
}
