/*
 * Checks the "space" tab's favourite and history lists, both backed by DatabaseImpl. Favourites
 * are added from BookActivity's options menu and deleted from the context menu, and nothing is
 * written when external storage is missing. Listen history must record the chapter and position
 * and resume playback there. A ShadowMediaPlayer create listener collects every player, so the
 * resumed one can be inspected.
 */
package com.valmetor.ting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.impl.ChapterBuilder;
import com.valmetor.ting.api.impl.MoguTingGetApiImpl;
import com.valmetor.ting.db.DatabaseImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SpaceActivityTest extends AppTestBase {

	private BookActivity openBook(Book book) {
		return Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("CurrentBook", book)).setup().get();
	}

	@Test
	public void favouritesAreListedOpenedAndDeleted() throws Exception {
		mountCard();
		// The first book of category 1201, which the open assertion names; menu item 4 adds it as
		// a favourite.
		Book book = new MoguTingGetApiImpl().getBooksByCategoryID("1201")[0];
		shadowOf(openBook(book)).clickMenuItem(4);

		SpaceActivity space = openTab("SpaceActivity", SpaceActivity.class);
		((RadioButton) space.findViewById(R.id.rbFavorite)).setChecked(true);
		ListView list = (ListView) space.findViewById(R.id.lvMyBooks);
		assertEquals(1, list.getAdapter().getCount());
		clickRow(list, 0);
		assertEquals("森林里的小熊", ((Book) startedActivity(space, BookActivity.class).getIntent()
				.getSerializableExtra("CurrentBook")).Name);

		// Item 1 on row 0 deletes the favourite: a toast, an empty adapter and an empty database.
		space.onContextItemSelected(contextItem(1, 0));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.delete_success_tips)));
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(new DatabaseImpl().getFavorites().isEmpty());
	}

	@Test
	public void withoutACardNoFavouriteIsWritten() throws Exception {
		// With storage removed, favouriting shows the insert-card toast and writes nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(openBook(new MoguTingGetApiImpl().getBooksByCategoryID("1201")[0])).clickMenuItem(4);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.sd_card_insert)));
		assertTrue(new DatabaseImpl().getFavorites().isEmpty());
	}

	@Test
	public void historyRecordsTheChapterAndPositionAndResumesThere() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Players are added in creation order, so the last one is the most recent.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		Book book = teahouseBook();
		// 120000 ms streams keep the chapter mid-play at 32 s.
		addStreams(book, 120000);

		BookActivity activity = openBook(book);
		// Row 2 is the third chapter, which the history row shows as chapter 3.
		clickRow((ListView) activity.findViewById(R.id.lvChapterList), 2);
		runStartedServices();
		// After 32 s of clock the row shows 0:31, so the stored position can trail the clock by up
		// to a second; the resume check only asks for at least 31000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
		// Stop is followed by running the services so the stop is handled and the history saved
		// before the tab reads it.
		app.getPlayerEngineInterface().stop();
		runStartedServices();

		SpaceActivity space = openTab("SpaceActivity", SpaceActivity.class);
		ListView list = (ListView) space.findViewById(R.id.lvMyBooks);
		// Renders row 0 straight from the adapter, without laying out the list.
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.CategoryRowCount);
		assertEquals("共5集，播放至3集0:31", row.getText().toString());

		clickRow(list, 0);
		runStartedServices();
		// 200 ms of clock lets the new player get its source and position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ShadowMediaPlayer resumed = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(ChapterBuilder.generateStreamUrl("chaguan", 3)), resumed.getDataSource());
		assertTrue(resumed.getCurrentPositionRaw() >= 31000);

		// Deleting row 0 here clears the listen history as well as the row.
		space.onContextItemSelected(contextItem(1, 0));
		assertTrue(new DatabaseImpl().getRecentListen().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}
}
