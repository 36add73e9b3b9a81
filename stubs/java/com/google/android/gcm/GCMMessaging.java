/*
 * Stand-in for Google's push service registration (com.google.android.gcm.GCMMessaging):
 * makes a registration id and hands it to the app the way the push service does,
 * as the registration broadcast to the app's own receiver.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMMessaging {
	private GCMMessaging() {
	}

	public static void register(Context context, String senderId) {
		Intent intent = new Intent(GCMRegistrar.ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}
}
