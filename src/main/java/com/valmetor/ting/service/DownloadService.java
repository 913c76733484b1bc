/*
 * Runs a queue of chapter download jobs, driven by intents whose action adds one entry, starts one
 * job by id, starts all jobs, or stops all jobs. The queued and completed job lists live on the
 * application singleton, so this service and the screens share them. nDownloadingCount tracks
 * running jobs, and startNextTask launches the first Waiting job while fewer than two run. Every
 * job reports back through one shared listener, which moves finished jobs to the completed list,
 * saves status to the download database, frees a slot and starts the next waiting job.
 */
package com.valmetor.ting.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.activity.DownloadActivity;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Chapter;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.api.impl.ChapterBuilder;
import com.valmetor.ting.util.download.DownloadDatabase;
import com.valmetor.ting.util.download.DownloadDatabaseImpl;
import com.valmetor.ting.util.download.DownloadJob;
import com.valmetor.ting.util.download.DownloadJobListener;
import com.valmetor.ting.util.download.DownloadStatus;
import com.valmetor.ting.util.download.MediaScannerNotifier;

import java.util.ArrayList;

/**
 * 下载服务
 *
 */
public class DownloadService extends Service {
	/**
	 * Actions compared in onStart; the whole-book action is accepted there but does nothing, since
	 * downloadWholeBook is not called from onStart.
	 */
	public static final String ACTION_DOWNLOAD_WHOLE_BOOK = "download_whole_book";
	public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";

	public static final String ACTION_START_ALL_DOWNLOAD = "start_all_download";
	public static final String ACTION_STOP_ALL_DOWNLOAD = "stop_all_download";
	public static final String ACTION_START_DOWNLOAD = "start_download";
	
	/**
	 * onStart casts these extras directly, so the entry must be a Serializable PlaylistEntry and
	 * the job id a boxed Integer.
	 */
	public static final String EXTRA_PLAYLIST_BOOK = "playlist_book";
	public static final String EXTRA_PLAYLIST_ENTRY = "playlist_entry";
	public static final String EXTRA_JOB_ID = "job_id";

	/**
	 * One fixed ID, so each completed-download notification replaces the previous one instead of
	 * stacking.
	 */
	private static final int DOWNLOAD_NOTIFY_ID = 667668;
	
	private NotificationManager mNotificationManager = null;
	/**
	 * Slot limit; nDownloadingCount counts jobs started and not yet finished, failed or paused,
	 * and stopAllDownload resets it to zero.
	 */
	private static final int DOWNLOAD_MAX_TASK = 2;
	private int nDownloadingCount = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service; binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(MoguApplication.TAG, "DownloadService.onCreate");
		
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			String action = intent.getAction();
			Log.i(MoguApplication.TAG, "DownloadService.onStart - " + action);

			if (action.equals(ACTION_ADD_TO_DOWNLOAD)) {
				PlaylistEntry entry = (PlaylistEntry) intent.getSerializableExtra(EXTRA_PLAYLIST_ENTRY);
				
				addToDownloadQueue(entry);
			}
			
			else if (action.equals(ACTION_DOWNLOAD_WHOLE_BOOK)) {
				// 此服务对该请求不做处理
			}
			
			else if (action.equals(ACTION_START_ALL_DOWNLOAD)) {
				startAllDownload();
			}
			
			else if (action.equals(ACTION_START_DOWNLOAD)) {
				// Unboxing the extra throws a NullPointerException if the job id is absent.
				int jobID = (Integer) intent.getSerializableExtra(EXTRA_JOB_ID);
				startDownload(jobID);
			}
			
			else if (action.equals(ACTION_STOP_ALL_DOWNLOAD)) {
				stopAllDownload();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i(MoguApplication.TAG, "DownloadService.onDestroy");
	}

	/**
	 * Attached to every job this service starts; it keeps the slot count in step with job status
	 * changes.
	 */
	private DownloadJobListener mDownloadJobListener = new DownloadJobListener() {

		public void downloadStatusChanged(DownloadJob job, DownloadStatus lastStatus) {
			switch (job.Status) {
			case Finished:
				// 刪除當前這一個Job
				ArrayList<DownloadJob> queueList = getQueuedDownloads();
				// Matches by DownloadId and breaks right after removing, so the for-each iterator
				// is never advanced over the changed list.
				for (DownloadJob tjob : queueList) {
					if (tjob.DownloadId == job.DownloadId) {
						queueList.remove(tjob);
						break;
					}
				}
				
				// 加入到下載完成的鏈表
				getCompletedDownloads().add(job);
				
				// 記錄到數據庫中
				DownloadDatabase downloadDatabase = getDownloadDatabase();
				if (downloadDatabase != null) {
					downloadDatabase.updateStatus(job);
				}
				
				// 啟動下一個
				nDownloadingCount--;
				startNextTask();

				// 顯示工作列提示
				displayNotification(job);
				
				// 更新媒體庫
				new MediaScannerNotifier(DownloadService.this, job);
				break;
				
			case Downloading:
				// 記錄到數據庫中
				DownloadDatabase downloadDatabase2 = getDownloadDatabase();
				if (downloadDatabase2 != null) {
					downloadDatabase2.updateStatus(job);
				}

				break;
				
			case Paused:
				// A job paused while still Waiting never held a slot, so only a started job gives
				// one back; with two running and one paused, the count goes from 2 to 1 and the
				// next Waiting job starts.
				if (lastStatus != DownloadStatus.Waiting) {
					nDownloadingCount--;
					startNextTask();
				}
				
				break;
				
			case Waiting:
				// Becoming Waiting takes no slot; startNextTask decides whether this job, or an
				// earlier waiting one, runs now.
				startNextTask();
				break;
				
			case Failed:
				nDownloadingCount--;
				startNextTask();
				break;
				
			default:
				break;
			}
		}

		public void downloadProgress(DownloadJob job) {
		}
	};

