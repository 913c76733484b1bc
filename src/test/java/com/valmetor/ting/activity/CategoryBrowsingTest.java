/*
 * Checks the sub-category and category screens against the catalogue server. It tests that a
 * tapped row opens the next screen with the chosen item as an intent extra, and that a stopped
 * server produces the loading-error toast. It also tests that a book row's context menu can open
 * the book, add it to favourites, or download it whole. Categories are built by hand with only an
 * id and a name, which is what the screens get from their intent.
 */
package com.valmetor.ting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Category;
import com.valmetor.ting.db.DatabaseImpl;
import com.valmetor.ting.service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CategoryBrowsingTest extends AppTestBase {

	private static Category category(int id, String name) {
		Category category = new Category();
		category.setId(id);
		category.setName(name);
		return category;
	}

	@Test
	public void subCategoriesOpenTheirBooks() {
		SubCategoryActivity sub = Robolectric.buildActivity(SubCategoryActivity.class,
				new Intent().putExtra("MainCategory", category(16, "管理营销"))).setup().get();
		ListView list = (ListView) sub.findViewById(R.id.lvSubCategory);
		// Waits until the screen has given the list an adapter, which the catalogue load may set
		// only after setup returns.
		waitFor(() -> list.getAdapter() != null);

		assertEquals(1, list.getAdapter().getCount());
		clickRow(list, 0);
		CategoryActivity category = startedActivity(sub, CategoryActivity.class);
		assertEquals("团队管理", ((Category) category.getIntent().getSerializableExtra("SubCategory")).getName());
	}

	@Test
	public void subCategoriesShowTheLoadingErrorWithTheServerDown() {
		// With the server stopped before the screen starts, the load fails; the toast can appear
		// only after looper and background work, hence waitFor.
		server.stop();
		Robolectric.buildActivity(SubCategoryActivity.class,
				new Intent().putExtra("MainCategory", category(1, "有声小说"))).setup();
		waitFor(() -> ShadowToast.showedToast(appString(R.string.loading_error)));
	}

	@Test
	public void categoryBooksOpenFavouriteOrDownloadWhole() {
		mountCard();
		CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class,
				new Intent().putExtra("SubCategory", category(101, "武侠小说"))).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lvBookList);
		waitFor(() -> list.getAdapter() != null);

		assertEquals("大漠孤烟", ((Book) list.getAdapter().getItem(1)).Name);
		clickRow(list, 1);
		assertEquals(1002, ((Book) startedActivity(activity, BookActivity.class).getIntent()
				.getSerializableExtra("CurrentBook")).ID);
		// Context item 3 opens the pressed row's book just as a tap does, so the started intent
		// now carries book 1001 from row 0.
		activity.onContextItemSelected(contextItem(3, 0));
		assertEquals(1001, ((Book) startedActivity(activity, BookActivity.class).getIntent()
				.getSerializableExtra("CurrentBook")).ID);

		// Context item 4 stores the row's book as a favourite.
		activity.onContextItemSelected(contextItem(4, 0));
		assertEquals("青峰剑影", new DatabaseImpl().getFavorites().get(0).Name);

		activity.onContextItemSelected(contextItem(5, 1));
		// The whole-book download on row 1 is expected to send 8 add-to-download intents in total.
		assertEquals(8, shadowOf(app).getAllStartedServices().stream()
				.filter(i -> DownloadService.ACTION_ADD_TO_DOWNLOAD.equals(i.getAction())).count());
		assertTrue(ShadowToast.showedToast(appString(R.string.added_down)));
	}

	private String appString(int id) {
		return app.getString(id);
	}
}
