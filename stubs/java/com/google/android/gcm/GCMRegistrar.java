/*
 * Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar):
 * the checks Forum Runner calls before it registers for push, and the registration,
 * which makes a registration id and hands it to the app the way the push service does,
 * as the registration broadcast to the app's own receiver.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private GCMRegistrar() {
	}

	/** Every device has the stand-in push service. */
	public static void checkDevice(Context context) {
	}

	/** Throws unless the app declares a receiver for the registration broadcast. */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		if (receivers == null || receivers.isEmpty()) {
			throw new IllegalStateException("No receiver for action " + ACTION_REGISTRATION + " in package " + context.getPackageName());
		}
	}

	/**
	 * The sender ids are ignored and the registration id is made here on the device, unlike GCM,
	 * which gets it from Google's servers.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}
}
