package com.valmetor.ting.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Shows a progress dialog while doInBackground loads off the UI thread, then hands the result to
 * doStuffWithResult on the UI thread. A null or false result is a failed load: failMsg is shown.
 */
public abstract class LoadingDialog<Params, Result> extends AsyncTask<Params, Void, Result> {
	private ProgressDialog mProgressDialog;
	private Activity mActivity;
	private int mLoadingMsg;
	private int mFailMsg;

	public LoadingDialog(Activity activity, int loadingMsg, int failMsg) {
		mActivity = activity;
		mLoadingMsg = loadingMsg;
		mFailMsg = failMsg;
	}

	@Override
	public void onPreExecute() {
		// Indeterminate and not cancelable, so only onPostExecute takes it down.
		mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(mLoadingMsg), true, false);
		super.onPreExecute();
	}

	@Override
	public abstract Result doInBackground(Params... params);

	@Override
	public void onPostExecute(Result result) {
		super.onPostExecute(result);
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// Only a Boolean result can equal FALSE; other result types count as failed only when
		// null.
		if (result == null || Boolean.FALSE.equals(result)) {
			Toast.makeText(mActivity, mFailMsg, Toast.LENGTH_SHORT).show();
		}
		// Runs after a failed load too, so implementations get null or false and must handle them.
		doStuffWithResult(result);
	}

	public abstract void doStuffWithResult(Result result);
}
