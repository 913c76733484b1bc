/*
 * Lists the subcategories of the Category passed in the "MainCategory" extra, and opens
 * CategoryActivity with the tapped one passed as "SubCategory". Loading goes through
 * CategoryLoadingDialog, whose doInBackground calls loadSubCategory to fill mCategories from the
 * API. The outcome then goes through mHandler: the list is bound only after doStuffWithResult has
 * set mIsLoadingSuccess, and a WSError leads to an error toast. mCategories is fetched once per
 * activity instance and reused after that.
 */
package com.valmetor.ting.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.adapter.SubCategoryAdapter;
import com.valmetor.ting.api.Category;
import com.valmetor.ting.api.MoguTingGetApi;
import com.valmetor.ting.api.WSError;
import com.valmetor.ting.api.impl.MoguTingGetApiImpl;
import com.valmetor.ting.dialog.LoadingDialog;

import org.json.JSONException;

public class SubCategoryActivity extends BaseActivity {

	/**
	 * Built at field initialisation with this activity as context, and reused for the one bind.
	 */
	private SubCategoryAdapter mSubCategoryAdapter = new SubCategoryAdapter(this);
	private Category[] mCategories = null;
	private MoguTingGetApi mMoguTingApi = new MoguTingGetApiImpl();
	private ListView mListView;
	private Category mCurMainCategory;
	private TextView mTvTitle;
	
	/**
	 * Stays false until a load succeeds. The handler checks it, so a FINISHED message alone never
	 * binds the list.
	 */
	private boolean mIsLoadingSuccess = false;
	/**
	 * MESSAGE_LOADING_FINISHED binds the loaded list, but only after a successful load.
	 * MESSAGE_LOADING_ERROR shows the load error. Both are handled on the thread that created the Handler.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MoguConstant.MESSAGE_LOADING_FINISHED && mIsLoadingSuccess) {
            	mSubCategoryAdapter.setList(mCategories);
            	mListView.setAdapter(mSubCategoryAdapter);
            } else if (msg.what == MoguConstant.MESSAGE_LOADING_ERROR) {
            	Toast.makeText(SubCategoryActivity.this, R.string.loading_error, Toast.LENGTH_LONG).show();
            }
        }   
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subcategory);
		
		// The main category's id is what loadSubCategory sends to the API, and its name becomes
		// the title.
		mCurMainCategory = (Category)getIntent().getSerializableExtra("MainCategory");
		
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(mCurMainCategory.getName());
		
		mListView = (ListView) findViewById(R.id.lvSubCategory);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
				// Reads from the adapter, which holds mCategories once the handler has bound it.
				Category curCat = (Category) mSubCategoryAdapter.getItem(position);
				try {
					Intent intent = new Intent();
					intent.putExtra("SubCategory", curCat);
					intent.setClass(SubCategoryActivity.this, CategoryActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					Log.e(MoguApplication.TAG, "Couldn't start sub category");
				}
			}
		});
		
		// Loading starts at once in every onCreate.
		bindSubCategory();
	}

	private void bindSubCategory() {
		// Each call builds a new task. The two string ids are handed to LoadingDialog as its
		// loading and failure messages.
		new CategoryLoadingDialog(this, R.string.loading, R.string.loading_fail).execute();
	}
	
	/**
	 * Returns true when mCategories was already set or was fetched now. It returns false on a
	 * JSONException or a WSError, but only the WSError posts MESSAGE_LOADING_ERROR, so a JSON
	 * failure shows no toast from here. For example, main category id 12 is sent as "12".
	 */
	protected boolean loadSubCategory() {
		boolean result = true;
		//获取当前主分类下的子分类
		try {
			// A loaded array is kept, so a second call skips the request and returns true.
			if (mCategories == null)
				mCategories = mMoguTingApi.getSubCategories(Integer.toString(mCurMainCategory.getId()));
		} catch (JSONException je) {
			result = false;
			Log.d(MoguApplication.TAG, "loadMainCategory:  " + je.toString());
		} catch (WSError e) {
			result = false;
			// The toast is posted to mHandler rather than shown here, so it is handled on the
			// handler's thread.
			mHandler.sendEmptyMessageDelayed(MoguConstant.MESSAGE_LOADING_ERROR, 0);
			Log.d(MoguApplication.TAG, "loadMainCategory:  " + e.toString());
		}
		return result;
	}
	
	/**
	 * An inner class, so it can reach loadSubCategory, mHandler and mIsLoadingSuccess on the
	 * enclosing activity.
	 */
	private class CategoryLoadingDialog extends LoadingDialog<Void, Boolean> {

		public CategoryLoadingDialog(Activity activity, int loadingMsg, int failMsg) {
			super(activity, loadingMsg, failMsg);
		}
		
		@Override
		public Boolean doInBackground(Void... params) {
			// Returns loadSubCategory's success flag as this task's Boolean result.
			return loadSubCategory();
		}
		
		@Override
		public void doStuffWithResult(Boolean result) {
			try {
				if (result) {
					// Set before posting MESSAGE_LOADING_FINISHED so the handler sees the flag when it
					// runs. A false result posts nothing.
					mIsLoadingSuccess = result;
					mHandler.sendEmptyMessageDelayed(MoguConstant.MESSAGE_LOADING_FINISHED, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
