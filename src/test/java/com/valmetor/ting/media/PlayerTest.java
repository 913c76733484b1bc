/*
 * Drives the app's player through Robolectric. Each test opens the book screen for a test book and
 * taps a chapter row. It then checks the shadowed media players the app creates, along with the
 * notification, the player screen's text and stored state. A create listener records every
 * ShadowMediaPlayer in creation order, so current() means the newest one. Playback time passes
 * only when a test advances the main looper's clock with idle().
 */
package com.valmetor.ting.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.activity.BookActivity;
import com.valmetor.ting.activity.PlayerActivity;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.api.impl.ChapterBuilder;
import com.valmetor.ting.db.DatabaseImpl;
import com.valmetor.ting.util.SettingsHelper;
import com.valmetor.ting.util.download.DownloadHelper;
import com.valmetor.ting.util.download.DownloadJob;
import com.valmetor.ting.service.DownloadService;
import com.valmetor.ting.util.download.DownloadStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTestBase {
	/**
	 * Filled by the create listener, oldest first. JUnit builds a new test instance per test
	 * method, so each test starts with an empty list.
	 */
	private List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private Book book;

	@Before
	public void giveTheDeviceAudio() throws Exception {
		// The listener is static, so it is set again before each test to capture this instance's
		// list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		book = teahouseBook();
		// The 60000 fits the "1:00" total time asserted below and the 61000 ms idle that runs a
		// chapter past its end.
		addStreams(book, 60000);
	}

	/**
	 * Taps the chapter at index in the book's screen, and opens the player screen it starts.
	 */
	private PlayerActivity play(int index) {
		BookActivity activity = Robolectric.buildActivity(BookActivity.class,
				new Intent().putExtra("CurrentBook", book)).setup().get();
		// index is the 0-based list row: row 2 opens chapter 3, as the first test's stream(3) and
		// "第3集" show.
		clickRow((ListView) activity.findViewById(R.id.lvChapterList), index);
		runStartedServices();
		PlayerActivity player = startedActivity(activity, PlayerActivity.class);
		runStartedServices();
		// Gives the player's delayed work 200 ms of clock so tests can assert on it right away.
		idle(200);
		return player;
	}

	private static void idle(long millis) {
		// idleFor moves the paused main looper's clock forward and runs every task due within that
		// span, including the shadow player's progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private ShadowMediaPlayer current() {
		// Throws when no player was created yet, so tests that expect none check players.isEmpty()
		// instead.
		return players.get(players.size() - 1);
	}

	private DataSource stream(int numBook) {
		// numBook is the 1-based chapter number, not the list row.
		return DataSource.toDataSource(ChapterBuilder.generateStreamUrl(book.URICode, numBook));
	}

	private static String text(PlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void aChapterPlaysWithItsNotificationScreenAndHistory() {
		PlayerActivity player = play(2);

		assertEquals(stream(3), current().getDataSource());
		assertTrue(current().isReallyPlaying());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("茶馆闲话(第3集) - 高乐天", notification.tickerText.toString());
		// FLAG_ONGOING_EVENT is a bit in flags, so it is tested by mask.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("茶馆闲话", text(player, R.id.SongTextView));
		assertEquals("茶馆闲话 - 3", text(player, R.id.ChapterTextView));
		assertEquals("高乐天", text(player, R.id.ArtistTextView));
		// 5000 ms of clock shows as "0:05", and the 60000 ms length as "1:00".
		idle(5000);
		assertEquals("0:05", text(player, R.id.CurrentTimeTextView));
		assertEquals("1:00", text(player, R.id.TotalTimeTextView));
		// History stores the chapter number 3, not the tapped row 2.
		assertEquals(3, new DatabaseImpl().getRecentListen().get(0).CurrentChapter);
	}

	@Test
	public void pauseResumeNextPreviousAndOnToTheNextAtTheEnd() {
		PlayerActivity player = play(2);
		player.findViewById(R.id.PlayImageButton).performClick();
		assertFalse(current().isReallyPlaying());
		assertEquals("播放", text(player, R.id.PlayImageButton));
		player.findViewById(R.id.PlayImageButton).performClick();
		assertTrue(current().isReallyPlaying());

		player.findViewById(R.id.NextImageButton).performClick();
		idle(200);
		assertEquals(stream(4), current().getDataSource());
		assertEquals("茶馆闲话 - 4", text(player, R.id.ChapterTextView));
		player.findViewById(R.id.PrevImageButton).performClick();
		idle(200);
		assertEquals(stream(3), current().getDataSource());

		// 61000 ms passes the 60000 ms chapter, so chapter 3 completes and chapter 4 starts
		// playing by itself.
		idle(61000);
		assertEquals(stream(4), current().getDataSource());
		assertTrue(current().isReallyPlaying());
	}

	@Test
	public void aDownloadedChapterPlaysFromItsFile() throws Exception {
		mountCard();
		PlaylistEntry entry = new PlaylistEntry();
		entry.Book = book;
		// The index is 0-based like the list row: 1 builds chapter 2, the chapter that play(1)
		// opens below.
		entry.Chapter = ChapterBuilder.buildChapter(book, 1);
		DownloadJob job = new DownloadJob(entry, MoguConstant.DOWNLOAD_PATH);
		DownloadService.getDownloadDatabase().addToLibrary(job);
		job.Status = DownloadStatus.Finished;
		// The job is stored first and then marked Finished through updateStatus; the database test
		// shows a chapter counts as available only after that.
		DownloadService.getDownloadDatabase().updateStatus(job);
		File file = new File(DownloadHelper.getAbsoluteFullPath(book, entry.Chapter, MoguConstant.DOWNLOAD_PATH));
		file.getParentFile().mkdirs();
		// The file's content does not matter, since the shadowed player reads no bytes.
		new FileOutputStream(file).close();
		// ShadowMediaPlayer needs media info registered for each data source it is given; here the
		// length is 60000 ms and the preparation delay 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 100));

		play(1);
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), current().getDataSource());
		assertTrue(current().isReallyPlaying());
	}

	@Test
	public void withoutWifiWifiOnlyAndRoamingProtectionRefuseTheStart() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, so the setting holds before the tap.
		prefs.edit().putBoolean("wifi_only", true).commit();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		PlayerActivity player = play(0);
		// With wifi off and wifi_only set, no player is ever created.
		assertTrue(players.isEmpty());

		prefs.edit().putBoolean("wifi_only", false).commit();
		// roaming_protection is not written yet, so this step relies on its default refusing
		// playback while roaming.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		player.findViewById(R.id.PlayImageButton).performClick();
		idle(200);
		assertTrue(players.isEmpty());

		prefs.edit().putBoolean("roaming_protection", false).commit();
		player.findViewById(R.id.PlayImageButton).performClick();
		idle(200);
		assertTrue(current().isReallyPlaying());
	}

	@Test
	public void sleepModeExitsAfterTheSetNumberOfChapterChanges() {
		SettingsHelper.setPublicBooleanSettings("SleepMode", true);
		SettingsHelper.setPublicIntSettings("ExitChapterCount", 1);
		PlayerActivity player = play(0);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		player.findViewById(R.id.NextImageButton).performClick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(SettingsHelper.getPublicBooleanSettings("SleepMode"));
	}

	@Test
	public void anIncomingCallPauses() {
		play(0);
		// Setting the call state notifies the app's call-state listener at once, so the pause is
		// asserted without idling.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(current().isReallyPlaying());
	}
}
