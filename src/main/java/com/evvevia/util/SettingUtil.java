/*
 * Reads and writes long and String values in one private SharedPreferences file named by
 * COMMON_PREF, opening it again on every call. Each getter checks that the key exists and
 * otherwise returns a default, which is 0 or an empty string when the caller gives none. Each
 * setter writes a single value and commits it.
 */
package com.evvevia.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingUtil {
	public final static String COMMON_PREF = "CommonPreferences";
	
	public static long getLong( Context ctx, String key )
	{
		SharedPreferences settings = ctx.getSharedPreferences( COMMON_PREF, Context.MODE_PRIVATE );
		// contains does not check the stored type, so a key saved as a String makes getLong throw
		// ClassCastException.
		if( settings.contains(key) )
		{
			return settings.getLong( key, 0 );
		}
		else
			return 0;
	}
	
	public static String getString( Context ctx, String key )
	{
		SharedPreferences settings = ctx.getSharedPreferences( COMMON_PREF, Context.MODE_PRIVATE );
		if( settings.contains(key) )
		{
			// The overloads without a default return 0 or an empty string, so a missing key and a
			// stored 0 or empty string read the same.
			return settings.getString( key, "" );
		}
		else
			return "";
	}
	
	public static long getLong( Context ctx, String key, long defaultVal )
	{
		SharedPreferences settings = ctx.getSharedPreferences( COMMON_PREF, Context.MODE_PRIVATE );
		if( settings.contains(key) )
		{
			return settings.getLong( key, defaultVal );
		}
		else
			return defaultVal;
	}
	
	public static String getString( Context ctx, String key, String defaultVal )
	{
		SharedPreferences settings = ctx.getSharedPreferences( COMMON_PREF, Context.MODE_PRIVATE );
		if( settings.contains(key) )
			return settings.getString( key, defaultVal );
		else
			return defaultVal;
	}
	
	public static void setLong( Context ctx, String key, long val )
	{
		SharedPreferences settings = ctx.getSharedPreferences( COMMON_PREF, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putLong( key, val );
		// commit blocks the calling thread until the file is written.
		editor.commit();
	}
	
	public static void setString( Context ctx, String key, String val )
	{
		SharedPreferences settings = ctx.getSharedPreferences( COMMON_PREF, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString( key, val );
		editor.commit();
	}
}
