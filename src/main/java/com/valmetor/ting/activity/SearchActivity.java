package com.valmetor.ting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONException;

/**
 * Searches the books by a keyword and lists the matches; tapping one opens BookActivity.
 */
public class SearchActivity extends BaseActivity {
	private EditText mEtQuery;
	private ListView mListView;
	private BookAdapter mBookAdapter = new BookAdapter(this);
	private MoguTingGetApi mMoguTingApi = new MoguTingGetApiImpl();
	private Book[] mBooks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		mEtQuery = (EditText) findViewById(R.id.etQuery);
		mListView = (ListView) findViewById(R.id.lvBookList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent();
					intent.putExtra("CurrentBook", (Book) mBookAdapter.getItem(position));
					intent.setClass(SearchActivity.this, BookActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					Log.e(MoguApplication.TAG, "Couldn't start book activity");
				}
			}
		});

		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(mEtQuery.getText().toString().trim());
			}
		});
	}

	private void search(final String keyWords) {
		if (keyWords.length() == 0) {
			Toast.makeText(this, R.string.search_tips, Toast.LENGTH_SHORT).show();
			return;
		}

		new LoadingDialog<Void, Boolean>(this, R.string.searching, R.string.searching_fail) {
			@Override
			public Boolean doInBackground(Void... params) {
				try {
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
				if (!result) {
					return;
				}
				if (mBooks == null || mBooks.length == 0) {
					Toast.makeText(SearchActivity.this, R.string.searching_no_result, Toast.LENGTH_SHORT).show();
				}
				mBookAdapter.setList(mBooks);
				mListView.setAdapter(mBookAdapter);
			}
		}.execute();
	}
}
