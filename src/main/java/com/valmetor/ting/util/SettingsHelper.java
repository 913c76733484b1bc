/*
 * Static getters and setters over two SharedPreferences stores that share one Context. setContext
 * must supply it before any other call, since every method reads mContext. Methods without
 * "Public" in their names use the private file named SETTINGS_PREFS_NAME, and the "Public" ones
 * use the default preferences, where ints are kept as strings. Every setter commits synchronously,
 * and getters return false, 0 or "" when a key is absent.
 */
package com.valmetor.ting.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valmetor.ting.MoguConstant;

public class SettingsHelper
{
	/**
	 * Null until setContext runs, so any getter or setter called before that throws
	 * NullPointerException.
	 */
	private static Context mContext;

	public static void setContext (Context context)
	{
		mContext = context;
	}
	
	public static boolean getBooleanSettings (String key)
	{
		SharedPreferences sprefs = mContext.getSharedPreferences
			(MoguConstant.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return sprefs.getBoolean(key, false);
	}
	
	public static void setBooleanSettings (String key, boolean value)
	{
		SharedPreferences sprefs = mContext.getSharedPreferences
			(MoguConstant.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sprefs.edit();
		e.putBoolean(key, value);
		// commit writes synchronously and returns whether it succeeded; the result is ignored here
		// and in the other setters.
		e.commit();
	}
	
	public static int getIntSettings (String key)
	{
		SharedPreferences sprefs = mContext.getSharedPreferences
			(MoguConstant.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return sprefs.getInt(key, 0);
	}
	
	public static void setIntSettings (String key, int value)
	{
		SharedPreferences sprefs = mContext.getSharedPreferences
			(MoguConstant.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sprefs.edit();
		e.putInt(key, value);
		e.commit();
	}
	
	public static String getStringSettings (String key)
	{
		SharedPreferences sprefs = mContext.getSharedPreferences
			(MoguConstant.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return sprefs.getString(key, "");
	}

	public static void setStringSettings (String key, String value)
	{
		SharedPreferences sprefs = mContext.getSharedPreferences
			(MoguConstant.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sprefs.edit();
		e.putString(key, value);
		e.commit();
	}
	
	public static boolean getPublicBooleanSettings (String key)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sprefs.getBoolean(key, false);
	}
	
	public static void setPublicBooleanSettings (String key, boolean value)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor e = sprefs.edit();
		e.putBoolean(key, value);
		e.commit();
	}
	
	public static int getPublicIntSettings (String key)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The value is read as a string, the form setPublicIntSettings writes. An absent key
		// yields "0" and so 0, while a non-numeric string makes parseInt throw
		// NumberFormatException.
		String str = sprefs.getString(key, "0");
		return Integer.parseInt(str);
	}
	
	public static void setPublicIntSettings (String key, int value)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor e = sprefs.edit();
		// Written as a string so that getPublicIntSettings can read it back with getString and
		// parse it.
		e.putString(key, String.valueOf(value));
		e.commit();
	}
	
	public static String getPublicStringSettings (String key)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sprefs.getString(key, "");
	}

	public static void setPublicStringSettings (String key, String value)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor e = sprefs.edit();
		e.putString(key, value);
		e.commit();
	}
}
