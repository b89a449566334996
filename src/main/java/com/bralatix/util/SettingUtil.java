/*
 * Reads and writes long, float and string values in one app-private SharedPreferences file named
 * by COMMON_PREF. Each getter returns its default when the key is absent, and each setter writes
 * one key and commits it at once.
 */
package com.bralatix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingUtil {
	public static final String COMMON_PREF = "CommonPreferences";

	public static long getLong(Context ctx, String keyName) {
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Context.MODE_PRIVATE);
		// Because of the contains check, a missing key always returns 0 here; a key stored with
		// another type makes SharedPreferences throw ClassCastException.
		if ( settings.contains(keyName) ) {
			return settings.getLong(keyName, 0);
		}
		return 0;
	}

	/**
	 * A missing key returns the empty string, never null.
	 */
	public static String getString(Context ctx, String keyName) {
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Context.MODE_PRIVATE);
		if ( settings.contains(keyName) ) {
			return settings.getString(keyName, "");
		}
		return "";
	}

	public static long getLong(Context ctx, String keyName, long def) {
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Context.MODE_PRIVATE);
		if ( settings.contains(keyName) ) {
			return settings.getLong(keyName, def);
		}
		return def;
	}
	
	public static float getFloat(Context ctx, String keyName, float def) {
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Context.MODE_PRIVATE);
		if ( settings.contains(keyName) ) {
			return settings.getFloat(keyName, def);
		}
		return def;
	}
	
	public static String getString(Context ctx, String keyName, String def) {
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Context.MODE_PRIVATE);
		if ( settings.contains(keyName) ) {
			return settings.getString(keyName, def);
		}
		return def;
	}
	
	public static void setLong(Context ctx, String keyName, long val) {
		// A null ctx makes this a no-op: nothing is written and no error is raised.
		if (ctx!=null) {
			SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(keyName, val);
			// commit writes to storage synchronously on the calling thread and returns a success
			// flag, which is not checked here.
			editor.commit();
		}
	}
	
	public static void setFloat(Context ctx, String keyName, float val) {
		if (ctx!=null) {
			SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(keyName, val);
			editor.commit();
		}
	}

	public static void setString(Context ctx, String keyName, String val) {
		if (ctx!=null) {
			SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(keyName, val);
			editor.commit();
		}
	}
}
