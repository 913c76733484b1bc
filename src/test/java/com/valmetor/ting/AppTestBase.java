package com.valmetor.ting;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import catalogue.CatalogueServer;

import com.valmetor.ting.activity.MainActivity;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.impl.ChapterBuilder;
import com.valmetor.ting.api.impl.MoguTingGetApiImpl;
import com.valmetor.ting.service.DownloadService;
import com.valmetor.ting.service.PlayerService;
import com.valmetor.ting.util.SettingsHelper;
import com.valmetor.ting.util.download.DownloadDatabaseImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the app against the catalogue server stand-in on loopback, with GetHost and StreamHost
 * pointed at it, and a library emptied of earlier tests' books, downloads and files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MoguApplication app;
	protected CatalogueServer server;
	protected ServiceController<PlayerService> playerService;
	protected ServiceController<DownloadService> downloadService;
	private int startId = 0;

	@Before
	public void startServer() throws Exception {
		app = (MoguApplication) RuntimeEnvironment.getApplication();
		server = CatalogueServer.start();
		// Both hosts point at the local server, so every catalogue and stream request stays on
		// loopback.
		setOnlineParam("GetHost", server.url());
		setOnlineParam("StreamHost", server.url());

		// The synced copies are static, so one test's sync would answer the next test's requests.
		for (String name : new String[] { "mAllBooks", "mAllCategories" }) {
			Field field = MoguTingGetApiImpl.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		DownloadDatabaseImpl.getInstance();
		// CREATE_IF_NECESSARY lets this open before any table exists; the deletes then fail and
		// are skipped.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MoguConstant.DOWNLOAD_DATAFILE_PATH, null,
				SQLiteDatabase.CREATE_IF_NECESSARY);
		for (String table : new String[] { "Download", "Favorites", "Recent" }) {
			try {
				db.delete(table, null, null);
			} catch (SQLiteException e) {
				// not created yet
			}
		}
		db.close();
		// Removes chapter files that earlier tests downloaded, so file assertions see only this
		// test's files.
		delete(new File(MoguConstant.DOWNLOAD_PATH));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory. listFiles is null for
	 * a plain or missing file.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	protected void setOnlineParam(String key, String value) {
		app.getSharedPreferences("umeng_online_config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	protected static void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * @param type ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; -1 for no network at all
	 */
	protected void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app sees with no network at all.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * Runs the main looper, 10 ms of the device's time a step, until the condition holds, while
	 * background tasks and the server work.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		// The cap is 10 s of real time. idleFor advances the looper's clock, and the sleep gives
		// the server and background threads real time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Hands each intent that the app sent to startService to that service, and destroys each
	 * service stopped, as the system would.
	 */
	protected void runStartedServices() {
		Intent intent;
		// Every started intent not for PlayerService goes to DownloadService. A service is created
		// once and reused until it is destroyed, as the system does.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
				if (playerService == null) {
					playerService = Robolectric.buildService(PlayerService.class).create();
				}
				start(playerService, intent);
			} else {
				if (downloadService == null) {
					downloadService = Robolectric.buildService(DownloadService.class).create();
				}
				start(downloadService, intent);
			}
		}
		// Stops are handled after all starts, so a start and a stop queued together end with the
		// service destroyed.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			stopService(intent.getComponent().getClassName());
		}
	}

	private void start(ServiceController<? extends Service> controller, Intent intent) {
		// Each start gets a new, higher startId, as it would from the system.
		controller.withIntent(intent).startCommand(0, ++startId);
		// A service that stopped itself is destroyed at once, so the next intent creates it anew.
		if (shadowOf(controller.get()).isStoppedBySelf()) {
			stopService(controller.get().getClass().getName());
		}
	}

	private void stopService(String className) {
		if (className.equals(PlayerService.class.getName()) && playerService != null) {
			playerService.destroy();
			playerService = null;
		} else if (className.equals(DownloadService.class.getName()) && downloadService != null) {
			downloadService.destroy();
			downloadService = null;
		}
	}

	/**
	 * The book most tests play and download: 茶馆闲话, five chapters read by 高乐天.
	 */
	protected static Book teahouseBook() throws Exception {
		// The first book of category 301 on the local server.
		return new MoguTingGetApiImpl().getBooksByCategoryID("301")[0];
	}

	/**
	 * Gives the device's audio a chapter for each of the book's stream URLs.
	 */
	protected static void addStreams(Book book, int duration) {
		// Chapter numbers in stream URLs start at 1. The second MediaInfo argument is the
		// preparation delay in ms.
		for (int n = 1; n <= book.ChapterCount; n++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ChapterBuilder.generateStreamUrl(book.URICode, n)),
					new ShadowMediaPlayer.MediaInfo(duration, 100));
		}
	}

	/**
	 * Starts MainActivity, waits for its catalogue sync, and opens the tab's activity from the
	 * tab's content intent.
	 */
	protected <T extends Activity> T openTab(String tag, Class<T> expected) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The setting stays empty until MainActivity's catalogue sync stores it.
		waitFor(() -> !SettingsHelper.getStringSettings(MoguConstant.SETTINGS_ALLBOOKS_LAST_MODIFY_TIME).isEmpty());
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * A context menu item chosen on the list row at position.
	 */
	protected static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// There is no target view; the position doubles as the row id.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/**
	 * Taps the list row at position, as a user would.
	 */
	protected static void clickRow(ListView list, int position) {
		// Builds the row through the adapter, since the list may not have laid it out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Builds and shows the activity that an app's startActivity intent names.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T startedActivity(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The intent is consumed even when it does not match.
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			fail("expected " + expected.getSimpleName() + " started, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
