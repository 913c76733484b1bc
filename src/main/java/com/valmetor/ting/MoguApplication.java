/*
 * Application singleton that onCreate sets up: it installs the request caches, gives
 * SettingsHelper its context, and creates the download job lists. It holds shared state for
 * categories, the current playlist and download jobs, and lazily creates two facades.
 * IntentPlayerEngine forwards calls to the player service's engine once setConcretePlayerEngine
 * has supplied one; before that it starts PlayerService with an action intent.
 * IntentDownloadInterface loads job records from DownloadService's database into the queued and
 * completed lists and sends commands to DownloadService as intents. A seek position set before the
 * real engine exists is kept in the wrapper and handed over when the engine arrives.
 */
package com.valmetor.ting;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Category;
import com.valmetor.ting.api.Playlist;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.api.util.Caller;
import com.valmetor.ting.media.PlayerEngine;
import com.valmetor.ting.media.PlayerEngineListener;
import com.valmetor.ting.service.DownloadService;
import com.valmetor.ting.service.PlayerService;
import com.valmetor.ting.util.RequestFileCache;
import com.valmetor.ting.util.RequestMemoryCache;
import com.valmetor.ting.util.RequestSharedPreferencesCache;
import com.valmetor.ting.util.SettingsHelper;
import com.valmetor.ting.util.download.DownloadDatabase;
import com.valmetor.ting.util.download.DownloadHelper;
import com.valmetor.ting.util.download.DownloadInterface;
import com.valmetor.ting.util.download.DownloadJob;
import com.valmetor.ting.util.download.DownloadStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Android application utility class implementation.
 * 
 */
public class MoguApplication extends Application {
	/**
	 * Singleton pattern implementation
	 */
	private static MoguApplication instance = null;

	/**
	 * Returns null until onCreate has run. MoguConstant's host getters pass this value to the
	 * analytics config lookup.
	 */
	public static MoguApplication getInstance() {
		return instance;
	}

	/**
	 * Nothing in this class fills this list. getAllCategory hands out this same instance, so any
	 * change a caller makes is seen by all callers.
	 */
	private ArrayList<Category> mCategoryList = new ArrayList<Category>();
	private DownloadInterface mDownloadInterface;
	private PlayerEngine mIntentPlayerEngine;
	private PlayerEngine mServicePlayerEngine;
	private PlayerEngineListener mPlayerEngineListener;
	private Playlist mPlaylist;

	// Download
	private ArrayList<DownloadJob> mQueuedDownloads;
	/**
	 * Both lists are created in onCreate, and initDownloadRecords replaces their content. The
	 * getters return the live lists, not copies.
	 */
	private ArrayList<DownloadJob> mCompletedDownloads;
	/**
	 * These flags only ever become true, set each time an intent is sent to the matching service.
	 */
	private boolean mDownloadServiceInited = false;
	private boolean mPlayerServiceInited = false;

	public static String TAG = "MoguTing";

	@Override
	public void onCreate() {
		super.onCreate();

		Caller.setRequestMemCache(new RequestMemoryCache());
		Caller.setRequestFileCache(new RequestFileCache());
		Caller.setRequestSharedPreferencesCache(new RequestSharedPreferencesCache());

		instance = this;
		// SettingsHelper gets its context here, and SendUserStatistics reads and writes its
		// history through SettingsHelper.
		SettingsHelper.setContext(this);

		// getDownloadInterface must not be called before this point, because the
		// IntentDownloadInterface constructor clears and fills these lists.
		mQueuedDownloads = new ArrayList<DownloadJob>();
		mCompletedDownloads = new ArrayList<DownloadJob>();

	}

	/**
	 * The engine passed in becomes the target of all wrapper calls. A pending seek is moved across
	 * and then cleared so it is applied only once. For example, seekTo(42000) with no engine
	 * stores 42000 in the wrapper; here the real engine gets setSeekPosition(42000) and the
	 * wrapper goes back to 0.
	 */
	public void setConcretePlayerEngine(PlayerEngine playerEngine) {
		mServicePlayerEngine = playerEngine;

		if (mIntentPlayerEngine != null && mIntentPlayerEngine.getSeekPosition() != 0) {
			mServicePlayerEngine.setSeekPosition(mIntentPlayerEngine.getSeekPosition());
			mIntentPlayerEngine.setSeekPosition(0);
		}
	}

