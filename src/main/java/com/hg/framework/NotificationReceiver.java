/*
 * Turns an alarm broadcast into a visible notification by reading the Notification and its id from
 * the intent's extras and posting them through the system notification service.
 */
package com.hg.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the notification that {@link FrameworkWrapper#scheduleNotification} put into the alarm's
 * intent, under its identifier.
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = intent.getParcelableExtra(FrameworkWrapper.EXTRA_NOTIFICATION);
		// A missing id extra yields 0, so such notifications replace one another.
		int id = intent.getIntExtra(FrameworkWrapper.EXTRA_NOTIFICATION_ID, 0);
		if (notification != null) {
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(id, notification);
		}
	}
}