	/**
	 * Shows the chapter name and reader, opens DownloadActivity when tapped, and disappears once
	 * tapped.
	 */
	private void displayNotification(DownloadJob job) {
		String notificationMessage = job.PlaylistEntry.Chapter.Name + " - " + job.PlaylistEntry.Book.Reader;
		Notification notification =
				new Notification(android.R.drawable.stat_sys_download_done, notificationMessage, System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, DownloadActivity.class), 0);

		notification.setLatestEventInfo(this, getString(R.string.downloaded), notificationMessage, contentIntent);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(DOWNLOAD_NOTIFY_ID, notification);
	}

	/**
	 * Static, so other code can reach the same database; callers here check for null before each
	 * use.
	 */
	public static DownloadDatabase getDownloadDatabase() {
		return DownloadDatabaseImpl.getInstance();
	}

	public void addToDownloadQueue(PlaylistEntry entry) {
		DownloadJob job = new DownloadJob(entry, MoguConstant.DOWNLOAD_PATH);
		
		DownloadDatabase downloadDatabase = getDownloadDatabase();
		if (downloadDatabase != null) {
			// A true result means the job is already in the library, so the duplicate is dropped
			// and not queued.
			boolean exists = downloadDatabase.addToLibrary(job);
			if (exists) { return; }
		}
		
		job.Listener = mDownloadJobListener;
		getQueuedDownloads().add(job);
		
		startNextTask();
	}

	/**
	 * Queues one job per chapter with the shared listener and records the chapter jobs in the
	 * library in one call; unlike addToDownloadQueue, entries already in the library are not
	 * filtered out.
	 */
	public void downloadWholeBook(Book book) {
		// 构造下载job
		Chapter[] chapters = ChapterBuilder.build(book);
		DownloadJob[] jobs = new DownloadJob[chapters.length];
		for (int i=0; i < chapters.length; i++) {
			PlaylistEntry entry = new PlaylistEntry();
			entry.Book = book;
			entry.Chapter = chapters[i];
			
			DownloadJob job = new DownloadJob(entry, MoguConstant.DOWNLOAD_PATH);
			job.Listener = mDownloadJobListener;
			
			jobs[i] = new DownloadJob(entry, MoguConstant.DOWNLOAD_PATH);
			
			getQueuedDownloads().add(job);
		}
		
		// 加入下载库
		DownloadDatabase downloadDatabase = getDownloadDatabase();
		if (downloadDatabase != null) {
			downloadDatabase.addToLibrary(jobs);
		}
		
		// 開始下載
		startNextTask();
	}

	/**
	 * An unknown id does nothing; otherwise the job is marked Waiting, but it only starts now if a
	 * slot is free and no earlier Waiting job comes first in the list.
	 */
	private void startDownload(int jobID) {
		DownloadJob job = null;
		ArrayList<DownloadJob> queueList = getQueuedDownloads();
		for (DownloadJob tjob : queueList) {
			if (tjob.DownloadId == jobID) {
				job = tjob;
				break;
			}
		}
		
		if (job != null) {
			job.Listener = mDownloadJobListener;
			job.Status = DownloadStatus.Waiting;
			
			startNextTask();
		}
	}

	/**
	 * Each job that is not running or finished is marked Waiting, and jobs start in list order
	 * until two run; with no jobs running and four paused, the first two start and the other two
	 * wait for startNextTask.
	 */
	private void startAllDownload() {
		ArrayList<DownloadJob> queueList = getQueuedDownloads();
		for (DownloadJob job : queueList) {
			if (job.Status == DownloadStatus.Downloading || job.Status == DownloadStatus.Finished) {
				// 如果已经在下载，或者已经下载完成，那么就忽略
			} else {
				job.Status = DownloadStatus.Waiting;
				if (nDownloadingCount < DOWNLOAD_MAX_TASK) {
					job.Listener = mDownloadJobListener;
					job.start();
					
					nDownloadingCount++;
				}
			}
		}
	}

	/**
	 * Cancels active or preparing jobs, marks every queued job Paused, then zeroes the count
	 * because nothing runs.
	 */
	private void stopAllDownload() {
		ArrayList<DownloadJob> queueList = getQueuedDownloads();
		for (DownloadJob tJob : queueList) {
			if (tJob.Status == DownloadStatus.Downloading || tJob.Status == DownloadStatus.Preparing) {
				tJob.cancel();
			}
			
			tJob.Status = DownloadStatus.Paused;
		}
		
		nDownloadingCount = 0;
	}

	public ArrayList<DownloadJob> getQueuedDownloads() {
		// Owned by the application, so the lists outlive this service.
		return MoguApplication.getInstance().getQueuedDownloads();
	}

	public ArrayList<DownloadJob> getCompletedDownloads() {
		return MoguApplication.getInstance().getCompletedDownloads();
	}

	/**
	 * Starts at most one job per call, the first Waiting one in list order, so each listener event
	 * refills at most one freed slot.
	 */
	private void startNextTask() {
		ArrayList<DownloadJob> queueList = getQueuedDownloads();
		
		if (nDownloadingCount >= DOWNLOAD_MAX_TASK) { return; }

		for (DownloadJob tJob : queueList) {
			if (tJob.Status == DownloadStatus.Waiting) {
				tJob.Listener = mDownloadJobListener;
				tJob.start();
				
				nDownloadingCount++;
				break;
			}
		}
	}
}
