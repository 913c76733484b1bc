/*
 * Plays audio in the background through a PlayerEngine that it creates and publishes on the
 * application singleton. Intents drive play, next, prev, stop and listener rebinding; before play,
 * next or prev, the engine is given the application's current playlist if that object changed.
 * Engine events reach a local listener that holds the WiFi lock, shows the ongoing status bar
 * notification, saves recent-book history and applies the sleep and morning auto-exit settings. It
 * then forwards each event to a remote listener fetched from the application, if one is set. A
 * phone-state listener pauses playback whenever the call state is not idle.
 */
package com.valmetor.ting.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valmetor.lib.analysis.SendUserStatistics;
import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.activity.PlayerActivity;
import com.valmetor.ting.api.LocalBook;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.db.Database;
import com.valmetor.ting.db.DatabaseImpl;
import com.valmetor.ting.media.PlayerEngine;
import com.valmetor.ting.media.PlayerEngineImpl;
import com.valmetor.ting.media.PlayerEngineListener;
import com.valmetor.ting.util.SettingsHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;

/**
 * 播放服务
 *
 */
public class PlayerService extends Service {
	// 在通知栏上显示播放通知
	private static final int PLAYING_NOTIFY_ID = 667667;

	/**
	 * Actions compared in onStart; any action besides stop and bind_listener syncs the playlist
	 * first.
	 */
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_NEXT = "next";
	public static final String ACTION_PREV = "prev";

	public static final String ACTION_BIND_LISTENER = "bind_listener";

	private TelephonyManager mTelephonyManager;
	private NotificationManager mNotificationManager = null;
	private PhoneStateListener mPhoneStateListener;
	private PlayerEngine mPlayerEngine;

	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;
	/**
	 * Progress at which history was last saved; reset on chapter start and used to throttle
	 * database writes.
	 */
	private int mLastPosition = 0;
	
	/**
	 * Book record saved to the recent list; kept across chapters of the same book so its fields
	 * carry over.
	 */
	private LocalBook mCurrentLocalBook;

