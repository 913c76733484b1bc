/*
 * Hosts the app's five screens as tabs of a TabActivity and switches among them from a radio
 * group. On create it checks connectivity; when online it caches the device ID, sends usage
 * statistics and refreshes category data. It also creates a desktop shortcut once per install and
 * starts the online config and update checks. The BACK key is intercepted: while a download runs
 * or audio plays, a dialog offers hide, exit or cancel. Otherwise the first press shows a toast
 * and arms the Exit flag for two seconds, and a second press within that time stops downloads and
 * kills the process.
 */
package com.valmetor.ting.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.valmetor.lib.analysis.SendUserStatistics;
import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.api.util.UpdateData;
import com.valmetor.ting.util.SettingsHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

// this is the main activity in this application
// this will create a tab host to setup the radio group
public class MainActivity extends TabActivity
{
	private TabHost mTabHost;
	private RadioGroup radioGroup;

	/**
	 * Each tag also serves as its tab's indicator label. The radio listener selects tabs by these
	 * same strings, so they must stay equal.
	 */
	private static final String TAB_HOME = "HomeActivity";
	private static final String TAB_SPACE = "SpaceActivity";
	private static final String TAB_DOWNLOAD = "DownloadActivity";
	private static final String TAB_SEARCH = "SearchActivity";
	private static final String TAB_MORE = "MoreActivity";

	private Exit exit = new Exit();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		mTabHost = getTabHost();

		// Each tab's content is a separate activity started from its intent. Tabs are added in
		// this order, so the home tab, added first, is shown at start.
		TabHost.TabSpec ts1 = mTabHost.newTabSpec(TAB_HOME).setIndicator(TAB_HOME);
		ts1.setContent(new Intent(this, HomeActivity.class));
		mTabHost.addTab(ts1);

		TabHost.TabSpec ts2 = mTabHost.newTabSpec(TAB_SPACE).setIndicator(TAB_SPACE);
		ts2.setContent(new Intent(this, SpaceActivity.class));
		mTabHost.addTab(ts2);

		TabHost.TabSpec ts3 = mTabHost.newTabSpec(TAB_DOWNLOAD).setIndicator(TAB_DOWNLOAD);
		ts3.setContent(new Intent(this, DownloadActivity.class));
		mTabHost.addTab(ts3);

		TabHost.TabSpec ts4 = mTabHost.newTabSpec(TAB_SEARCH).setIndicator(TAB_SEARCH);
		ts4.setContent(new Intent(this, SearchActivity.class));
		mTabHost.addTab(ts4);

		TabHost.TabSpec ts5 = mTabHost.newTabSpec(TAB_MORE).setIndicator(TAB_MORE);
		ts5.setContent(new Intent(this, MoreActivity.class));
		mTabHost.addTab(ts5);