	/**
	 * @return the list of categories held by the application
	 */
	public ArrayList<Category> getAllCategory() {
		return mCategoryList;
	}

	/**
	 * @return the mDownloadServiceInited
	 */
	public boolean isDownloadServiceInit() {
		return mDownloadServiceInited;
	}

	/**
	 * @return the mPlayerServiceInited
	 */
	public boolean isPlayerServiceInit() {
		return mPlayerServiceInited;
	}

	/**
	 * @return the mDownloadInterface
	 */
	public DownloadInterface getDownloadInterface() {
		// The first call builds the facade, and its constructor loads the download records from
		// the database.
		if (mDownloadInterface == null)
			mDownloadInterface = new IntentDownloadInterface();
		return mDownloadInterface;
	}

	public PlayerEngine getPlayerEngineInterface() {
		if (mIntentPlayerEngine == null)
			mIntentPlayerEngine = new IntentPlayerEngine();
		return mIntentPlayerEngine;
	}

	public void setPlayerEngineListener(PlayerEngineListener l) {
		// The listener goes through the wrapper, which stores it and may start PlayerService with
		// ACTION_BIND_LISTENER.
		getPlayerEngineInterface().setListener(l);
	}

	public String getVersionName() {
		// This value is returned if the package lookup fails. getVersionCode falls back to 0 the
		// same way.
		String version = "0.0.0";
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public int getVersionCode() {
		int version = 0;
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public PlayerEngineListener fetchPlayerEngineListener() {
		return mPlayerEngineListener;
	}

	public Playlist fetchPlaylist() {
		return mPlaylist;
	}

	/**
	 * Player facade that works whether or not the service engine exists. Some calls are forwarded
	 * to the engine directly, some start PlayerService by intent, and pause and skipTo do nothing
	 * while no engine exists.
	 */
	private class IntentPlayerEngine implements PlayerEngine {

		private int wrapperSeekPosition = 0;

		@Override
		public Playlist getPlaylist() {
			return mPlaylist;
		}

		@Override
		public boolean isPlaying() {
			return (mServicePlayerEngine == null) ? false : mServicePlayerEngine.isPlaying();
		}

		@Override
		public void next() {
			// With an engine present, the stored playlist is opened first if the engine has none,
			// and then the engine moves. Without an engine, PlayerService is started with
			// ACTION_NEXT. play and prev follow the same pattern.
			if (mServicePlayerEngine != null) {
				playlistCheck();
				mServicePlayerEngine.next();
			} else {
				startAction(PlayerService.ACTION_NEXT);
			}
		}

		@Override
		public void openPlaylist(Playlist playlist) {
			// The playlist is kept even without an engine, so playlistCheck can open it in the
			// engine later.
			mPlaylist = playlist;
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.openPlaylist(playlist);
			}
		}

		@Override
		public void pause() {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.pause();
			}
		}

		@Override
		public void play() {
			if (mServicePlayerEngine != null) {
				playlistCheck();
				mServicePlayerEngine.play();
			} else {
				startAction(PlayerService.ACTION_PLAY);
			}
		}

		@Override
		public void prev() {
			if (mServicePlayerEngine != null) {
				playlistCheck();
				mServicePlayerEngine.prev();
			} else {
				startAction(PlayerService.ACTION_PREV);
			}
		}

		@Override
		public void setListener(PlayerEngineListener playerEngineListener) {
			mPlayerEngineListener = playerEngineListener;
			// This is true whenever the listener is non-null or an engine exists. Only a null
			// listener with no engine starts nothing.
			if (mServicePlayerEngine != null || mPlayerEngineListener != null) {
				startAction(PlayerService.ACTION_BIND_LISTENER);
			}
		}

		@Override
		public void skipTo(int index) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.skipTo(index);
			}
		}

		@Override
		public void stop() {
			// stop always goes through an intent, even after an engine has been registered.
			startAction(PlayerService.ACTION_STOP);
		}

		private void startAction(String action) {
			Intent intent = new Intent(MoguApplication.this, PlayerService.class);
			intent.setAction(action);
			startService(intent);
			mPlayerServiceInited = true;
		}

		private void stopAction() {
			Intent intent = new Intent(MoguApplication.this, PlayerService.class);
			// The intent has no action, and mServicePlayerEngine is not cleared here.
			stopService(intent);
		}

		@Override
		public void exitPlayer() {
			stopAction();
		}

		private void playlistCheck() {
			// The playlist is only opened into an engine that has none, so an engine's own
			// playlist is never replaced.
			if (mServicePlayerEngine != null && mServicePlayerEngine.getPlaylist() == null && mPlaylist != null) {
				mServicePlayerEngine.openPlaylist(mPlaylist);
			}
		}

		@Override
		public void seekTo(int pos) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.seekTo(pos);
			} else {
				// With no engine the position is only stored. setConcretePlayerEngine later passes
				// it on.
				this.wrapperSeekPosition = pos;
			}
		}

		@Override
		public int getDuration() {
			return (mServicePlayerEngine != null) ? mServicePlayerEngine.getDuration() : 0;
		}

		@Override
		public int getSeekPosition() {
			// Returns the pending wrapper value, not the playback position of the engine.
			return this.wrapperSeekPosition;
		}

		@Override
		public void setSeekPosition(int pos) {
			this.wrapperSeekPosition = pos;
		}

	}

	/**
	 * Download facade. Commands become DownloadService intents, and these methods leave the job
	 * lists unchanged. Queries read the lists that initDownloadRecords filled from the database.
	 */
	private class IntentDownloadInterface implements DownloadInterface {

		public IntentDownloadInterface() {
			initDownloadRecords();
		}

		private void initDownloadRecords() {
			// The database comes from a static getter on DownloadService. Each list is replaced
			// only when the database returns a non-null array, so a null result keeps the earlier
			// content.
			DownloadDatabase db = DownloadService.getDownloadDatabase();

			// Initials completed download jobs
			DownloadJob[] jobs = db.getCompletedDownloadJobs();
			if (jobs != null) {
				mCompletedDownloads.clear();
				for (DownloadJob jb : jobs) {
					mCompletedDownloads.add(jb);
				}
			}

			jobs = db.getQueuedDownloadJobs();
			if (jobs != null) {
				mQueuedDownloads.clear();
				for (DownloadJob jb : jobs) {
					mQueuedDownloads.add(jb);
				}
			}
		}

		@Override
		public void addToDownloadQueue(PlaylistEntry entry) {
			Intent intent = new Intent(MoguApplication.this, DownloadService.class);
			intent.setAction(DownloadService.ACTION_ADD_TO_DOWNLOAD);
			intent.putExtra(DownloadService.EXTRA_PLAYLIST_ENTRY, entry);

			startService(intent);
			mDownloadServiceInited = true;
		}

		@Override
		public void downloadWholeBook(Book book) {
			Intent intent = new Intent(MoguApplication.this, DownloadService.class);
			intent.setAction(DownloadService.ACTION_DOWNLOAD_WHOLE_BOOK);
			intent.putExtra(DownloadService.EXTRA_PLAYLIST_BOOK, book);

			startService(intent);
			mDownloadServiceInited = true;
		}

		@Override
		public void startDownload(int jobID) {
			Intent intent = new Intent(MoguApplication.this, DownloadService.class);
			intent.setAction(DownloadService.ACTION_START_DOWNLOAD);
			intent.putExtra(DownloadService.EXTRA_JOB_ID, jobID);

			startService(intent);
			mDownloadServiceInited = true;
		}

		@Override
		public void startAllDownload() {
			Intent intent = new Intent(MoguApplication.this, DownloadService.class);
			intent.setAction(DownloadService.ACTION_START_ALL_DOWNLOAD);
			startService(intent);
			mDownloadServiceInited = true;
		}

		@Override
		public ArrayList<DownloadJob> getAllDownloads() {
			// Builds a new list on each call, with completed jobs first and then queued ones. The
			// job objects themselves are shared with the live lists.
			ArrayList<DownloadJob> allDownloads = new ArrayList<DownloadJob>();
			allDownloads.addAll(mCompletedDownloads);
			allDownloads.addAll(mQueuedDownloads);
			return allDownloads;
		}

		@Override
		public ArrayList<DownloadJob> getCompletedDownloads() {
			return mCompletedDownloads;
		}

		@Override
		public ArrayList<DownloadJob> getQueuedDownloads() {
			return mQueuedDownloads;
		}

		@Override
		public String getChapterPath(PlaylistEntry entry) {
			String path = null;

			// Returns null for a null entry, unmounted external storage, a chapter the database
			// reports as unavailable, or a missing file. If the database is null, only the file
			// check decides.
			if (entry == null)
				return path;

			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				DownloadDatabase downloadDatabase = DownloadService.getDownloadDatabase();
				if (downloadDatabase != null) {
					if (!downloadDatabase.chapterAvailable(entry)) {
						return path;
					}
				}

				// The directory comes from the book and DOWNLOAD_PATH, and the file name from the
				// chapter.
				String chapterPath = DownloadHelper.getAbsolutePath(entry.Book, MoguConstant.DOWNLOAD_PATH);

				String fileNameMP3 = DownloadHelper.getFileName(entry.Chapter);
				File fileMP3 = new File(chapterPath, fileNameMP3);

				if (fileMP3.exists()) {
					// Found file available on SD card
					path = fileMP3.getAbsolutePath();
					Log.i(TAG, "Playing from local file: " + fileMP3);
				}
			}

			return path;
		}

		private void stopAction() {
			Intent intent = new Intent(MoguApplication.this, DownloadService.class);
			stopService(intent);
		}

		@Override
		public void exitDownload() {
			DownloadDatabase downloadDatabase = DownloadService.getDownloadDatabase();

			// Every queued job becomes Paused, but only running jobs are cancelled. Only jobs with
			// downloaded bytes are written back to the database, so untouched jobs keep their
			// stored status. After that the service is stopped and the database resets its
			// downloading jobs.
			for (DownloadJob job : mQueuedDownloads) {
				if (job.Status == DownloadStatus.Downloading) {
					job.cancel();
				}
				job.Status = DownloadStatus.Paused;
				if (job.DownloadedSize > 0) {
					downloadDatabase.updateStatus(job);
				}
			}

			stopAction();
			downloadDatabase.setDownloadingJobsStatus();
		}

		@Override
		public boolean deleteDownloadJob(DownloadJob job) {
			// The in-memory lists change only if the database delete succeeded. The job is removed
			// from both lists, whichever one holds it.
			boolean dbDelete = DownloadService.getDownloadDatabase().deleteDownloadJob(job);
			if (dbDelete) {
				mCompletedDownloads.remove(job);
				mQueuedDownloads.remove(job);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void stopAllDownloadJobs() {
			Intent intent = new Intent(MoguApplication.this, DownloadService.class);
			intent.setAction(DownloadService.ACTION_STOP_ALL_DOWNLOAD);
			// Unlike the other commands, this one does not set mDownloadServiceInited.
			startService(intent);
		}

		@Override
		public boolean isDownloading() {
			// Returns true on the first queued job with status Downloading.
			for (DownloadJob job : mQueuedDownloads) {
				if (job.Status == DownloadStatus.Downloading) {
					return true;
				}
			}
			return false;
		}

	};

	public ArrayList<DownloadJob> getQueuedDownloads() {
		return mQueuedDownloads;
	}

	public void setCompletedDownloads(ArrayList<DownloadJob> mCompletedDownloads) {
		// Only the reference is replaced. IntentDownloadInterface reads the field on every call,
		// so it sees the new list, while callers holding the old list keep the old one.
		this.mCompletedDownloads = mCompletedDownloads;
	}

	public ArrayList<DownloadJob> getCompletedDownloads() {
		return mCompletedDownloads;
	}

	public String getDownloadFormat() {
		// Reads the "download_format" default preference, falling back to "mp3".
		return PreferenceManager.getDefaultSharedPreferences(this).getString("download_format", "mp3");
	}

	public String getStreamEncoding() {

		return "mp3";
	}
	
}
