/*
 * Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar):
 * only the checks Forum Runner calls before it registers for push.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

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
}
