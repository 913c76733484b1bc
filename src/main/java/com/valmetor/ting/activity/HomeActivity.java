/*
 * Shows the home screen's four panels, picked by a radio group: main categories, hottest books,
 * latest books and an exchange ad view. Each list panel's data is fetched once by a
 * HomeLoadingDialog background task, which picks the loader from mCurSelPanel and caches the
 * result in the matching array field. The result is then posted to mHandler, whose bindHomeData
 * puts the matching adapter on the one shared ListView. Item taps and context menu choices read
 * from the current panel's adapter and start SubCategoryActivity or BookActivity with the item as
 * an extra. mCurSelPanel is the state that loading, binding, clicks and the menu all read, so it
 * must be set before a load starts.
 */
package com.valmetor.ting.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.R;
import com.valmetor.ting.adapter.BookAdapter;
import com.valmetor.ting.adapter.SubCategoryAdapter;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Category;
import com.valmetor.ting.api.MoguTingGetApi;
import com.valmetor.ting.api.WSError;
import com.valmetor.ting.api.impl.MoguTingGetApiImpl;
import com.valmetor.ting.dialog.LoadingDialog;
import com.valmetor.ting.util.Helper;
import com.umeng.xp.controller.ExchangeDataService;
import com.umeng.xp.view.ExchangeViewManager;

import org.json.JSONException;

public class HomeActivity extends BaseActivity
{
	private ListView mListView;
	private RadioGroup radioGroup;

	/**
	 * Holds the main categories; IsSubCategory is set to false in onCreate so it shows them as
	 * top-level entries.
	 */
	private SubCategoryAdapter mCategoryAdapter = new SubCategoryAdapter(this);
	private BookAdapter mHottestBookAdapter = new BookAdapter(this); // 点击热度最高时
	private BookAdapter mLatestBookAdapter = new BookAdapter(this); // 点击最新时
	/**
	 * Null means not loaded yet. The loaders fetch only while a field is null, so a failed load
	 * leaves it null and the next switch to that panel fetches again.
	 */
	private Category[] mMainCategory = null;
	private Book[]     mHottestBooks = null; // 热度最高的电子书
	private Book[]     mLatestBooks = null; // 点击最新时需要显示的电子书
	private MoguTingGetApi mMoguTingApi = new MoguTingGetApiImpl();

	/**
	 * These values must match the switch cases in bindHomeData, doInBackground and the item click
	 * handler; panel 3 has no case in any of them.
	 */
	private int mCurSelPanel = 0; // 0-分类，1-热度，2-最新，3-广告


	private static final int CMD_OPEN         = 3;
	private static final int CMD_ADD_FAVORITE = 4;
	private static final int CMD_DOWNLOAD     = 5;

