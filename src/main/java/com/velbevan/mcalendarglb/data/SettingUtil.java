/*
 * Static helpers that read and write long and String values in one private SharedPreferences file
 * named by COMMON_PREF. The getters check contains first and return 0, an empty string or the
 * caller's default for absent keys. The setters write through an editor and commit synchronously
 * before returning.
 */
package com.velbevan.mcalendarglb.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SettingUtil {
	public static final String COMMON_PREF = "CommonPreferences";
	
	
	/**
	 * An absent key gives 0; a key stored with a non-long value makes SharedPreferences throw
	 * ClassCastException.
	 */
	public static long getLong(Context ctx, String key){
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Activity.MODE_PRIVATE);
		
		if(settings.contains(key))
			return settings.getLong(key, 0);
		else
			return 0;
	}
	
	public static String getString(Context ctx, String key){
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Activity.MODE_PRIVATE);

		if(settings.contains(key))
			return settings.getString(key, "");
		else
			return "";
	}

	/**
	 * Same lookup, but an absent key returns default_value, for example -1 when the caller passes
	 * -1.
	 */
	public static long getLong(Context ctx, String key, long default_value){
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Activity.MODE_PRIVATE);

		if(settings.contains(key))
			return settings.getLong(key, default_value);
		else
			return default_value;
	}
	
	public static String getString(Context ctx, String key, String default_value){
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Activity.MODE_PRIVATE);
		
		if(settings.contains(key))
			return settings.getString(key, default_value);
		else
			return default_value;
	}
	
	/**
	 * commit writes to disk on the calling thread; its boolean result is ignored.
	 */
	public static void setLong(Context ctx, String key, long value){
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
	}
	
	public static void setString(Context ctx, String key, String value){
		SharedPreferences settings = ctx.getSharedPreferences(COMMON_PREF, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();		
	}
}
