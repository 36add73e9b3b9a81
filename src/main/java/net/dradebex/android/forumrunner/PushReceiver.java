/*
 * Handles two broadcasts from the push service. A registration broadcast passes its token to the
 * application through initPushWithToken. A message broadcast becomes a notification that, when
 * tapped, opens ForumRunnerActivity with the message's forum id and a flag marking the launch as
 * coming from a notification.
 */
package net.dradebex.android.forumrunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dradebex.android.forumrunner.activity.ForumRunnerActivity;

/**
 * The push receiver: takes the registration id the push service hands over,
 * and turns a pushed message into a notification that opens its forum.
 */
public class PushReceiver extends BroadcastReceiver {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String token = intent.getStringExtra("registration_id");
			// A registration broadcast with no registration_id extra is ignored.
			if (token != null) {
				((ForumRunnerApplication) context.getApplicationContext()).initPushWithToken(token, true);
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			// If the forumid extra is missing or not a number, parseInt throws, the exception is
			// swallowed, and the forum id stays 0.
			int forumID = 0;
			try {
				forumID = Integer.parseInt(intent.getStringExtra("forumid"));
			} catch (Exception e) { }

			Intent i = new Intent(context, ForumRunnerActivity.class);
			i.putExtra("fromNotification", true);
			i.putExtra("forumID", forumID);
			// Using forumID as the request code gives each forum its own PendingIntent.
			// FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
			PendingIntent pi = PendingIntent.getActivity(context, forumID, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(context.getString(R.string.forumrunnernotification))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is the forum id, so a new message for the same forum replaces
			// the earlier notification. All messages whose forum id could not be read share id 0.
			nm.notify(forumID, notification);
		}
	}
}