	private static final int Message_Loading_Finished = 0;
	private ViewGroup mAdLayout;
    /**
     * The background result is handed over through this field because the message sent to mHandler
     * carries no data.
     */
    private boolean mIsLoadingSuccess = false;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs where
	 * adapters and the list view may be changed.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == Message_Loading_Finished)
			{
				bindHomeData(mIsLoadingSuccess); // 耗时操作完成后更新界面
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		this.setTitle("蘑菇听书-分类");
		mCategoryAdapter.IsSubCategory = false;
		radioGroup = (RadioGroup) findViewById(R.id.rgHomePanel);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId)
				{
					case R.id.rbCategory:
						mCurSelPanel = 0;
						mListView.setVisibility(View.VISIBLE);
						mAdLayout.setVisibility(View.GONE);
						// Cached data is rebound at once with no dialog; only a panel with null
						// data starts a new load.
						if (mMainCategory == null)
						{
							new HomeLoadingDialog(HomeActivity.this, R.string.loading, R.string.loading_fail).execute();
						}
						else
						{
							bindHomeData(true);
						}
						break;
						
					case R.id.rbHot:
						mCurSelPanel = 1;
						mListView.setVisibility(View.VISIBLE);
						mAdLayout.setVisibility(View.GONE);
						if (mHottestBooks == null)
						{
							new HomeLoadingDialog(HomeActivity.this, R.string.loading, R.string.loading_fail).execute();
						}
						else
						{
							bindHomeData(true);
						}
						break;

					case R.id.rbNew:
						mCurSelPanel = 2;
						mListView.setVisibility(View.VISIBLE);
						mAdLayout.setVisibility(View.GONE);
						if (mLatestBooks == null)
						{
							new HomeLoadingDialog(HomeActivity.this, R.string.loading, R.string.loading_fail).execute();
						}
						else
						{
							bindHomeData(true);
						}
						break;
						
					// The ad panel only swaps visibility. With mCurSelPanel at 3, binding, loading
					// and item clicks all do nothing.
					case R.id.rbAD:
						mCurSelPanel = 3;
						mListView.setVisibility(View.GONE);
						mAdLayout.setVisibility(View.VISIBLE);
						break;
				}
			}
		});

		mListView = (ListView) this.findViewById(R.id.lvMainCategory);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes the current panel's adapter, the one bindHomeData last set on
				// the list for that panel.
				if (mCurSelPanel == 0)
				{
					Category curCat = (Category)mCategoryAdapter.getItem(position);
					try
					{
						Intent intent = new Intent();
						intent.putExtra("MainCategory", curCat);
						intent.setClass(HomeActivity.this, SubCategoryActivity.class);
						startActivity(intent);
					}
					catch (Exception e)
					{
						Log.e(MoguApplication.TAG, "Couldn't start sub category");
					}
				}
				else if (mCurSelPanel == 1)
				{
					Book curBook = (Book)mHottestBookAdapter.getItem(position);
					try
					{
						Intent intent = new Intent();
						intent.putExtra("CurrentBook", curBook);
						intent.setClass(HomeActivity.this, BookActivity.class);
						startActivity(intent);
					}
					catch (Exception e)
					{
						Log.e(MoguApplication.TAG, "Couldn't start book activity");
					}
				}
				else if (mCurSelPanel == 2)
				{
					Book curBook = (Book)mLatestBookAdapter.getItem(position);
					try
					{
						Intent intent = new Intent();
						intent.putExtra("CurrentBook", curBook);
						intent.setClass(HomeActivity.this, BookActivity.class);
						startActivity(intent);
					}
					catch (Exception e)
					{
						Log.e(MoguApplication.TAG, "Couldn't start book activity");
					}
				}
			}
		});
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// mCurSelPanel is still 0 here, so the first load fetches the main categories.
		new HomeLoadingDialog(this, R.string.loading, R.string.loading_fail).execute();
		// A long press on a list item opens the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		// 广告面板
		mAdLayout = (ViewGroup) findViewById(R.id.ad);
		ListView listView = (ListView) findViewById(R.id.list);
		ExchangeViewManager exchangeViewManager = new ExchangeViewManager(this, new ExchangeDataService());
		exchangeViewManager.addView(mAdLayout, listView);
	}

	/**
	 * 创建上下文菜单
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(this.getString(R.string.context_menu_title));
		// The item ids are the CMD constants that onContextItemSelected switches on.
		menu.add(0, CMD_OPEN, 0, R.string.context_menu_open);
		menu.add(0, CMD_ADD_FAVORITE, 0, R.string.context_menu_favorite);
	}

	/**
	 * 上下文菜单的点击处理事件，只处理热度和最新面板中的书籍
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean retValue = true;
		Book curBook = null;

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The menu is offered on every panel, but on the category panel a choice returns false
		// without acting, since its items are categories, not books.
		if (mCurSelPanel == 1)
			curBook = (Book)mHottestBookAdapter.getItem(info.position);
		else if (mCurSelPanel == 2)
			curBook = (Book)mLatestBookAdapter.getItem(info.position);
		else
			return false;

		switch (item.getItemId())
		{
			case CMD_OPEN:
				launchActivity(curBook);
				break;

			case CMD_ADD_FAVORITE:
				Helper.addBookToFavorites(this, curBook);
				break;

			case CMD_DOWNLOAD:
				Helper.addBookToDownloads(this, curBook);
				break;

			default:
				retValue = super.onContextItemSelected(item);
				break;
		}

		return retValue;
	}

	/**
	 * 开启显示书籍内容的显示界面
	 */
	private void launchActivity(Book curBook)
	{
		try
		{
			Intent intent = new Intent();
			intent.putExtra("CurrentBook", curBook);
			intent.setClass(HomeActivity.this, BookActivity.class);
			startActivity(intent);
		}
		catch (Exception e)
		{
			Log.e(MoguApplication.TAG, "Couldn't start book activity");
		}
	}

	/**
	 * On failure none of the bind methods changes the list's adapter.
	 */
	private void bindHomeData(Boolean isSuccess)
	{
		switch (mCurSelPanel)
		{
			case 0:
				bindMainCategory(isSuccess);
				break;
			case 1:
				bindHottestBooks(isSuccess);
				break;
			case 2:
				bindLatestBooks(isSuccess);
				break;
		}
	}

	private void bindMainCategory(Boolean isSuccess)
	{
		try
		{
			if(isSuccess)
			{
				mCategoryAdapter.setList(mMainCategory);
				mListView.setAdapter(mCategoryAdapter);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the background thread. It returns true when the data was already cached, and false
	 * only on a JSONException or WSError; any other exception is not caught here.
	 */
	protected boolean loadMainCategory()
	{
		boolean loadSuccess = true;
		try
		{
			if (mMainCategory == null)
				mMainCategory = mMoguTingApi.getMainCategories();
		}
		catch (JSONException je)
		{
			Log.d(MoguApplication.TAG, "loadMainCategory:  " + je.toString());
			loadSuccess = false;
		}
		catch (WSError e)
		{
			Log.d(MoguApplication.TAG, "loadMainCategory:  " + e.toString());
			loadSuccess = false;
		}
		return loadSuccess;
	}

	private void bindHottestBooks(Boolean isSuccess)
	{
		try
		{
			if(isSuccess)
			{
				mHottestBookAdapter.setList(mHottestBooks);
				mListView.setAdapter(mHottestBookAdapter);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Works like loadMainCategory, but for the hottest books cache.
	 */
	protected boolean loadHottestBooks()
	{
		boolean loadSuccess = true;
		try
		{
			if (mHottestBooks == null)
				mHottestBooks = mMoguTingApi.getHottestBooks();
		}
		catch (JSONException je)
		{
			Log.d(MoguApplication.TAG, "loadHottestBooks:  " + je.toString());
			loadSuccess = false;
		}
		catch (WSError e)
		{
			Log.d(MoguApplication.TAG, "loadHottestBooks:  " + e.toString());
			loadSuccess = false;
		}
		return loadSuccess;
	}

	/**
	 * bind latest books list here
	 */
	private void bindLatestBooks(Boolean isSuccess)
	{
		try
		{
			if(isSuccess)
			{
				mLatestBookAdapter.setList(mLatestBooks);
				mListView.setAdapter(mLatestBookAdapter);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Works like loadMainCategory, but for the latest books cache.
	 */
	protected boolean loadLatestBooks()
	{
		boolean loadSuccess = true;
		try
		{
			if (mLatestBooks == null)
			mLatestBooks = mMoguTingApi.getLatestBooks();
		}
		catch (JSONException je)
		{
			Log.d(MoguApplication.TAG, "loadLatestBooks:  " + je.toString());
			loadSuccess = false;
		}
		catch (WSError e)
		{
			Log.d(MoguApplication.TAG, "loadLatestBooks:  " + e.toString());
			loadSuccess = false;
		}
		return loadSuccess;
	}

	/**
	 * Takes no input and yields a Boolean success flag. The loading and failure messages are
	 * string resource ids passed to LoadingDialog.
	 */
	private class HomeLoadingDialog extends LoadingDialog<Void, Boolean>
	{
		public HomeLoadingDialog(Activity activity, int loadingMsg, int failMsg)
		{
			super(activity, loadingMsg, failMsg);
		}
		@Override
		public Boolean doInBackground(Void... params)
		{
			// Stays false for the ad panel, e.g. mCurSelPanel 3 matches no case. The panel loaded
			// is whichever one mCurSelPanel holds when this runs.
			Boolean result = false;
			switch (mCurSelPanel)
			{
				case 0:
					result = loadMainCategory();
					break;
				case 1:
					result = loadHottestBooks();
					break;
				case 2:
					result = loadLatestBooks();
					break;
			}
			return result;
		}
		@Override
		public void doStuffWithResult(Boolean result)
		{
			mIsLoadingSuccess = result;
			// Stores the result first, then posts an empty message with zero delay, so
			// bindHomeData reads it on the main thread through mHandler.
			mHandler.sendEmptyMessageDelayed(Message_Loading_Finished, 0);
		}
	}
}
