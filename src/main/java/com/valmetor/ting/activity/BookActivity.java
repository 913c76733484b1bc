/*
 * Lists the chapters of the book passed in the CurrentBook intent extra and lets the user play a
 * chapter, download one or the whole book, or favorite the book. Each play or download request
 * first stores the chapter index in mCurrentSelectedItem and the kind of request in
 * mCurrentAction, then calls onUserOperate. That method checks the network and runs the stored
 * action at once, after a confirmation dialog, or not at all. The chapters built in onCreate are
 * held in mChapters and read again by addToDownload.
 */
package com.valmetor.ting.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.adapter.ChapterAdapter;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Chapter;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.api.impl.ChapterBuilder;
import com.valmetor.ting.util.Helper;

public class BookActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Kinds of pending request stored in mCurrentAction; the initial value 0 matches none, so
	 * onUserOperate dispatches nothing for it.
	 */
	private static final int ACTION_PLAY_CHAPTER = 1;
	private static final int ACTION_DOWNLOAD_ONE_CHAPTER = 2;
	private static final int ACTION_DOWNLOAD_WHOLE_BOOK = 3;
	
	private Book mCurBook;
	private ListView mListView;
	private ChapterAdapter mAdapter;
	/**
	 * Built once from mCurBook; list positions from taps and long-presses index straight into this
	 * array in addToDownload.
	 */
	private Chapter[] mChapters;
	private TextView mTvTitle;
	/**
	 * Index of the chapter the pending action applies to, set just before each onUserOperate call.
	 */
	public int mCurrentSelectedItem = 0;
	
	//following commands must same as CategoryActivity
	private static final int CMD_ADD_FAVORITE = 4;
	/**
	 * Used both as the chapter context menu item, meaning one chapter, and as the options menu
	 * item, meaning the whole book; the two callbacks tell them apart.
	 */
	private static final int CMD_DOWNLOAD     = 5;
	/**
	 * Read when onUserOperate runs and read again when the dialog's yes button is pressed, not
	 * captured when the dialog is built.
	 */
	public int mCurrentAction = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book);

        // If the extra is missing this is null and the title stays unset, but the null book is
        // still passed to ChapterBuilder and the adapter.
        mCurBook = (Book)getIntent().getSerializableExtra("CurrentBook");
        
        mTvTitle = (TextView) findViewById(R.id.tvBookTitle);
        if (mCurBook != null && mTvTitle != null) mTvTitle.setText(mCurBook.Name);
        
        mChapters = ChapterBuilder.build(mCurBook);
        mAdapter = new ChapterAdapter(this);
        mAdapter.mCurBook = mCurBook;
        mAdapter.setList(mChapters);

        mListView = (ListView)findViewById(R.id.lvChapterList);
        mListView.setOnItemClickListener(this);
        // A long press on a chapter opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index,
			long id) {
		// A tap always means play: record the position and action, then let onUserOperate check
		// the network.
		mCurrentSelectedItem = index;
		mCurrentAction = ACTION_PLAY_CHAPTER;
		onUserOperate();
	}
	
	/**
	 * A user is doing some operations with book or chapters
	 * Try to check network status first.	 	  
	 */
	public void onUserOperate() {
		int netStatus = Helper.getNetworkStatus(this);
		
		// Wi-Fi runs the action at once, another network asks for confirmation first, and no
		// connection only shows a toast; any other status does nothing.
		switch (netStatus) {
		case MoguConstant.NETWORK_WIFI_AVAILABLE:					
			switch (mCurrentAction) {
			case ACTION_PLAY_CHAPTER:
				Helper.playChapter(this, mCurBook, mCurrentSelectedItem);
				break;
			
			case ACTION_DOWNLOAD_ONE_CHAPTER:		
				addToDownload(mCurrentSelectedItem);
				break;

			case ACTION_DOWNLOAD_WHOLE_BOOK:
				Helper.addBookToDownloads(this, mCurBook);
				break;
			}
			break;

		// The yes handler repeats the Wi-Fi dispatch, so both switches must gain any new action
		// together.
		case MoguConstant.NETWORK_UNWIFI_AVAILABLE:
			AlertDialog alertDialog = new AlertDialog.Builder(BookActivity.this)
			.setTitle(R.string.network_tips_title)
			.setMessage(R.string.network_tips_message)
			.setPositiveButton(R.string.alertdlg_btn_yes, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (mCurrentAction) {
							case ACTION_PLAY_CHAPTER:
								Helper.playChapter(BookActivity.this, mCurBook, mCurrentSelectedItem);
								break;
							
							case ACTION_DOWNLOAD_ONE_CHAPTER:		
								addToDownload(mCurrentSelectedItem);
								break;
			
							case ACTION_DOWNLOAD_WHOLE_BOOK:
								Helper.addBookToDownloads(BookActivity.this, mCurBook);									
								break;
							}
					}				
				}
			)
			.setNegativeButton(R.string.alertdlg_btn_no, 
				new DialogInterface.OnClickListener() {
					// No only closes the dialog; the pending action is not run.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}			
				}
			)
			.create();
			
			alertDialog.show();
			break;
		case MoguConstant.NETWORK_IS_NOT_CONNECTED:
			Toast.makeText(this, R.string.network_not_connected, Toast.LENGTH_LONG).show();
			break;
		case MoguConstant.NETWORK_IS_NOT_AVAILABLE:
			Toast.makeText(this, R.string.network_not_avaliable, Toast.LENGTH_LONG).show();
			break;
		}			  
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Attaching the adapter here rebinds the list each time the activity comes back to the
		// foreground.
		mListView.setAdapter(mAdapter);
	}

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.context_menu_title));

        menu.add(0, CMD_DOWNLOAD, 0, R.string.context_menu_download);   
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem){
        boolean result = false;
        // The cast holds because the context menu is registered on a ListView, which supplies row
        // info.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();        
        
        switch(menuItem.getItemId()) {
        case CMD_DOWNLOAD:
        	// The row position becomes the chapter index, for example a long press on the third
        	// row gives 2.
        	mCurrentSelectedItem = info.position;
    		mCurrentAction = ACTION_DOWNLOAD_ONE_CHAPTER;
    		onUserOperate();
    		
        	result = true;	  		
            break;
        default:
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    } 
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
		// Favoriting runs directly in onOptionsItemSelected, while download-all goes through the
		// network check in onUserOperate.
		menu.add(0, CMD_ADD_FAVORITE, 0, R.string.context_menu_favorite)
			.setIcon(R.drawable.menu_favorite);
        menu.add(0, CMD_DOWNLOAD,     0, R.string.option_menu_download_all)
        	.setIcon(R.drawable.menu_download);
		
		return true;		
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem){
		boolean result = false;
		switch (menuItem.getItemId()) {
		case CMD_ADD_FAVORITE:
			// No network check is made before favoriting.
			Helper.addBookToFavorites(this, mCurBook);
			result = true;
			break;
			
		case CMD_DOWNLOAD:		
			mCurrentAction = ACTION_DOWNLOAD_WHOLE_BOOK;
			onUserOperate();
			result = true;
			break;
		}
		
		return result;
	}
    
    /**
     * Wraps the book and the chapter at index in a PlaylistEntry for Helper.addChapterToDownloads
     * and shows a download-limit dialog when that returns false. Any exception inside, such as an
     * index past the end of mChapters, is caught and only logged, so the user sees nothing.
     */
    private void addToDownload(int index) {
    	try {
    		PlaylistEntry chapter = new PlaylistEntry();
    		chapter.Book = mCurBook;
    		chapter.Chapter = mChapters[index];
    		            
    		if (!Helper.addChapterToDownloads(this, chapter)) {
                AlertDialog alertDialog = new AlertDialog.Builder(BookActivity.this)
                .setTitle(R.string.exceeds_download_limit_title)
                .setMessage(R.string.exceeds_download_limit_message)
                .setPositiveButton(R.string.alertdlg_btn_ok, null)
                .create();        		
                
        	    alertDialog.show();
    		}
    	} catch (Exception e) {
    		Log.e(MoguApplication.TAG, "Couldn't start book activity");
    	}	    		
    }
}
