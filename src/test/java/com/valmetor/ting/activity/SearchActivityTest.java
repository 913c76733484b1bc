package com.valmetor.ting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTestBase {

	private void search(SearchActivity activity, String keyWords) {
		((EditText) activity.findViewById(R.id.etQuery)).setText(keyWords);
		activity.findViewById(R.id.btnSearch).performClick();
	}

	@Test
	public void searchListsTheMatchesAndOpensOne() {
		SearchActivity activity = openTab("SearchActivity", SearchActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.lvBookList);
		search(activity, "许佳宁");
		waitFor(() -> list.getAdapter() != null);

		assertEquals(2, list.getAdapter().getCount());
		clickRow(list, 1);
		assertEquals("森林里的小熊", ((Book) startedActivity(activity, BookActivity.class).getIntent()
				.getSerializableExtra("CurrentBook")).Name);
	}

	@Test
	public void emptyQueryNoMatchAndFailedRequestEachSaySo() {
		SearchActivity activity = openTab("SearchActivity", SearchActivity.class);
		search(activity, "  ");
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.search_tips)));
		assertTrue(server.requests().stream().noneMatch(r -> r.contains("m=s&")));

		search(activity, "没有这本书");
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.searching_no_result)));

		server.stop();
		search(activity, "茶馆");
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.searching_fail)));
	}
}
