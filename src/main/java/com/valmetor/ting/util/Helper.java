/*
 * Static helpers for formatting, request parameters, network status, and starting downloads,
 * favorites and playback. Download and playback calls go through the application singleton's
 * download interface and player engine. Several values are read or written through SettingsHelper,
 * whose context must already be set. Single-chapter downloads are capped by a per-day counter in
 * settings, and whole-book downloads bypass that counter. Each play method opens or reuses the
 * player's playlist, selects a chapter, starts playback and only then launches PlayerActivity.
 */
package com.valmetor.ting.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.valmetor.lib.analysis.SendUserStatistics;
import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.activity.PlayerActivity;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Chapter;
import com.valmetor.ting.api.LocalBook;
import com.valmetor.ting.api.Playlist;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.api.impl.ChapterBuilder;
import com.valmetor.ting.db.Database;
import com.valmetor.ting.db.DatabaseImpl;
import com.valmetor.ting.util.download.DownloadHelper;
import com.valmetor.ting.util.download.DownloadInterface;
import com.valmetor.ting.util.download.DownloadJob;
import com.valmetor.ting.util.download.DownloadStatus;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class with static functions.
 * 
 */
public class Helper
{
	/**
	 * Converts an integer representing the milliseconds to a readable time
	 * value.
	 * 
	 * @param millSeconds
	 * @return
	 */
	public static String milliSecondsToString (int millSeconds)
	{
		// Minutes are not capped at 60: 3,725,000 ms is 3725 s, giving "62:" then "05", while
		// 125,000 ms gives "2:05".
		String res = millSeconds / 1000 / 60 + ":";
		int Seconds = (millSeconds / 1000) % 60;

		res += (Seconds < 10) ? "0" + Seconds : Seconds;

		return res;
	}
	
	/**
	 * builds standard params that every request needs (e.g. IMEI and Client
	 * Version)
	 * 
	 * @return
	 */
	public static String getAppendParametersForRequest ()
	{
		String imei = SettingsHelper.getStringSettings(MoguConstant.PHONE_IMEI_NUMBER);
		String versionCode = Integer.toString(MoguApplication.getInstance().getVersionCode());

		// Returns a bare fragment with no leading "?" or "&", such as "p=a&v=42&u=" followed by
		// the IMEI. The IMEI part is empty when none was stored, because getStringSettings
		// defaults to "".
		return "p=a&v=" + versionCode + "&u=" + imei;
	}
	
	/**
	 * Makes sure that the json string always is a valid array
	 * 
	 * @param strOri
	 * @return
	 */
	public static String getFormattedJsonString (String strOri)
	{
		// simple safety...
		if (strOri == null || strOri.equals(""))
		{
			strOri = "[]";
		}
		else if (!strOri.trim().endsWith("}]"))
		{
			// A truncated array is cut back to its last complete object. For [{"a":1},{"a":2 the
			// last "},{" is at index 7, so substring(0, 8) keeps [{"a":1} and "]" closes it.
			int flagIndex = strOri.lastIndexOf("},{");

			if (flagIndex != -1)
			{
				strOri = strOri.substring(0, flagIndex + 1) + "]";
			}
			else
			{
				// With no object boundary to cut at, the input is replaced by "[]", so a lone
				// unterminated object is dropped entirely.
				strOri = "[]";
			}
		}

		return strOri;
	}
	
