/*
 * Keeps two pipe-terminated lists of book IDs in settings, one for listens and one for downloads,
 * and uploads both as form fields of a POST on a new background thread. The two append methods and
 * the trimming after a successful upload all lock SendUserStatistics.class. An ID added while the
 * upload is running is therefore neither lost nor sent twice.
 */
package com.valmetor.lib.analysis;

import com.valmetor.lib.net.HttpHelper;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.util.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendUserStatistics {
	public static void sendUserUseHistory() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String userListenHistory = SettingsHelper.getStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY);
				String userDownloadHistory = SettingsHelper.getStringSettings(MoguConstant.SETTINGS_DOWNLOAD_HISTORY);
				// The upload runs if at least one list has content, and both fields are posted
				// even when one of them is empty.
				if ((userListenHistory != null && userListenHistory.length() != 0) ||
						(userDownloadHistory != null && userDownloadHistory.length() != 0)) {
					List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
					paramsList.add(new BasicNameValuePair(MoguConstant.HTTP_PARAMS_HISTORY_LISTEN, userListenHistory));
					paramsList.add(new BasicNameValuePair(MoguConstant.HTTP_PARAMS_HISTORY_DOWNLOAD, userDownloadHistory));
					try {
						boolean bSuccess = HttpHelper.sendPOSTRequestHttpClient(MoguConstant.getUserStatisticsUrl(), paramsList);
						// Only what was sent is removed, and only on HTTP 200; IDs appended during the
						// upload stay. On any other status or an exception both stay stored and are sent
						// again on the next call.
						if (bSuccess) {
							synchronized (SendUserStatistics.class) {
								// The settings are read again and the prefix that was sent is cut
								// off by its length. For example, if "3|7|" was sent and "9|" was
								// appended meanwhile, the stored "3|7|9|" becomes "9|".
								SettingsHelper.setStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY, SettingsHelper
										.getStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY).substring(userListenHistory.length()));
								SettingsHelper.setStringSettings(MoguConstant.SETTINGS_DOWNLOAD_HISTORY, SettingsHelper
										.getStringSettings(MoguConstant.SETTINGS_DOWNLOAD_HISTORY).substring(userDownloadHistory.length()));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}


	public static synchronized void updateListenHistory(int bookID) {
		String userListenHistory = SettingsHelper.getStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY);
		// Each ID gets a trailing "|". Stored "3|" plus bookID 7 gives "3|7|".
		userListenHistory += bookID + "|";
		SettingsHelper.setStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY, userListenHistory);
	}

	public static synchronized void updateDownloadHistory(int bookID) {
		String userDownloadHistory = SettingsHelper.getStringSettings(MoguConstant.SETTINGS_DOWNLOAD_HISTORY);
		userDownloadHistory += bookID + "|";
		SettingsHelper.setStringSettings(MoguConstant.SETTINGS_DOWNLOAD_HISTORY, userDownloadHistory);
	}
}
