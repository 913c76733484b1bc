package com.valmetor.ting.api.util;

import com.valmetor.lib.net.HttpHelper;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.util.Helper;
import com.valmetor.ting.util.SettingsHelper;

/**
 * Keeps a local copy of the whole category list and the whole book list in settings, from which
 * MoguTingGetApiImpl filters sub-categories and the books of a category.
 */
public class UpdateData {
	private static final String QUERY_ALL_CATEGORIES = "m=ac";
	private static final String QUERY_ALL_BOOKS = "m=ab";

	/**
	 * Runs on its own thread, so it can be called from the UI thread. Each list is fetched again
	 * only once TOTAL_DATA_CACHE_EXPIRED_TIME has passed since its last fetch.
	 */
	public static void getAllCategoriesJsonString() {
		// One thread runs both updates, categories first. Each call starts a new thread, even if
		// one is still running.
		new Thread(new Runnable() {
			@Override
			public void run() {
				update(QUERY_ALL_CATEGORIES, MoguConstant.SETTINGS_CATEGORY_JSONSTRING,
						MoguConstant.SETTINGS_CATEGORY_LAST_MODIFY_TIME);
				update(QUERY_ALL_BOOKS, MoguConstant.SETTINGS_ALLBOOKS_JSONSTRING,
						MoguConstant.SETTINGS_ALLBOOKS_LAST_MODIFY_TIME);
			}
		}).start();
	}

	private static void update(String query, String jsonKey, String timeKey) {
		String strTime = SettingsHelper.getStringSettings(timeKey);
		long now = System.currentTimeMillis();
		// An empty setting means the list has never been stored, so it is fetched.
		if (!"".equals(strTime) && now - Long.parseLong(strTime) < MoguConstant.TOTAL_DATA_CACHE_EXPIRED_TIME) {
			return;
		}

		try {
			// The request is the resource URL, the query, "&", then the shared request parameters.
			String strJson = Helper.getFormattedJsonString(HttpHelper.sendGetRequestHttpClient(
					MoguConstant.getResourceUrl() + query + "&" + Helper.getAppendParametersForRequest()));
			// An empty or unreadable answer keeps the previous copy, and the next call tries again.
			if (!"[]".equals(strJson)) {
				SettingsHelper.setStringSettings(jsonKey, strJson);
				SettingsHelper.setStringSettings(timeKey, Long.toString(now));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