	/**
	 * Get the content of a request as string
	 * 
	 * @param is
	 * @return
	 */
	public static String convertStreamToString (InputStream is)
	{
		// Decodes with the platform default charset. Every line gets "\n" appended, so "\r\n"
		// endings become "\n" and a final newline is added even when the stream had none.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
		}
		catch (IOException e)
		{
			// Text read before the error is still returned.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The caller's stream is closed here whether or not reading succeeded.
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * The output keeps the input order. "all" becomes the all_languages string, and any other code
	 * is named in its own language, so "fr" gives "français".
	 */
	public static ArrayList<String> getLanguageNames (ArrayList<String> langCodes, Context context)
	{
		ArrayList<String> languages = new ArrayList<String>();

		for (String c : langCodes)
		{
			if (c.equals("all"))
			{
				languages.add(context.getString(R.string.all_languages));
			}
			else
			{
				Locale l = new Locale(c);
				languages.add(l.getDisplayLanguage(l));
			}
		}

		return languages;
	}

	public static boolean deleteDownloadJob (DownloadJob job)
	{		
		if (job.Status == DownloadStatus.Downloading)
        {
            // remove from managed downloads (currently downloading)
            job.deleteSelf();    
        }
		final File file = new File(DownloadHelper.getAbsoluteFullPath(job.PlaylistEntry.Book, job.PlaylistEntry.Chapter, job.Destination));

		// A missing file counts as deleted, so the job is still removed and the interface's result
		// is returned. False means the file existed but could not be deleted, and the job stays
		// registered.
		if (!file.exists() || file.delete())
		{
			DownloadInterface downloadInterface = MoguApplication.getInstance().getDownloadInterface();
			return downloadInterface.deleteDownloadJob(job);
		}

		return false;
	}

	/**
	 * Returns false only when today's count has reached the limit. Otherwise it returns true, even
	 * when storage is not mounted and nothing was queued.
	 */
	public static boolean addChapterToDownloads (Activity activity, PlaylistEntry entry)
	{
		Date date = new Date(System.currentTimeMillis());

		// per-day download counter key
		String downloadsLastDay = "DLL_" + String.format("%4d%2d%2d", date.getYear(), date.getMonth(), date.getDate());
		int nHasDownload = SettingsHelper.getIntSettings(downloadsLastDay);
		
		int nDownloadLimited = MoguConstant.DOWNLOAD_LIMITED_EVERYDAY;
		// The daily limit is DOWNLOAD_LIMITED_EVERYDAY unless the remote config parameter gives a
		// value; a non-numeric value makes parseInt throw.
		String strLimited = MobclickAgent.getConfigParams(activity, "DownloadLimitedEveryday");
        if (!"".equals(strLimited)) {
        	nDownloadLimited = Integer.parseInt(strLimited);
        }
        boolean bRet = false;
        
		if (nHasDownload >= nDownloadLimited)
		{
			bRet = false;
		} else {
			bRet = true;
			String path = android.os.Environment.getExternalStorageState();
			if (path.equals(android.os.Environment.MEDIA_MOUNTED))
			{
				// add file to download manager
				DownloadInterface downloadInterface = MoguApplication.getInstance().getDownloadInterface();
				downloadInterface.addToDownloadQueue(entry);
				SendUserStatistics.updateDownloadHistory(entry.Book.ID);
				Toast.makeText(activity, R.string.added_down, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(activity, R.string.sd_card_insert, Toast.LENGTH_SHORT).show();
			}
			// Incremented whenever the limit was not reached, including when storage was not
			// mounted.
			SettingsHelper.setIntSettings(downloadsLastDay, nHasDownload + 1);
		}

		return bRet;
	}

	/**
	 * Queues every chapter as its own entry without checking or updating the daily download
	 * counter, and queues nothing unless external storage is mounted.
	 */
	public static void addBookToDownloads (Activity activity, Book book)
	{
		String path = android.os.Environment.getExternalStorageState();

		if (path.equals(android.os.Environment.MEDIA_MOUNTED))
		{
			DownloadInterface downloadInterface = MoguApplication.getInstance().getDownloadInterface();
			Chapter[] chapters = ChapterBuilder.build(book);

			for (int i = 0; i < chapters.length; ++i)
			{
				PlaylistEntry entry = new PlaylistEntry();
				entry.Book = book;
				entry.Chapter = chapters[i];

				downloadInterface.addToDownloadQueue(entry);
			}

			Toast.makeText(activity, R.string.added_down, Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(activity, R.string.sd_card_insert, Toast.LENGTH_SHORT).show();
		}
	}

	public static void addBookToFavorites (Activity activity, Book book)
	{
		String path = android.os.Environment.getExternalStorageState();
		
		if (path.equals(android.os.Environment.MEDIA_MOUNTED))
		{
			// A new DatabaseImpl is created for each call.
			Database mDatabase = new DatabaseImpl();
            mDatabase.addToFavorites(book);

			Toast.makeText(activity, R.string.added_favorite, Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(activity, R.string.sd_card_insert, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @param activity
	 * @param book
	 * @param chapterIndex
	 *            Starts playing the book at the chapterIndex.
	 */
	public static void playChapter (Activity activity, Book book, int chapterIndex)
	{
		Playlist playlist = MoguApplication.getInstance().getPlayerEngineInterface().getPlaylist();
		Chapter[] chapters = ChapterBuilder.build(book);

		// The current playlist is kept only when its selected chapter has the same book ID.
		// Otherwise a playlist holding all the book's chapters is built and opened. Selection
		// comes next and must precede play().
		if (playlist == null || playlist.getSelectedChapter().Book.ID != book.ID)
		{
			playlist = new Playlist();
			playlist.addChapters(chapters, book);
			MoguApplication.getInstance().getPlayerEngineInterface().openPlaylist(playlist);
		}

		playlist.select(chapterIndex);
		MoguApplication.getInstance().getPlayerEngineInterface().play();
		
		PlayerActivity.launch(activity, null);
	}

	/**
	 * @param activity
	 * @param book
	 * @param chapterIndex
	 *            Starts playing the book at the chapterIndex from downloaded BookChapter.
	 */
	public static void playDownloadTask (Activity activity, Book book, int chapterIndex)
	{
		Playlist playlist = MoguApplication.getInstance().getPlayerEngineInterface().getPlaylist();
		// Only this chapter is built. For a different book a new empty playlist is opened, so the
		// chapter joins either that empty list or the same book's current playlist.
		Chapter chapter = ChapterBuilder.buildChapter(book, chapterIndex);

		if (playlist == null || playlist.getSelectedChapter().Book.ID != book.ID)
		{
			playlist = new Playlist();			
			MoguApplication.getInstance().getPlayerEngineInterface().openPlaylist(playlist);
		}    
		
		// The stream is set to the downloaded file under DOWNLOAD_PATH before selectOrAdd, so the
		// entry plays from local storage.
		chapter.Stream =  DownloadHelper.getAbsoluteFullPath(book, chapter, MoguConstant.DOWNLOAD_PATH);		
		playlist.selectOrAdd(chapter, book);
		MoguApplication.getInstance().getPlayerEngineInterface().play();		
		
		PlayerActivity.launch(activity, null);
	}
	
	/**
	 * @param activity
	 * @param book
	 * Plays a book at a certain progress. (Used to resume playback of last session)
	 */
	public static void playHistoryChapter(Activity activity, LocalBook book)
	{
		// The index passed is one less than CurrentChapter, so a stored 3 plays index 2. seekTo
		// comes after play has started, so it moves within that chapter to ChapterProgress.
		Helper.playChapter(activity, book, book.CurrentChapter - 1);
		MoguApplication.getInstance().getPlayerEngineInterface().seekTo(book.ChapterProgress);
	}
	
	/**
	 * Returns NETWORK_WIFI_AVAILABLE for Wi-Fi, NETWORK_UNWIFI_AVAILABLE for any other connected
	 * network, NETWORK_IS_NOT_CONNECTED if a network is available but not connected, and
	 * NETWORK_IS_NOT_AVAILABLE if there is no active or available network.
	 */
	public static int getNetworkStatus(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
		    if (networkInfo.isConnected()) {
		        // connection available
		        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
		        		// Wifi
		            return MoguConstant.NETWORK_WIFI_AVAILABLE;
		        } else {
		        	// mobile
		        	return MoguConstant.NETWORK_UNWIFI_AVAILABLE;
		        }
		    } else {
	            // connection not available
		    	return MoguConstant.NETWORK_IS_NOT_CONNECTED;
	        }
		}
		else {
			// connection not available
			return MoguConstant.NETWORK_IS_NOT_AVAILABLE;
		}		
	}
}
