/*
 * Drives the search tab through its query field and search button. It checks that results can be
 * opened or favourited from each row's options menu, and that a blank query, no match and an
 * unreachable server each raise their own toast. server.requests() shows that a blank query never
 * reaches the server.
 */
package com.valmetor.ting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.db.DatabaseImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTestBase {

	private void search(SearchActivity activity, String keyWords) {
		((EditText) activity.findViewById(R.id.etQuery)).setText(keyWords);
		// The query is read from etQuery when the button is clicked, so the text must be set
		// first.
		activity.findViewById(R.id.btnSearch).performClick();
	}

	@Test
	public void searchListsTheMatchesAndOpensOne() {
		SearchActivity activity = openTab("SearchActivity", SearchActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.lvBookList);
		search(activity, "许佳宁");
		// Results arrive asynchronously; the adapter exists only once they do.
		waitFor(() -> list.getAdapter() != null);

		assertEquals(2, list.getAdapter().getCount());
		clickRow(list, 1);
		assertEquals("森林里的小熊", ((Book) startedActivity(activity, BookActivity.class).getIntent()
				.getSerializableExtra("CurrentBook")).Name);

		// Favouriting needs mounted storage; the wait lets the list lay out both row views, so row
		// 1's options button can be found.
		mountCard();
		waitFor(() -> list.getChildCount() == 2);
		list.getChildAt(1).findViewById(R.id.row_options_button).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// The options dialog lists exactly open then favourite, so item 1 is favourite.
		assertEquals(2, items.getCount());
		assertEquals(activity.getString(R.string.context_menu_open), items.getItem(0).toString());
		assertEquals(activity.getString(R.string.context_menu_favorite), items.getItem(1).toString());
		shadowOf(menu.getListView()).performItemClick(1);
		// Idling the main looper runs the posted click handler before the database is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("森林里的小熊", new DatabaseImpl().getFavorites().get(0).Name);
	}

	@Test
	public void emptyQueryNoMatchAndFailedRequestEachSaySo() {
		SearchActivity activity = openTab("SearchActivity", SearchActivity.class);
		// Whitespace-only text counts as empty: the tip toast shows and no request with "m=s&" is
		// sent.
		search(activity, "  ");
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.search_tips)));
		assertTrue(server.requests().stream().noneMatch(r -> r.contains("m=s&")));

		search(activity, "没有这本书");
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.searching_no_result)));

		// With the server stopped, the request fails and gives searching_fail rather than the
		// no-result toast.
		server.stop();
		search(activity, "茶馆");
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.searching_fail)));
	}
}
