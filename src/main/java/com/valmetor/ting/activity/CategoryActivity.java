/*
 * Lists the books of the subcategory passed in the SubCategory intent extra and lets the user
 * open, favorite or download a book by tap or context menu. Each onResume starts a
 * BooksLoadingDialog whose background step calls loadCategory to fetch the books once into mBooks.
 * The result step sets mIsLoadingSuccess and posts MESSAGE_LOADING_FINISHED to mHandler, which
 * binds mBooks to the adapter on the UI thread. A web service error is posted as
 * MESSAGE_LOADING_ERROR instead. Opening a book starts BookActivity with it as CurrentBook.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.adapter.CategoryAdapter;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Category;
import com.valmetor.ting.api.MoguTingGetApi;
import com.valmetor.ting.api.WSError;
import com.valmetor.ting.api.impl.MoguTingGetApiImpl;
import com.valmetor.ting.dialog.LoadingDialog;
import com.valmetor.ting.util.Helper;

import org.json.JSONException;

public class CategoryActivity extends BaseActivity {
	//following commands must same as BookActivity
	private static final int CMD_OPEN          = 3;
	private static final int CMD_ADD_FAVORITE  = 4;	
	private static final int CMD_DOWNLOAD      = 5;
	
	private Category mCurSubCategory;
    private ListView mListView;    
    /**
     * Built when the activity is constructed, but receives its list only after a successful load.
     */
    private CategoryAdapter mCategoryAdapter = new CategoryAdapter(this);
    /**
     * Null until the first successful fetch; loadCategory skips the request once it is set, so
     * later resumes reuse this array.
     */
    private Book[] mBooks = null;
    private MoguTingGetApi mMoguTingApi = new MoguTingGetApiImpl();
    private TextView mTvTitle;
    /**
     * Set true on the first successful load and never reset; mHandler binds the list only once it
     * is true.
     */
    private boolean mIsLoadingSuccess = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category);

        mCurSubCategory = (Category)getIntent().getSerializableExtra("SubCategory");
        mTvTitle = (TextView)findViewById(R.id.tvTitle);
        mTvTitle.setText(mCurSubCategory.getName());
               
        mListView = (ListView) findViewById(R.id.lvBookList);
        // The tapped position is passed on to launchActivity, which reads the adapter item at that
        // position.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				launchActivity(position);
			}
        });

        registerForContextMenu(mListView);
    }
    
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from BookActivity shows the loading dialog again; the
		// fetch is skipped then, but the list is bound again.
		bindCategory();
	}  

    private void bindCategory() {
        LoadingDialog<Void, Boolean> dialog = new BooksLoadingDialog(
        		CategoryActivity.this, 
        		R.string.loading, 
        		R.string.loading_fail);
        // Starts the task; its doInBackground calls loadCategory.
        dialog.execute(); 
    }

    /**
     * Called from doInBackground, off the UI thread, so it reports errors by posting
     * MESSAGE_LOADING_ERROR to mHandler instead of touching views directly.
     */
    protected boolean loadCategory() {
        boolean succeed = false;
        try {
            if (mBooks == null) {
            	// The numeric subcategory id is sent to the API as a string.
            	mBooks = mMoguTingApi.getBooksByCategoryID(Integer.toString(mCurSubCategory.getId()));
            }
            succeed = true;
            
        } catch (JSONException je) {
        	succeed = false;
        	Log.d(MoguApplication.TAG, "loadMainCategory:  " + je.toString());
        }catch (WSError e) {
        	succeed = false;
        	// A zero delay just queues the message for mHandler on the UI thread.
        	mHandler.sendEmptyMessageDelayed(MoguConstant.MESSAGE_LOADING_ERROR, 0);
        	Log.d(MoguApplication.TAG, "loadMainCategory:  " + e.toString());
        }
        
        return succeed;
    }        
       
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.context_menu_title));

        menu.add(0, CMD_OPEN,         0, R.string.context_menu_open);
        menu.add(0, CMD_ADD_FAVORITE, 0, R.string.context_menu_favorite);
        menu.add(0, CMD_DOWNLOAD,     0, R.string.context_menu_download_book);   
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem){
        boolean result = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // The book under the long-pressed row is looked up before the switch, whatever item was
        // chosen.
        Book curBook = (Book) (mCategoryAdapter.getItem(info.position));
        
        switch(menuItem.getItemId()) {
        case CMD_OPEN:
        	launchActivity(info.position);
        	result = true;       
            break;
        case CMD_ADD_FAVORITE:
        	// Favoriting and downloading here go straight to Helper with no network check, unlike
        	// BookActivity.
        	Helper.addBookToFavorites(this, curBook);
        	result = true;
            break;

        case CMD_DOWNLOAD:
        	Helper.addBookToDownloads(this, curBook);
        	result = true;
            break;
        default:
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    } 
    
    private void launchActivity(int index) {
        Book curBook = (Book)(mCategoryAdapter.getItem(index));
        
        try {
        	Intent intent = new Intent();
            // CurrentBook is the key BookActivity reads its book from.
            intent.putExtra("CurrentBook", curBook);
            intent.setClass(this, BookActivity.class);
            startActivity(intent);
            
        } catch (Exception e) {
        	Log.e(MoguApplication.TAG, "Couldn't start book activity");
        }		
    }

	/**
	 * Loading task for this activity: the background result comes from loadCategory, and the
	 * result step acts only on success.
	 */
	private class BooksLoadingDialog extends LoadingDialog<Void, Boolean> {        
		public BooksLoadingDialog(Activity parent, int loadingMsg, int failMsg) {
			super(parent, loadingMsg, failMsg);
		}
		
		public Boolean doInBackground(Void... params) {
	        return loadCategory();
		}

		@Override
		public void doStuffWithResult(Boolean result) {
			try {
	       		// A false result posts nothing here; a WSError has already posted its own error
	       		// message from loadCategory.
	       		if (result) {
	       			mIsLoadingSuccess = result;
	       			mHandler.sendEmptyMessageDelayed(MoguConstant.MESSAGE_LOADING_FINISHED, 0);						
				}		                	
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
		}
	}
    
	/**
	 * Created while the activity is constructed, so its messages are handled on the UI thread
	 * where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// MESSAGE_LOADING_FINISHED fills the list and MESSAGE_LOADING_ERROR shows the error
			// toast; a finished message arriving before any success is ignored.
			if (msg.what == MoguConstant.MESSAGE_LOADING_FINISHED &&  mIsLoadingSuccess) {
				// Setting the list and adapter again on each finished message rebinds the view to
				// the cached books.
				mCategoryAdapter.setList(mBooks);
				mListView.setAdapter(mCategoryAdapter);  
			} else if (msg.what == MoguConstant.MESSAGE_LOADING_ERROR) {
				Toast.makeText(CategoryActivity.this, R.string.loading_error, 
						Toast.LENGTH_LONG).show();
			}							
		}	
	};    
}
