/*
 * Checks how MainActivity's BACK handling depends on what the app is doing. When nothing is
 * playing or downloading, a tip asks for a second press within two seconds. When a chapter plays
 * or a download runs, an exit dialog appears instead, with a message that names which of the two
 * is active. Each test builds that state through BookActivity and the started services, then
 * presses BACK and asserts finishing, process kill, stopped services and notifications through
 * Robolectric shadows. Setup mounts storage and reports Wi-Fi so that downloads and streams can
 * start.
 */
package com.valmetor.ting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.ListView;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.service.DownloadService;
import com.valmetor.ting.service.PlayerService;
import com.valmetor.ting.util.download.DownloadJob;
import com.valmetor.ting.util.download.DownloadStatus;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class LeavingTheAppTest extends AppTestBase {
	/**
	 * A fresh book from teahouseBook for each test, shared by openBook and addStreams.
	 */
	private Book book;

	@Before
	public void mountCardOnWifi() throws Exception {
		mountCard();
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		book = teahouseBook();
	}

	private static void back(MainActivity main) {
		// Sends a key-down for BACK straight to the activity, as a hardware key press would
		// arrive.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private BookActivity openBook() {
		// setup() runs the create, start and resume steps, so the chapter list and the context
		// menu exist before use.
		return Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("CurrentBook", book)).setup().get();
	}

	private void clickInExitDialog(int button, int message) {
		// Checking the message tells the playing dialog from the downloading one, since both come
		// from the same BACK press.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(message), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		// Waiting until the dialog is gone keeps the next BACK from meeting the old dialog.
		waitFor(() -> !dialog.isShowing());
	}

	private boolean stopped(Class<?> service) {
		Intent intent;
		// getNextStoppedService consumes the recorded stops, including the ones that don't match,
		// so a second call for the same service returns false.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lets the device's time pass, with every looper running what is due.
	 */
	private static void letTimePass(long millis) {
		// Advances the main looper's clock by millis and runs what falls due; then each other
		// looper is idled so work posted to handlers off the main thread also runs at the new
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	@Test
	public void backOnceTipsAndTwiceWithinTwoSecondsStopsTheDownloadsAndFinishes() {
		// Menu item 5 on row 0 downloads the first chapter; once it completes, nothing is playing
		// or downloading, so BACK takes the tip path rather than the dialog.
		openBook().onContextItemSelected(contextItem(5, 0));
		runStartedServices();
		waitFor(() -> app.getCompletedDownloads().size() == 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// A System.exit would end this JVM: it is trapped, so the test sees all that comes before it.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			back(main);
			assertTrue(ShadowToast.showedToast(app.getString(R.string.exit_exit_tips)));
			// 2500 ms is past the two-second window, so the next press counts as a first press
			// again and shows the tip once more.
			letTimePass(2500);
			ShadowToast.reset();
			back(main);
			assertTrue(ShadowToast.showedToast(app.getString(R.string.exit_exit_tips)));
			assertFalse(main.isFinishing());

			// 1500 ms is inside the window, so this press ends the app.
			letTimePass(1500);
			try {
				back(main);
				fail("the second BACK within 2 s ends the app");
			} catch (SecurityException expected) {
			}
		} finally {
			// Runs even when an assertion fails, so no later test is left with exit blocked.
			System.setSecurityManager(null);
		}
		// These checks run after the trapped exit, so finishing, the kill and the DownloadService
		// stop all happen before System.exit.
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(stopped(DownloadService.class));
	}

	@Test
	public void whileAChapterPlaysTheDialogHidesCancelsOrExits() {
		// A 60000 ms stream keeps the chapter playing for the whole test.
		addStreams(book, 60000);
		clickRow((ListView) openBook().findViewById(R.id.lvChapterList), 0);
		runStartedServices();
		waitFor(() -> app.getPlayerEngineInterface().isPlaying());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		back(main);
		// Negative only closes the dialog; positive finishes the activity but leaves the process
		// and playback running; neutral kills the process, stops PlayerService and clears every
		// notification.
		clickInExitDialog(DialogInterface.BUTTON_NEGATIVE, R.string.exit_message_playing);
		assertFalse(main.isFinishing());

		back(main);
		clickInExitDialog(DialogInterface.BUTTON_POSITIVE, R.string.exit_message_playing);
		assertTrue(main.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(app.getPlayerEngineInterface().isPlaying());

		back(main);
		clickInExitDialog(DialogInterface.BUTTON_NEUTRAL, R.string.exit_message_playing);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(stopped(PlayerService.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void whileADownloadRunsExitPausesItAndStopsTheService() {
		// Holding the streams keeps the download from finishing, so isDownloading stays true when
		// BACK is pressed.
		server.holdStreams();
		openBook().onContextItemSelected(contextItem(5, 0));
		runStartedServices();
		waitFor(() -> app.getDownloadInterface().isDownloading());
		// The job is taken before exit so its status can still be read after the service stops.
		DownloadJob job = app.getQueuedDownloads().get(0);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		back(main);
		clickInExitDialog(DialogInterface.BUTTON_NEUTRAL, R.string.exit_message_undownload);
		// Exit leaves the job Paused rather than removing it.
		assertEquals(DownloadStatus.Paused, job.Status);
		assertTrue(stopped(DownloadService.class));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