	@Override
	public IBinder onBind(Intent arg0) {
		// Not bindable; the UI reaches the engine through the application instead.
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(MoguApplication.TAG, "Player Service onCreate");

		mPlayerEngine = new PlayerEngineImpl();
		mPlayerEngine.setListener(mLocalEngineListener);

		// 处理电话来电事件
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String string) {
				Log.e(MoguApplication.TAG, "onCallStateChanged");
				// Ringing or off-hook both pause; going back to idle does not resume playback.
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					Log.e(MoguApplication.TAG, "phone state changed, state=IDLE:" + state + ", string=" + string);
				} else {
					Log.e(MoguApplication.TAG, "phone state changed, state!=IDLE:" + state + ", string=" + string);

					if (mPlayerEngine != null) {
						mPlayerEngine.pause();

						Log.e(MoguApplication.TAG, "play paused. state=" + state + ", string=" + string);
					}
				}
			}
		};
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The WiFi lock keeps us connected as long as we're playing.
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiLock = mWifiManager.createWifiLock(MoguApplication.TAG);
		// Not reference-counted, so one release in onChapterStop frees the lock however many
		// chapter starts acquired it.
		mWifiLock.setReferenceCounted(false);

		MoguApplication.getInstance().setConcretePlayerEngine(mPlayerEngine);
		// May be null if nothing is registered yet; ACTION_BIND_LISTENER fetches it again later.
		mRemoteEngineListener = MoguApplication.getInstance().fetchPlayerEngineListener();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			String action = intent.getAction();
			Log.i(MoguApplication.TAG, "Player Service onStart - " + action);

			// 停止了，就结束服务
			if (action.equals(ACTION_STOP)) {
				// Stop only ends the service; the engine itself is stopped in onDestroy.
				stopSelfResult(startId);
			}

			else if (action.equals(ACTION_BIND_LISTENER)) {
				// 重新绑定监听器
				mRemoteEngineListener = MoguApplication.getInstance().fetchPlayerEngineListener();
			}

			else {
				updatePlaylist();

				if (action.equals(ACTION_PLAY)) {
					mPlayerEngine.play();
				}

				else if (action.equals(ACTION_NEXT)) {
					mPlayerEngine.next();
				}

				else if (action.equals(ACTION_PREV)) {
					mPlayerEngine.prev();
				}
			}

		}
	}

	private void updatePlaylist() {
		// Compares references, so the playlist is reopened only when the application holds a
		// different object, not when the same object was changed.
		if (mPlayerEngine.getPlaylist() != MoguApplication.getInstance().fetchPlaylist()) {
			mPlayerEngine.openPlaylist(MoguApplication.getInstance().fetchPlaylist());
		}
	}

	@Override
	public void onDestroy() {
		Log.i(MoguApplication.TAG, "Player Service onDestroy");

		// The engine is removed from the application before it is stopped, and call-state
		// listening ends after that.
		MoguApplication.getInstance().setConcretePlayerEngine(null);
		mPlayerEngine.stop();
		mPlayerEngine = null;

		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		super.onDestroy();
	}

	private PlayerEngineListener mRemoteEngineListener;
	private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {

		public void onChapterStop() {
			// Playback stopped, so the WiFi lock and the playing notification are dropped before
			// the remote listener is told.
			mWifiLock.release();

			mNotificationManager.cancel(PLAYING_NOTIFY_ID);

			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onChapterStop();
			}
		}

		public void onChapterProgress(int milliSeconds) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onChapterProgress(milliSeconds);
			}

			// 篇章切换也会收到这里，所以要检查，否则，切换到下一篇后，会更新上一篇阅读记录，第二篇就成了没有
			// 读过的了
			if (milliSeconds - mLastPosition > MoguConstant.MAX_UPDATE_HISTORY_DURATION && mCurrentLocalBook != null) {
				mCurrentLocalBook.ChapterProgress = milliSeconds;
				mCurrentLocalBook.LastModify = new Date().getTime();

				Database mDatabase = new DatabaseImpl();
				mDatabase.addBookToRecent(mCurrentLocalBook);

				mLastPosition = milliSeconds;
			}
		}

		public void onChapterChanged(PlaylistEntry playlistEntry) {
			SendUserStatistics.updateListenHistory(playlistEntry.Book.ID);

			// With AutoExitByMorning on, any chapter change from 01:00 to 06:59 local time exits,
			// and killing the process means nothing after exitApp runs.
			boolean bAutoExit = SettingsHelper.getPublicBooleanSettings("AutoExitByMorning");
			if (bAutoExit) {
				Calendar now = Calendar.getInstance();
				int nHour = now.get(Calendar.HOUR_OF_DAY);

				if (nHour >= 1 && nHour <= 6) {
					exitApp();
				}
			}

			boolean bSleepMode = SettingsHelper.getPublicBooleanSettings("SleepMode");
			if (bSleepMode) {
				// Counts chapter changes down; with ExitChapterCount at 2, the first two changes
				// leave 1 and then 0, and the third clears SleepMode and exits.
				int nExitCount = SettingsHelper.getPublicIntSettings("ExitChapterCount");
				if (nExitCount == 0) {
					SettingsHelper.setPublicBooleanSettings("SleepMode", false);
					exitApp();
					return;
				} else {
					SettingsHelper.setPublicIntSettings("ExitChapterCount", nExitCount - 1);
				}
			}

			// 桌面通知显示当前信息
			displayNotification(playlistEntry);

			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onChapterChanged(playlistEntry);
			}

			// The same book ID reuses the record in memory; a different book starts from a copy of
			// the entry's book.
			if (mCurrentLocalBook != null && mCurrentLocalBook.ID == playlistEntry.Book.ID) {
				// 同一本书，那么使用原来的值
			} else {
				// 否则，使用新的
				mCurrentLocalBook = LocalBook.copyFrom(playlistEntry.Book);
			}

			// A new chapter is saved right away at position 0, so history points at it even before
			// any progress is saved.
			mCurrentLocalBook.CurrentChapter = playlistEntry.Chapter.NumBook;
			mCurrentLocalBook.ChapterProgress = 0;

			Database mDatabase = new DatabaseImpl();
			mDatabase.addBookToRecent(mCurrentLocalBook);
		}

		public boolean onChapterStart() {
			mLastPosition = 0;

			// The lock is taken before the checks below, so it is held even when they return
			// false.
			mWifiLock.acquire();

			// Returns false when the remote listener refuses, when wifi_only is set and WiFi is
			// off, or when roaming protection, on by default, applies on mobile data while
			// roaming.
			if (mRemoteEngineListener != null && mRemoteEngineListener.onChapterStart() == false) {
				return false;
			}

			boolean wifiOnlyMode = PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("wifi_only", false);
			if (wifiOnlyMode && mWifiManager.isWifiEnabled() == false) {
				return false;
			}

			boolean roamingProtection = PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("roaming_protection", true);
			if (mWifiManager.isWifiEnabled() == false && roamingProtection && mTelephonyManager.isNetworkRoaming()) {
				return false;
			}

			return (true);
		}

		public void onChapterPause() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onChapterPause();
			}
		}

		public void onChapterStreamError() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onChapterStreamError();
			}
		}

		public void onChapterBuffering(int progress) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onChapterBuffering(progress);
			}
		}
	};

	private void displayNotification(PlaylistEntry playlistEntry) {
		// The message reads as the book name, the chapter number, then the reader.
		String notificationMessage = playlistEntry.Book.Name + "(第" + playlistEntry.Chapter.NumBook + "集) - " + playlistEntry.Book.Reader;
		Notification notification = new Notification(R.drawable.notification, notificationMessage, System.currentTimeMillis());
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("OpenFrom", 0);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		// The title is the StatusSlogan online setting from MobclickAgent, with sns_share_message
		// used when it is empty.
		String strSlogan = MobclickAgent.getConfigParams(this, "StatusSlogan");
		if ("".equals(strSlogan)) {
			notification.setLatestEventInfo(this, getResources().getString(R.string.sns_share_message), notificationMessage, contentIntent);
		} else {
			notification.setLatestEventInfo(this, strSlogan, notificationMessage, contentIntent);
		}

		// Marked ongoing so it stays until onChapterStop or exitApp cancels it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		mNotificationManager.notify(PLAYING_NOTIFY_ID, notification);
	}

	/**
	 * Stops the player, clears all of this app's notifications, then kills its own process, so
	 * callers never continue past this call.
	 */
	private void exitApp() {
		// 停止当前播放
		MoguApplication.getInstance().getPlayerEngineInterface().exitPlayer();

		// 取消状态栏图标
		mNotificationManager.cancelAll();

		// 结束进程，并终止进程服务
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
