/*
 * Runs downloads end to end. Requests from the book and category screens go through
 * runStartedServices into DownloadService, which fetches chapters from the catalogue server into
 * files under MoguConstant.DOWNLOAD_PATH. The Downloads tab is then checked against the resulting
 * jobs. Job state is read fresh from the app's download interface and filtered by status, and each
 * file is compared byte for byte with what the server serves for that chapter. holdStreams and
 * releaseStreams keep jobs unfinished so the tests can watch queueing, stopping and resuming.
 */
package com.valmetor.ting.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import catalogue.CatalogueServer;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Category;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.api.impl.ChapterBuilder;
import com.valmetor.ting.service.DownloadService;
import com.valmetor.ting.util.download.DownloadHelper;
import com.valmetor.ting.util.download.DownloadJob;
import com.valmetor.ting.util.download.DownloadStatus;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class DownloadActivityTest extends AppTestBase {
	private Book book;

	@Before
	public void mountCardOnWifi() throws Exception {
		mountCard();
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		book = teahouseBook();
	}

	/**
	 * The index is zero-based: index 2 names chapter 3, as the path assertion below shows. The
	 * path comes from the same helper and root directory that the app uses.
	 */
	private File chapterFile(int index) {
		return new File(DownloadHelper.getAbsoluteFullPath(book, ChapterBuilder.buildChapter(book, index),
				MoguConstant.DOWNLOAD_PATH));
	}

	private void assertDownloaded(int index) throws Exception {
		// CatalogueServer.chapterBody takes the one-based chapter number, hence index + 1.
		assertArrayEquals(CatalogueServer.chapterBody(book.URICode, index + 1),
				Files.readAllBytes(chapterFile(index).toPath()));
	}

	/**
	 * Long-presses the chapter's download in the book's screen and hands the request to the service.
	 */
	private void downloadChapter(int index) {
		BookActivity activity = Robolectric.buildActivity(BookActivity.class,
				new Intent().putExtra("CurrentBook", book)).setup().get();
		// Context item 5 is the download action; runStartedServices then hands the queued intent
		// to DownloadService.
		activity.onContextItemSelected(contextItem(5, index));
		runStartedServices();
	}

	/**
	 * Reads all jobs again on each call, so polling it inside waitFor sees status changes as they
	 * happen.
	 */
	private List<DownloadJob> jobs(DownloadStatus status) {
		List<DownloadJob> jobs = new ArrayList<DownloadJob>();
		for (DownloadJob job : app.getDownloadInterface().getAllDownloads()) {
			if (job.Status == status) {
				jobs.add(job);
			}
		}
		return jobs;
	}

	private static String rowText(DownloadActivity activity, int position, int id) {
		ListView list = (ListView) activity.findViewById(R.id.DownloadListView);
		// Asks the adapter for a fresh row view, so the text follows the adapter's current data
		// rather than what was last drawn.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void aChapterDownloadsIntoItsFileAndTheTabListsItFinished() throws Exception {
		downloadChapter(2);
		// The download runs in the background, so the test polls until the job reports Finished.
		waitFor(() -> jobs(DownloadStatus.Finished).size() == 1);

		// The path is the download root, then the reader, the book name and the chapter title: for
		// index 2 that is 高乐天/茶馆闲话/茶馆闲话 - 3.mp3.
		assertEquals("/sdcard/MoguDownload/高乐天/茶馆闲话/茶馆闲话 - 3.mp3", chapterFile(2).getPath());
		assertDownloaded(2);
		assertEquals(1, DownloadService.getDownloadDatabase().getCompletedDownloadJobs().length);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("茶馆闲话 - 3 - 高乐天", notification.tickerText.toString());

		DownloadActivity tab = openTab("DownloadActivity", DownloadActivity.class);
		assertEquals("1 项", ((TextView) tab.findViewById(R.id.ItemsCountTextView)).getText().toString());
		assertEquals("已完成", rowText(tab, 0, R.id.ChapterRowProgress));
		assertEquals("第3集", rowText(tab, 0, R.id.ChapterRowArtistAlbum));

		Spinner modes = (Spinner) tab.findViewById(R.id.DownloadSpinner);
		ViewFlipper flipper = (ViewFlipper) tab.findViewById(R.id.DownloadViewFlipper);
		// Spinner position 1 shows flipper child 0, and position 2 shows child 1, where the
		// finished row appears again.
		modes.setSelection(1);
		waitFor(() -> flipper.getDisplayedChild() == 0);
		modes.setSelection(2);
		waitFor(() -> flipper.getDisplayedChild() == 1);
		assertEquals("已完成", rowText(tab, 0, R.id.ChapterRowProgress));
	}

	@Test
	public void aWholeBookRunsTwoChaptersAtATime() throws Exception {
		// With streams held, no chapter can finish. For five chapters the queue then shows one
		// Downloading, one Preparing and three Waiting, so two jobs run at once.
		server.holdStreams();
		Category subCategory = new Category();
		subCategory.setId(301);
		CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class,
				new Intent().putExtra("SubCategory", subCategory)).setup().get();
		waitFor(() -> ((ListView) category.findViewById(R.id.lvBookList)).getAdapter() != null);
		category.onContextItemSelected(contextItem(5, 0));
		assertEquals("茶馆闲话", book.Name);
		runStartedServices();

		waitFor(() -> jobs(DownloadStatus.Downloading).size() == 1);
		assertEquals(1, jobs(DownloadStatus.Preparing).size());
		assertEquals(3, jobs(DownloadStatus.Waiting).size());
		// Once the streams are released, every queued chapter runs until all five are Finished
		// with the server's bytes.
		server.releaseStreams();
		waitFor(() -> jobs(DownloadStatus.Finished).size() == 5);
		for (int i = 0; i < 5; i++) {
			assertDownloaded(i);
		}
	}

	@Test
	public void stopAllPausesAndStartAllResumesTheFileWhereItStopped() throws Exception {
		server.holdStreams();
		BookActivity bookScreen = Robolectric.buildActivity(BookActivity.class,
				new Intent().putExtra("CurrentBook", book)).setup().get();
		shadowOf(bookScreen).clickMenuItem(5);
		runStartedServices();
		waitFor(() -> jobs(DownloadStatus.Downloading).size() == 1);
		DownloadJob job = jobs(DownloadStatus.Downloading).get(0);
		// Both jobs are captured before stopping; they are the two that own a running
		// DownloadTask, whose end the test waits for.
		DownloadJob next = jobs(DownloadStatus.Preparing).get(0);
		DownloadActivity tab = openTab("DownloadActivity", DownloadActivity.class);

		// Menu item 6 stops all jobs. After the streams are released, both tasks end without
		// completing their files: the first job is Paused, its file is shorter than
		// CHAPTER_LENGTH, and its row shows the stopped label.
		shadowOf(tab).clickMenuItem(6);
		runStartedServices();
		server.releaseStreams();
		waitFor(() -> job.DownloadTask.getStatus() == AsyncTask.Status.FINISHED
				&& next.DownloadTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, jobs(DownloadStatus.Finished).size());
		assertEquals(DownloadStatus.Paused, job.Status);
		assertTrue(chapterFile(0).length() < CatalogueServer.CHAPTER_LENGTH);
		assertTrue(rowText(tab, 0, R.id.ChapterRowProgress).startsWith("已停止："));

		// Showing the finished jobs, the list follows the job without being asked.
		((Spinner) tab.findViewById(R.id.DownloadSpinner)).setSelection(2);
		// Runs the looper briefly so the spinner's selection takes effect before the jobs start
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Menu item 5 starts all jobs again. Every file must then equal the server's bytes, so the
		// partial first file has to continue correctly from where it stopped.
		shadowOf(tab).clickMenuItem(5);
		runStartedServices();
		waitFor(() -> jobs(DownloadStatus.Finished).size() == book.ChapterCount);
		for (int i = 0; i < book.ChapterCount; i++) {
			assertDownloaded(i);
		}
		ViewFlipper flipper = (ViewFlipper) tab.findViewById(R.id.DownloadViewFlipper);
		waitFor(() -> flipper.getDisplayedChild() == 1);
		// Runs the looper for one DOWNLOAD_NOTIFY_UPDATE_TIME so the count label refreshes after
		// the last job finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MoguConstant.DOWNLOAD_NOTIFY_UPDATE_TIME));
		assertEquals(book.ChapterCount + " 项", ((TextView) tab.findViewById(R.id.ItemsCountTextView)).getText().toString());
	}

	@Test
	public void aPausedChapterOver21MbShowsItsPercent() {
		PlaylistEntry entry = new PlaylistEntry();
		entry.Book = book;
		entry.Chapter = ChapterBuilder.buildChapter(book, 0);
		DownloadJob job = new DownloadJob(entry, MoguConstant.DOWNLOAD_PATH);
		job.Status = DownloadStatus.Paused;
		job.TotalSize = 30 * 1024 * 1024;
		// 24 of 30 MiB is 80%, and the row is expected to show both sizes in megabytes with two
		// decimals.
		job.DownloadedSize = 24 * 1024 * 1024;
		DownloadService.getDownloadDatabase().addToLibrary(job);

		DownloadActivity tab = openTab("DownloadActivity", DownloadActivity.class);
		assertEquals("已停止：80%  (24.00M / 30.00M)", rowText(tab, 0, R.id.ChapterRowProgress));
	}

	@Test
	public void theDailyLimitRefusesThe51stChapter() {
		BookActivity activity = Robolectric.buildActivity(BookActivity.class,
				new Intent().putExtra("CurrentBook", book)).setup().get();
		// Fifty requests cycling over rows 0 to 4 all pass without a dialog, and the 51st brings
		// up the limit message, so the limit in force here is 50.
		for (int i = 0; i < 50; i++) {
			activity.onContextItemSelected(contextItem(5, i % 5));
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.onContextItemSelected(contextItem(5, 0));
		assertEquals(activity.getString(R.string.exceeds_download_limit_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aFinishedChapterPlaysFromItsFileAndDeleteRemovesIt() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects each MediaPlayer's shadow as it is created, so the test can check which data
		// source the engine played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		DataSource file = DataSource.toDataSource(chapterFile(1).getAbsolutePath());
		// Registers media for the downloaded file's path so that a player opened on the file can
		// prepare and play.
		ShadowMediaPlayer.addMediaInfo(file, new ShadowMediaPlayer.MediaInfo(60000, 100));
		downloadChapter(1);
		waitFor(() -> jobs(DownloadStatus.Finished).size() == 1);
		DownloadActivity tab = openTab("DownloadActivity", DownloadActivity.class);

		// Context item 1 on the finished row starts playback, and runStartedServices hands the
		// play intent to PlayerService.
		tab.onContextItemSelected(contextItem(1, 0));
		runStartedServices();
		waitFor(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
		// The first player's source is the local file, not the stream URL.
		assertEquals(file, players.get(0).getDataSource());

		// Context item 4 deletes the job and its file; afterwards the database holds no completed
		// jobs and the flipper is back on child 0.
		tab.onContextItemSelected(contextItem(4, 0));
		assertTrue(ShadowToast.showedToast(tab.getString(R.string.download_task_deleted_success)));
		assertFalse(chapterFile(1).exists());
		assertEquals(0, DownloadService.getDownloadDatabase().getCompletedDownloadJobs().length);
		assertEquals(0, ((ViewFlipper) tab.findViewById(R.id.DownloadViewFlipper)).getDisplayedChild());
	}
}
