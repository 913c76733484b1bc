/*
 * Drives the home tab through the AppTestBase helpers, switching its radio buttons to check that
 * categories, hot books, new books and the ad panel each fill or hide the shared lvMainCategory
 * list. The tab is opened with openTab, and each test then waits for the list's adapter, which is
 * filled asynchronously. Clicks and context-menu picks are checked by the intent of the activity
 * they start, or by what DatabaseImpl holds as favourites afterwards.
 */
package com.valmetor.ting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Category;
import com.valmetor.ting.db.DatabaseImpl;

import org.junit.Test;

public class HomeActivityTest extends AppTestBase {

	@Test
	public void categoriesOpenTheirSubCategories() {
		HomeActivity home = openTab("HomeActivity", HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.lvMainCategory);
		// The adapter is set only once loading finishes, so reading it earlier would give null.
		waitFor(() -> list.getAdapter() != null);

		// Row 1's category has id 3, not 1, so the assertion on the started SubCategoryActivity
		// shows that the Category object itself travels in the intent.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("相声戏曲", ((Category) list.getAdapter().getItem(1)).getName());
		clickRow(list, 1);
		SubCategoryActivity sub = startedActivity(home, SubCategoryActivity.class);
		assertEquals(3, ((Category) sub.getIntent().getSerializableExtra("MainCategory")).getId());
	}

	@Test
	public void hotAndNewListTheServersBooksAndOpenOrFavouriteThem() {
		// Favouriting writes through DatabaseImpl, so storage is mounted before the tab opens.
		mountCard();
		HomeActivity home = openTab("HomeActivity", HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.lvMainCategory);
		waitFor(() -> list.getAdapter() != null);

		((RadioButton) home.findViewById(R.id.rbHot)).setChecked(true);
		// Switching tabs refills the same list asynchronously, so the wait is on a specific first
		// book rather than on any adapter, which could still hold the category rows.
		waitFor(() -> list.getAdapter().getItem(0) instanceof Book
				&& ((Book) list.getAdapter().getItem(0)).Name.equals("茶馆闲话"));
		clickRow(list, 0);
		assertEquals("茶馆闲话", ((Book) startedActivity(home, BookActivity.class).getIntent()
				.getSerializableExtra("CurrentBook")).Name);

		((RadioButton) home.findViewById(R.id.rbNew)).setChecked(true);
		// The new list is newest first, so 1010 at row 0 shows it has replaced the hot list; its
		// ten rows run down to 1001.
		waitFor(() -> ((Book) list.getAdapter().getItem(0)).ID == 1010);
		assertEquals(10, list.getAdapter().getCount());
		// Row 1 holds book 1009, just after 1010, so this pick opens the book at that row.
		home.onContextItemSelected(contextItem(3, 1));
		assertEquals(1009, ((Book) startedActivity(home, BookActivity.class).getIntent()
				.getSerializableExtra("CurrentBook")).ID);
		// Menu item 4 on row 0 adds book 1010 as a favourite, read back as the first stored
		// favourite.
		home.onContextItemSelected(contextItem(4, 0));
		assertEquals(1010, new DatabaseImpl().getFavorites().get(0).ID);

		// Categories keep no book actions.
		((RadioButton) home.findViewById(R.id.rbCategory)).setChecked(true);
		// A false return shows the category list leaves the book menu items unhandled.
		assertFalse(home.onContextItemSelected(contextItem(4, 0)));
	}

	@Test
	public void adPanelShowsTheAdStandInsEmptyList() {
		HomeActivity home = openTab("HomeActivity", HomeActivity.class);
		((RadioButton) home.findViewById(R.id.rbAD)).setChecked(true);

		// The ad panel takes the place of the main list: the list is GONE, the ad container is
		// VISIBLE, and the ad list has an adapter with no rows.
		assertEquals(View.GONE, home.findViewById(R.id.lvMainCategory).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ad).getVisibility());
		ListView ads = (ListView) home.findViewById(R.id.list);
		assertTrue(ads.getAdapter() != null && ads.getAdapter().isEmpty());
	}
}
