/*
 * Shared constants for the app: settings keys, upload field names, message and network codes,
 * cache lifetimes, download paths and sizes, and server URLs. The host getters ask Umeng's
 * MobclickAgent for the online config values "StreamHost" and "GetHost" and fall back to built-in
 * hosts when the value is empty. Those getters pass MoguApplication.getInstance() and so depend on
 * the application having been created.
 */
package com.valmetor.ting;

import com.umeng.analytics.MobclickAgent;

public class MoguConstant {

	/**
	 * Two row backgrounds used in alternation. The array is public and non-final, so its content
	 * can be changed at runtime.
	 */
	public static int[] AlternatelyColors = new int[]{ R.drawable.list_item_bg_a,
			R.drawable.list_item_bg_b};
	
	/** Name of the preferences file. */
	public static final String SETTINGS_PREFS_NAME = "Mogu_Settings";
	/** Key of the setting that stores the last modify time of the all-books list. */
	public static final String SETTINGS_ALLBOOKS_LAST_MODIFY_TIME = "AllBooks_LastModifyTime_Settings";

	public static final String SETTINGS_CATEGORY_LAST_MODIFY_TIME = "Category_LastModifyTime_Settings";

	public static final String SETTINGS_ALLBOOKS_JSONSTRING = "AllBooks_JsonString_Settings";
	public static final String SETTINGS_CATEGORY_JSONSTRING = "Category_JsonString_Settings";
	/**
	 * Both settings hold pipe-terminated ID strings built by SendUserStatistics.
	 */
	public static final String SETTINGS_LISTEN_HISTORY = "History_Listen";
	public static final String SETTINGS_DOWNLOAD_HISTORY = "History_Download"; 
	
	/**
	 * These form field names carry the listen and download histories in the statistics POST.
	 */
	public static final String HTTP_PARAMS_HISTORY_LISTEN = "HL";
	public static final String HTTP_PARAMS_HISTORY_DOWNLOAD = "HD";

	public static final int MESSAGE_LOADING_FINISHED = 0;
	public static final int MESSAGE_LOADING_ERROR = 1;
	
	public static final int NETWORK_WIFI_AVAILABLE = 0;
	public static final int NETWORK_UNWIFI_AVAILABLE = 1;
	public static final int NETWORK_IS_NOT_CONNECTED = 2;
	public static final int NETWORK_IS_NOT_AVAILABLE = 3;
	/**
	 * 6 * 3600 * 1000 = 21,600,000, the same unit scale as the cache times below.
	 */
	public static final int NETWORK_ERROR_TIP_DURATION = 6 * 3600 * 1000;

	public static final int MAX_UPDATE_HISTORY_DURATION = 30 * 1000;

	public static final int DOWNLOAD_LIMITED_EVERYDAY = 50;
	public static final String PHONE_IMEI_NUMBER = "IMEI";
	
	/**
	 * Cache expired time
	 */ 
	public static final int MAIN_CATEGORY_CACHE_EXPIRED_TIME = 7 * 24 * 3600 * 1000;
	/**
	 * These are int products, and the largest, 7 * 24 * 3600 * 1000 = 604,800,000, still fits in
	 * an int.
	 */
	public static final int SUB_CATEGORY_CACHE_EXPIRED_TIME = 12 * 3600 * 1000;
	public static final int BOOK_LIST_CACHE_EXPIRED_TIME = 24 * 3600 * 1000;
	public static final int HOT_BOOK_CACHE_EXPIRED_TIME = 24 * 3600 * 1000;
	public static final int LATEST_BOOK_CACHE_EXPIRED_TIME = 24 * 3600 * 1000;
	public static final int SEARCH_CACHE_EXPIRED_TIME = 6 * 3600 * 1000;
	public static final int TOTAL_DATA_CACHE_EXPIRED_TIME = 12 * 3600 * 1000;
	
	/**
	 * The 365L forces long arithmetic, because 31,536,000,000 would overflow an int.
	 */
	public static final long INFINITE_CACHE_EXPIRED_TIME = 365L * 24 * 3600 * 1000;
	
	// Download
	public static final String DOWNLOAD_PATH = "/sdcard/MoguDownload";
	public static final String DOWNLOAD_DATABASE_PATH = "/sdcard/Mogu/Ting/Download";
	public static final String DOWNLOAD_DATAFILE_PATH = "/sdcard/Mogu/Ting/Download/MoguTing.db";
	public static final int DOWNLOAD_BUFFER_SIZE = 1024;
	public static final int DOWNLOAD_NOTIFY_UPDATE_TIME = 2000;
	
	
	/**
	 * Built-in hosts used when the remote config value is empty. They end with "/" so an API path
	 * can be appended directly.
	 */
	static private String STREAM_HOST = "http://bcs.duapp.com/";
	static private String GET_HOST = "http://api-host.example/";
	static private String GET_API = "Api/Search.ashx?";
	static private String USER_STATISTICS_API = "Api/UserStatistics.ashx";
	

	public static String getStreamHost() {
		String PROVIDE_HOST = MobclickAgent.getConfigParams(MoguApplication.getInstance(), "StreamHost");
		// An empty config value switches to the built-in host. Any other value is returned
		// unchanged.
		if ("".equals(PROVIDE_HOST)) {
			PROVIDE_HOST = STREAM_HOST;
		}
		return PROVIDE_HOST;
	}
	
	public static String getServerHost() {
		String PROVIDE_HOST = MobclickAgent.getConfigParams(MoguApplication.getInstance(), "GetHost");
		if ("".equals(PROVIDE_HOST)) {
			PROVIDE_HOST = GET_HOST;
		}
		return PROVIDE_HOST;
	}
	
	public static String getUserStatisticsUrl() {
		return getServerHost() + USER_STATISTICS_API;
	}
	
	public static String getResourceUrl() {
		// GET_API ends with "?", so callers append query parameters directly.
		return getServerHost() + GET_API;
	}
}
