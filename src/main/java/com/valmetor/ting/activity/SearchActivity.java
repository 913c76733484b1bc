/*
 * Searches the books through MoguTingGetApiImpl using the trimmed text of the query field, and
 * lists the matches with a BookAdapter. The request runs in a LoadingDialog's background step,
 * which stores the result in mBooks; the result step then hands mBooks to the adapter. Tapping a
 * row, or choosing Open in its context menu, starts BookActivity with the book in the CurrentBook
 * extra. The context menu can also add the book to favourites.
 */
package com.valmetor.ting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.R;
import com.valmetor.ting.adapter.BookAdapter;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.MoguTingGetApi;
import com.valmetor.ting.api.WSError;
import com.valmetor.ting.api.impl.MoguTingGetApiImpl;
import com.valmetor.ting.dialog.LoadingDialog;
import com.valmetor.ting.util.Helper;

import org.json.JSONException;

/**
 * Searches the books by a keyword and lists the matches; tapping one opens BookActivity.
 */
public class SearchActivity extends BaseActivity {
	private EditText mEtQuery;
	private ListView mListView;
	private BookAdapter mBookAdapter = new BookAdapter(this);
	private MoguTingGetApi mMoguTingApi = new MoguTingGetApiImpl();
	/**
	 * Written by the background step and read by the result step; it keeps the last successful
	 * search.
	 */
	private Book[] mBooks;

	/**
	 * Context-menu ids; both cases in onContextItemSelected act on the book under the long-pressed
	 * row.
	 */
	private static final int CMD_OPEN         = 3;
	private static final int CMD_ADD_FAVORITE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		mEtQuery = (EditText) findViewById(R.id.etQuery);
		mListView = (ListView) findViewById(R.id.lvBookList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds Book objects, so the result of getItem is cast back to Book.
				launchActivity((Book) mBookAdapter.getItem(position));
			}
		});
		registerForContextMenu(mListView);

		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(mEtQuery.getText().toString().trim());
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.context_menu_title));
		menu.add(0, CMD_OPEN, 0, R.string.context_menu_open);
		menu.add(0, CMD_ADD_FAVORITE, 0, R.string.context_menu_favorite);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Book curBook = (Book) mBookAdapter.getItem(info.position);

		switch (item.getItemId()) {
		case CMD_OPEN:
			launchActivity(curBook);
			return true;

		case CMD_ADD_FAVORITE:
			Helper.addBookToFavorites(this, curBook);
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	private void launchActivity(Book curBook) {
		try {
			Intent intent = new Intent();
			// putExtra accepts Book here, so Book must be Serializable or Parcelable; BookActivity
			// reads it back under the same key.
			intent.putExtra("CurrentBook", curBook);
			intent.setClass(SearchActivity.this, BookActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			Log.e(MoguApplication.TAG, "Couldn't start book activity");
		}
	}

	private void search(final String keyWords) {
		// The caller trims the query, so input of only spaces also reaches this check and shows
		// the search tips without making a request.
		if (keyWords.length() == 0) {
			Toast.makeText(this, R.string.search_tips, Toast.LENGTH_SHORT).show();
			return;
		}

		new LoadingDialog<Void, Boolean>(this, R.string.searching, R.string.searching_fail) {
			@Override
			public Boolean doInBackground(Void... params) {
				try {
					// A JSON or web-service failure skips this assignment and returns false, so
					// mBooks keeps its previous value.
					mBooks = mMoguTingApi.searchBooksByKeyWords(keyWords);
					return true;
				} catch (JSONException e) {
					Log.d(MoguApplication.TAG, "search:  " + e.toString());
				} catch (WSError e) {
					Log.d(MoguApplication.TAG, "search:  " + e.toString());
				}
				return false;
			}

			@Override
			public void doStuffWithResult(Boolean result) {
				// false means the request failed; nothing here changes the list, so it keeps its
				// old rows.
				if (!result) {
					return;
				}
				// A null or empty result still reaches setList after the no-result toast; setList
				// turns a null array into a null list, which counts as 0 rows, so the list
				// empties.
				if (mBooks == null || mBooks.length == 0) {
					Toast.makeText(SearchActivity.this, R.string.searching_no_result, Toast.LENGTH_SHORT).show();
				}
				mBookAdapter.setList(mBooks);
				// The adapter is attached here when the first result arrives, not in onCreate.
				mListView.setAdapter(mBookAdapter);
			}
		}.execute();
	}
}
