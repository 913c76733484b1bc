/*
 * Exercises the book screen: its chapter list, how a tap on a row depends on the network type, and
 * the long-press and options-menu actions for downloads and favourites. Each test opens the first
 * book of category 301 through teahouseBook. It checks what the screen asked for through the
 * recorded startService and startActivity intents, without running the services.
 */
package com.valmetor.ting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.db.DatabaseImpl;
import com.valmetor.ting.service.DownloadService;
import com.valmetor.ting.service.PlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BookActivityTest extends AppTestBase {

	private BookActivity openBook() throws Exception {
		Book book = teahouseBook();
		return Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("CurrentBook", book)).setup().get();
	}

	/**
	 * Counts every startService intent with this action that the app sent during the test, whether
	 * or not a service ever handled it.
	 */
	private long startedServices(String action) {
		return shadowOf(app).getAllStartedServices().stream().filter(i -> action.equals(i.getAction())).count();
	}

	@Test
	public void chaptersAreListedAndATapOnWifiPlaysAtOnce() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		BookActivity activity = openBook();
		ListView list = (ListView) activity.findViewById(R.id.lvChapterList);
		assertEquals(5, list.getAdapter().getCount());
		// Position 2 is the third chapter, so its label ends in 3, and tapping it selects the
		// chapter with NumBook 3.
		assertEquals("茶馆闲话 - 3", list.getAdapter().getItem(2).toString());

		clickRow(list, 2);
		assertEquals(1, startedServices(PlayerService.ACTION_PLAY));
		PlaylistEntry selected = app.getPlayerEngineInterface().getPlaylist().getSelectedChapter();
		assertEquals(3, selected.Chapter.NumBook);
		assertTrue(selected.Chapter.Stream.endsWith("/chaguan/003.mp3"));
		startedActivity(activity, PlayerActivity.class);
	}

	@Test
	public void onAMobileNetworkATapPlaysOnlyAfterYes() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		BookActivity activity = openBook();
		clickRow((ListView) activity.findViewById(R.id.lvChapterList), 0);
		// On a mobile network the tap only asks first. The play intent is sent after the positive
		// button is pressed, and it may take looper work, hence waitFor.
		assertEquals(0, startedServices(PlayerService.ACTION_PLAY));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.network_tips_message), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> startedServices(PlayerService.ACTION_PLAY) == 1);
	}

	@Test
	public void withoutAConnectionATapOnlyTellsWhy() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		BookActivity activity = openBook();
		clickRow((ListView) activity.findViewById(R.id.lvChapterList), 0);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.network_not_connected)));

		// A type of -1 leaves no active network at all, which the screen reports with a different
		// message from a disconnected network.
		setNetwork(-1, false);
		clickRow((ListView) activity.findViewById(R.id.lvChapterList), 0);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.network_not_avaliable)));
		assertEquals(0, startedServices(PlayerService.ACTION_PLAY));
		// A refused tap never opened a playlist in the engine.
		assertNull(app.getPlayerEngineInterface().getPlaylist());
	}

	@Test
	public void longPressDownloadsOneChapterUntilTheDailyLimit() throws Exception {
		mountCard();
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		// With the limit at 2, the requests for rows 3 and 4 pass; the third request, for row 0,
		// gets the limit dialog, and only 2 download intents are sent.
		setOnlineParam("DownloadLimitedEveryday", "2");
		BookActivity activity = openBook();

		activity.onContextItemSelected(contextItem(5, 3));
		Intent intent = shadowOf(app).peekNextStartedService();
		assertEquals(DownloadService.ACTION_ADD_TO_DOWNLOAD, intent.getAction());
		// The add-to-download intent carries the chosen row's PlaylistEntry as a serialized extra.
		assertEquals(3, ((PlaylistEntry) intent.getSerializableExtra("playlist_entry")).Chapter.ID);
		activity.onContextItemSelected(contextItem(5, 4));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity.onContextItemSelected(contextItem(5, 0));
		assertEquals(app.getString(R.string.exceeds_download_limit_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(2, startedServices(DownloadService.ACTION_ADD_TO_DOWNLOAD));
	}

	@Test
	public void optionsMenuFavouritesOrDownloadsTheWholeBook() throws Exception {
		mountCard();
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		BookActivity activity = openBook();

		// Menu item 4 adds the book to the favourites table, and item 5 sends one add-to-download
		// intent per chapter, which is five for this book.
		shadowOf(activity).clickMenuItem(4);
		assertEquals("茶馆闲话", new DatabaseImpl().getFavorites().get(0).Name);
		shadowOf(activity).clickMenuItem(5);
		assertEquals(5, startedServices(DownloadService.ACTION_ADD_TO_DOWNLOAD));
	}
}
