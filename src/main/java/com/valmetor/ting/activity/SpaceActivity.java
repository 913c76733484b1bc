/*
 * Shows one ListView that switches between the recent-listen history and the favourite books,
 * picked with a RadioGroup. mCurSelPanel holds the active panel and decides which list, adapter,
 * click action and delete path apply. bindData rereads the chosen list from a new DatabaseImpl and
 * reattaches its adapter; it runs on each panel change and in every onResume. A click on a history
 * row goes to Helper.playHistoryChapter, and a click on a favourite opens BookActivity with the
 * Book under "CurrentBook". A long press opens a context menu whose delete removes the row from
 * the database first, then from the in-memory list, and then rebinds the list.
 */
package com.valmetor.ting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.R;
import com.valmetor.ting.adapter.BookAdapter;
import com.valmetor.ting.adapter.LocalBookAdapter;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.LocalBook;
import com.valmetor.ting.db.Database;
import com.valmetor.ting.db.DatabaseImpl;
import com.valmetor.ting.util.Helper;

import java.util.ArrayList;

public class SpaceActivity extends BaseActivity{

	/**
	 * Panel ids. They are stored in mCurSelPanel and passed to bindData, and the click and delete
	 * handlers branch on them.
	 */
	private static final int TYPE_HISTORY = 0;
	private static final int TYPE_FAVORITE = 1;
	
	private RadioGroup radioGroup;
	/**
	 * Kept for as long as this activity instance lives, so onResume rebinds whichever panel was
	 * chosen last.
	 */
	private int mCurSelPanel = TYPE_HISTORY;
	private ListView mListView;
	/**
	 * Both lists hold what bindData loaded last. Row positions from clicks and from the context
	 * menu index straight into them, so they must match the list the adapter was given.
	 */
	private ArrayList<Book> mFavoriteBooks = null;
	private ArrayList<LocalBook> mHistoryBooks = null;
	
	/**
	 * Item id of the single context-menu entry, matched in onContextItemSelected.
	 */
	private final static int CMD_DELETE = Menu.FIRST;
	
	private LocalBookAdapter mHistoryAdapter;
	private BookAdapter mFavoriteAdapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space);
		
		radioGroup = (RadioGroup) this.findViewById(R.id.rgSpacePanel);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rbHistory:
					mCurSelPanel = TYPE_HISTORY;
					bindData(mCurSelPanel);
					break;
				case R.id.rbFavorite:
					mCurSelPanel = TYPE_FAVORITE;
					bindData(mCurSelPanel);
					break;
				default:
					break;
				}
			}
		});
		
		mListView = (ListView) findViewById(R.id.lvMyBooks);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long arg3) {
				// position indexes the list that bindData last loaded for the active panel.
				if (mCurSelPanel == TYPE_HISTORY) {
					Helper.playHistoryChapter(SpaceActivity.this, mHistoryBooks.get(position));
				} else if (mCurSelPanel == TYPE_FAVORITE) {
					launchBookActivity(position);
				}
			}
		});
		
		// Each adapter is created once and reused; bindData only swaps its list and attaches it
		// again.
		mFavoriteAdapter = new BookAdapter(this);
		mHistoryAdapter = new LocalBookAdapter(this);
		
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A long press on any row builds the menu in onCreateContextMenu.
		registerForContextMenu(mListView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onCreate never calls bindData, so the first load happens here. Returning to this screen
		// also rereads the database.
		bindData(mCurSelPanel);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.context_menu_title));
		menu.add(0, CMD_DELETE, 0, R.string.context_menu_delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the pressed row, which is the index into the active panel's list.
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case CMD_DELETE:
			switch (mCurSelPanel) {
			case TYPE_HISTORY:
				try {
					Database db = new DatabaseImpl();
					LocalBook lb = mHistoryBooks.get(info.position);
					// The database delete runs first. If anything in this block throws, the
					// failure toast shows, and the list is left as it was unless the throw came
					// after the in-memory remove.
					db.removeFromRecentListen(lb);
					mHistoryBooks.remove(info.position);
					mHistoryAdapter.setList(mHistoryBooks);
					// Setting the adapter again redraws the list without the removed row.
					mListView.setAdapter(mHistoryAdapter);
					Toast.makeText(this, R.string.delete_success_tips, Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					Toast.makeText(this, R.string.delete_failed_tips, Toast.LENGTH_SHORT).show();
				}			
				break;
			case TYPE_FAVORITE:
				try {
					Database db = new DatabaseImpl();
					Book book = mFavoriteBooks.get(info.position);
					db.removeFromFavorites(book);
					mFavoriteBooks.remove(info.position);
					mFavoriteAdapter.setList(mFavoriteBooks);
					mListView.setAdapter(mFavoriteAdapter);
					Toast.makeText(this, R.string.delete_success_tips, Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					Toast.makeText(this, R.string.delete_failed_tips, Toast.LENGTH_SHORT).show();
				}			
				break;
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Each call makes a new database query and replaces the list field. A type other than the two
	 * panel constants does nothing.
	 */
	private void bindData(int type) {
		switch (type) {
		case TYPE_HISTORY:
			Database db = new DatabaseImpl();
			mHistoryBooks = db.getRecentListen();
			mHistoryAdapter.setList(mHistoryBooks);
			mListView.setAdapter(mHistoryAdapter);
			break;
		case TYPE_FAVORITE:
			db = new DatabaseImpl();
			mFavoriteBooks = db.getFavorites();
			mFavoriteAdapter.setList(mFavoriteBooks);
			mListView.setAdapter(mFavoriteAdapter);
			break;
		}
	}
	
	private void launchBookActivity(int position) {
		// Reads from the favourites adapter, which was given mFavoriteBooks in bindData.
		Book curBook = (Book) mFavoriteAdapter.getItem(position);
		try {
			Intent intent = new Intent();
			// putExtra only accepts a Book here as a Serializable or Parcelable value.
			intent.putExtra("CurrentBook", curBook);
			intent.setClass(this, BookActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			Log.e(MoguApplication.TAG, "Couldn't start book activity");
		}
	}
}
