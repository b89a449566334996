// Stand-in for Google's GCM client library class GCMRegistrar (not the original code). It keeps
// the registration id handed over by the push service in SharedPreferences and asks the push
// service for one with the "com.google.android.c2dm.intent.REGISTER" service intent.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public final class GCMRegistrar {
	static final String PREFS_NAME = "com.google.android.gcm";
	static final String KEY_REG_ID = "regId";
	// The package of the push service that handles REGISTER.
	static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException when the platform is too old for push (before Android 2.2).
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	/**
	 * Throws IllegalStateException when the app declares no receiver for the push message intent.
	 */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		if (receivers == null || receivers.isEmpty())
			throw new IllegalStateException("No receiver for " + GCMBaseIntentService.ACTION_RECEIVE + " in " + context.getPackageName());
	}

	/**
	 * Returns the stored registration id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/**
	 * Asks the push service to register this app for the given senders; the id arrives later
	 * through GCMBaseIntentService.onRegistered.
	 */
	public static void register(Context context, String... senderIds) {
		StringBuilder senders = new StringBuilder();
		for (String id : senderIds) {
			if (senders.length() > 0)
				senders.append(',');
			senders.append(id);
		}
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(PUSH_SERVICE_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", senders.toString());
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (regId == null || regId.length() == 0)
			editor.remove(KEY_REG_ID);
		else
			editor.putString(KEY_REG_ID, regId);
		editor.commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
