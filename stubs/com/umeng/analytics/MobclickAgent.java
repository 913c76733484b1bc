package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK's online configuration. It reaches no server: the online
 * parameters are read from the app's SharedPreferences file "umeng_online_config", where a run or
 * a test puts them (GetHost, StreamHost, DownloadLimitedEveryday, HowToTips, StatusSlogan).
 */
public class MobclickAgent {
	private static final String PREFS_NAME = "umeng_online_config";

	/**
	 * @return the online parameter kept under key, or "" for a key never set
	 */
	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * The parameters are already local, so there is nothing to fetch.
	 */
	public static void updateOnlineConfig(Context context) {
	}
}