		radioGroup = (RadioGroup) findViewById(R.id.main_radio);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId)
				{
					case R.id.rbtn_home:
						mTabHost.setCurrentTabByTag(TAB_HOME);
						break;

					case R.id.rbtn_space:
						mTabHost.setCurrentTabByTag(TAB_SPACE);
						break;

					case R.id.rbtn_download:
						mTabHost.setCurrentTabByTag(TAB_DOWNLOAD);
						break;

					case R.id.rbtn_search:
						mTabHost.setCurrentTabByTag(TAB_SEARCH);
						break;

					case R.id.rbtn_settings:
						mTabHost.setCurrentTabByTag(TAB_MORE);
						break;
				}
			}
		});

		// When offline, checkAndTipNetworks has already shown a toast, and all network-dependent
		// startup work is skipped for this launch.
		if (checkAndTipNetworks() == true)
		{
			// Get user phone IMEI message
			String userPhoneIMEI = SettingsHelper.getStringSettings(MoguConstant.PHONE_IMEI_NUMBER);
			// The device ID is read once and cached in settings. If reading fails, the exception
			// is ignored and the setting is left as it was, so the next launch tries again.
			if (userPhoneIMEI == null || userPhoneIMEI.equals(""))
			{
				try
				{
					TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
					userPhoneIMEI = tm.getDeviceId();
					SettingsHelper.setStringSettings(MoguConstant.PHONE_IMEI_NUMBER, userPhoneIMEI);
				}
				catch (Exception e)
				{}
			}
			SendUserStatistics.sendUserUseHistory();

			UpdateData.getAllCategoriesJsonString();
		}

		// The flag is stored right after the broadcast is sent, whatever the launcher does with
		// it, so later launches never send it again.
		boolean hasCreate = SettingsHelper.getBooleanSettings("HasCreateShortCut");
		if (!hasCreate)
		{
			createDeskShortCut();
			SettingsHelper.setBooleanSettings("HasCreateShortCut", true);
		}

		// Umeng online config
		MobclickAgent.updateOnlineConfig(this);

		UmengUpdateAgent.update(this);
	}

	/**
	 * Returns false when there is no connectivity service or no active network, or when that
	 * network is unavailable or neither connected nor connecting. A network that is still
	 * connecting counts as online.
	 */
	private boolean checkAndTipNetworks()
	{
		boolean result = true;
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo netinfo = cm.getActiveNetworkInfo();
			if (netinfo == null || !netinfo.isAvailable() || !netinfo.isConnectedOrConnecting())
				result = false;
		}
		else
		{
			result = false;
		}

		if (!result)
			Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();

		return result;
	}

	/**
	 * Only the first DOWN event of BACK is handled here and consumed by returning true. Every
	 * other event, including the BACK up event and key repeats, goes to the default dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean result = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// make user confirm that the download task have finish.
			if (MoguApplication.getInstance().isDownloadServiceInit() && MoguApplication.getInstance().getDownloadInterface().isDownloading())
				showTips(true); // exit download
			else if (MoguApplication.getInstance().getPlayerEngineInterface().isPlaying())
				showTips(false); // exit player
			else if (exit.isExit()) // Can press BACK twice and exit the app
			{
				// The player is not stopped here because this branch is reached only when nothing
				// is playing.
				if (MoguApplication.getInstance().isDownloadServiceInit())
				{
					MoguApplication.getInstance().getDownloadInterface().exitDownload();
				}
				finish();
				// The activity is finished first, then the process is killed, so the services do
				// not outlive it.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
			else
			{
				Toast.makeText(this, R.string.exit_exit_tips, 1300).show();
				// Arms the flag, so only a second BACK press within two seconds reaches the exit
				// branch.
				exit.doExitInTwoSeconds();
			}
		}
		else
		{
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	private void showTips(boolean isDownloading)
	{
		// When a download is running, its message takes precedence over the playing one.
		int msgResID = R.string.exit_message_playing;
		if (isDownloading) msgResID = R.string.exit_message_undownload;

		// Show a dialog to the user asking if
		// they want to exit or hide the application
		// isDownloading: whether a download is still running

		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).setTitle(R.string.exit_title).setMessage(msgResID).setPositiveButton(R.string.exit_chioce_hide, new DialogInterface.OnClickListener()
		{
			// Hide only finishes this activity and leaves the player and download services
			// running.
			public void onClick(DialogInterface dialog, int which)
			{
				// Exit without doing anything else
				finish();
			}
		})
		.setNeutralButton(R.string.exit_chioce_exit, new DialogInterface.OnClickListener()
		{
			// Stop player and downloads, then kill the process
			public void onClick(DialogInterface dialog, int which)
			{
				// Each service is stopped only if it was started. Notifications are then cleared
				// so none are left behind after the process dies.
				if (MoguApplication.getInstance().isPlayerServiceInit())
				{
					MoguApplication.getInstance().getPlayerEngineInterface().exitPlayer();
				}
				if (MoguApplication.getInstance().isDownloadServiceInit())
				{
					MoguApplication.getInstance().getDownloadInterface().exitDownload();
				}
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		})
		.setNegativeButton(R.string.alertdlg_btn_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{ /* User clicked Cancel */}
		}).create();
		alertDialog.show();
	}

	/**
	 * Press BACK twice to exit
	 */
	class Exit
	{
		/**
		 * Read by dispatchKeyEvent; set by doExitInTwoSeconds and cleared by task.
		 */
		private boolean isExit = false;
		private Runnable task = new Runnable()
		{
			public void run()
			{
				isExit = false;
			}
		};

		/**
		 * The flag resets after 2000 ms, e.g. presses 1.5 s apart exit, 2.5 s apart do not.
		 */
		public void doExitInTwoSeconds()
		{
			isExit = true;
			// The reset runs on the main thread, which reads the flag, so no thread is started.
			new Handler(Looper.getMainLooper()).postDelayed(task, 2000);
		}

		public boolean isExit()
		{
			return isExit;
		}

		public void setExit(boolean isExit)
		{
			this.isExit = isExit;
		}
	}

	// 创建桌面快捷方式
	private void createDeskShortCut()
	{
		// 创建快捷方式的Intent
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutIntent.putExtra("duplicate", false);

		// 需要显示的名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

		// 点击快捷图片，运行的程序主入口
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Together with ACTION_MAIN and the explicit component below, this forms the intent the
		// shortcut launches. The component name resolves to this class when the application
		// package is com.valmetor.ting.
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// 设置图标的Intent，点击后运行intent
		intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activity.MainActivity"));
		// 设置该程序执行的动作
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		// 设置快捷图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		// The icon is sent as a resource reference, which the receiving launcher resolves from
		// this package.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		// 发送设置的广播，创建桌面快捷方式
		sendBroadcast(shortcutIntent);
	}
}
