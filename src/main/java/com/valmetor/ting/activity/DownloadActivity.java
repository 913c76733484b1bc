/*
 * Shows the download jobs held by the application's DownloadInterface in a list, and lets the user
 * act on them. The spinner position picks all jobs, the queued ones or the finished ones. bindJobs
 * reads the jobs for that mode and pushes them into the adapter, the count text and the flipper.
 * It runs from a self-reposting Runnable between onResume and onPause, on each spinner change, and
 * after each handled menu command. The context menu offers actions on the long-pressed job that
 * depend on its status.
 */
package com.valmetor.ting.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.adapter.DownloadJobAdapter;
import com.valmetor.ting.util.Helper;
import com.valmetor.ting.util.download.DownloadInterface;
import com.valmetor.ting.util.download.DownloadJob;
import com.valmetor.ting.util.download.DownloadStatus;

import java.util.ArrayList;

/**
 * The download jobs: all of them, the queued ones or the finished ones, as the spinner chooses.
 * The list is rebound every DOWNLOAD_NOTIFY_UPDATE_TIME while the screen is shown.
 */
public class DownloadActivity extends BaseActivity {
	/**
	 * Positions in R.array.download_modes, compared with getSelectedItemPosition in bindJobs; any
	 * other position, such as 0, falls to the default branch and shows every job.
	 */
	private static final int MODE_QUEUED = 1;
	private static final int MODE_FINISHED = 2;

	/**
	 * Menu item ids: 1 to 4 are used by the context menu and 5 and 6 by the options menu, and each
	 * handler switches on them.
	 */
	private static final int CMD_PLAY = 1;
	private static final int CMD_PAUSE = 2;
	private static final int CMD_RESUME = 3;
	private static final int CMD_DELETE = 4;
	private static final int CMD_START_ALL = 5;
	private static final int CMD_STOP_ALL = 6;

	private Spinner mSpinner;
	private TextView mItemsCount;
	private ViewFlipper mViewFlipper;
	private ListView mListView;
	/**
	 * Created together with this activity; each bindJobs call gives it a new list.
	 */
	private DownloadJobAdapter mAdapter = new DownloadJobAdapter(this);

	private Handler mHandler = new Handler();
	/**
	 * Rebinds the list and then reposts itself, so it keeps running every
	 * DOWNLOAD_NOTIFY_UPDATE_TIME milliseconds until onPause removes it.
	 */
	private Runnable mUpdater = new Runnable() {
		@Override
		public void run() {
			bindJobs();
			mHandler.postDelayed(this, MoguConstant.DOWNLOAD_NOTIFY_UPDATE_TIME);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);

		mItemsCount = (TextView) findViewById(R.id.ItemsCountTextView);
		mViewFlipper = (ViewFlipper) findViewById(R.id.DownloadViewFlipper);
		mListView = (ListView) findViewById(R.id.DownloadListView);
		mListView.setAdapter(mAdapter);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		mSpinner = (Spinner) findViewById(R.id.DownloadSpinner);
		ArrayAdapter<CharSequence> modes = ArrayAdapter.createFromResource(this, R.array.download_modes,
				android.R.layout.simple_spinner_item);
		modes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(modes);
		// Changing the mode rebinds the list at once instead of waiting for the next tick.
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				bindJobs();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted without a delay so the list is filled as soon as the screen shows; after that the
		// runnable reposts itself.
		mHandler.post(mUpdater);
	}

	@Override
	protected void onPause() {
		// Removed before super.onPause so the updater stops rebinding a screen that is no longer
		// shown.
		mHandler.removeCallbacks(mUpdater);
		super.onPause();
	}

	private void bindJobs() {
		DownloadInterface downloadInterface = MoguApplication.getInstance().getDownloadInterface();
		ArrayList<DownloadJob> jobs;
		switch (mSpinner.getSelectedItemPosition()) {
		case MODE_QUEUED:
			// The queued and finished collections are copied into new ArrayLists for the adapter;
			// the all-jobs list is passed as returned.
			jobs = new ArrayList<DownloadJob>(downloadInterface.getQueuedDownloads());
			break;
		case MODE_FINISHED:
			jobs = new ArrayList<DownloadJob>(downloadInterface.getCompletedDownloads());
			break;
		default:
			jobs = downloadInterface.getAllDownloads();
			break;
		}

		mItemsCount.setText(jobs.size() + " " + getString(R.string.items));
		// For 3 jobs the count reads 3, a space and the items string, and the flipper shows child
		// 1; for no jobs it shows child 0.
		mViewFlipper.setDisplayedChild(jobs.isEmpty() ? 0 : 1);
		mAdapter.setList(jobs);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu info carries the row position, which indexes the list set by the last bindJobs.
		DownloadJob job = (DownloadJob) mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(getString(R.string.context_menu_title));

		// Adds at most one action besides Delete: open for a finished job, pause for a downloading
		// or preparing one, resume for a paused or failed one. Any other status gets Delete only.
		if (job.Status == DownloadStatus.Finished) {
			menu.add(0, CMD_PLAY, 0, R.string.context_menu_open);
		} else if (job.Status == DownloadStatus.Downloading || job.Status == DownloadStatus.Preparing) {
			menu.add(0, CMD_PAUSE, 0, R.string.context_menu_pause);
		} else if (job.Status == DownloadStatus.Paused || job.Status == DownloadStatus.Failed) {
			menu.add(0, CMD_RESUME, 0, R.string.context_menu_resume);
		}
		menu.add(0, CMD_DELETE, 0, R.string.context_menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		DownloadJob job = (DownloadJob) mAdapter.getItem(info.position);

		switch (menuItem.getItemId()) {
		case CMD_PLAY:
			// Plays the downloaded chapter, found by the book and the chapter ID of the job's
			// playlist entry.
			Helper.playDownloadTask(this, job.PlaylistEntry.Book, job.PlaylistEntry.Chapter.ID);
			break;

		case CMD_PAUSE:
			// A cancelled task never reports its end, so the service is told here that a slot is
			// free.
			DownloadStatus lastStatus = job.Status;
			// lastStatus is read before cancel so that the notification carries the status the job
			// had before it was cancelled.
			job.cancel();
			job.notifyDownloadStatusChanged(lastStatus);
			break;

		case CMD_RESUME:
			// Resuming goes through the download interface by the job's DownloadId, not through
			// the job object.
			MoguApplication.getInstance().getDownloadInterface().startDownload(job.DownloadId);
			break;

		case CMD_DELETE:
			// Helper.deleteDownloadJob reports success as a boolean, and the toast tells the user
			// which case happened.
			if (Helper.deleteDownloadJob(job)) {
				Toast.makeText(this, R.string.download_task_deleted_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.download_task_deleted_failed, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		// Each handled command rebinds at once, so the list shows the new state before the next
		// tick; unhandled ids return through super without rebinding.
		bindJobs();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, CMD_START_ALL, 0, R.string.option_menu_download_start_all);
		menu.add(0, CMD_STOP_ALL, 0, R.string.option_menu_download_stop_all);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case CMD_START_ALL:
			MoguApplication.getInstance().getDownloadInterface().startAllDownload();
			break;
		case CMD_STOP_ALL:
			MoguApplication.getInstance().getDownloadInterface().stopAllDownloadJobs();
			break;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
		// Start all and stop all can change many jobs, so the list is rebound right away.
		bindJobs();
		return true;
	}
}
