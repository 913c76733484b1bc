/*
 * Renders DownloadJob rows with the book name and reader, a chapter label, and either a finished
 * label or a progress bar with a status prefix, a percentage and sizes in megabytes. Row views are
 * recycled through a ViewHolder kept in the tag. Progress comes from job.getDownloadProgress, and
 * sizes are formatted by formatSize with a shared DecimalFormat.
 */
package com.valmetor.ting.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.R;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.util.download.DownloadJob;
import com.valmetor.ting.util.download.DownloadStatus;

import java.text.DecimalFormat;

public class DownloadJobAdapter extends ArrayListAdapter<DownloadJob> {

	/**
	 * Shared by every adapter instance. "#0.00" always prints two decimals and at least one
	 * integer digit, so 0.5 becomes "0.50".
	 */
	private static DecimalFormat mFormater = new DecimalFormat("#0.00");
	
	public DownloadJobAdapter(Activity context) {
		super(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			row = mContext.getLayoutInflater().inflate(R.layout.media_download_row, null);
			holder = new ViewHolder();
			holder.songName = (TextView) row.findViewById(R.id.ChapterRowName);
			holder.songArtistAlbum = (TextView) row.findViewById(R.id.ChapterRowArtistAlbum);
			holder.songProgressText = (TextView) row.findViewById(R.id.ChapterRowProgress);
			holder.progressBar = (ProgressBar) row.findViewById(R.id.ProgressBar);
			row.setTag(holder);
		}
		else
		    holder = (ViewHolder) row.getTag();
		
		DownloadJob job = mList.get(position);
		PlaylistEntry playlistEntry = job.PlaylistEntry;
		holder.songName.setText(playlistEntry.Book.Name + " - " + playlistEntry.Book.Reader);
		
		// The chapter ID is shown plus one, so ID 0 shows as 1.
		holder.songArtistAlbum.setText("第" + (playlistEntry.Chapter.ID+1) + "集");

		// A finished job hides the bar. The else branch sets it VISIBLE again, which a recycled
		// row that was finished before needs.
		if (job.Status == DownloadStatus.Finished) {
			holder.progressBar.setVisibility(View.GONE);
			holder.songProgressText.setText("已完成");
		} else {
			holder.progressBar.setVisibility(View.VISIBLE);
			// With a max of 100, the value from getDownloadProgress is read as a percentage.
			holder.progressBar.setMax(100);
			holder.progressBar.setProgress(job.getDownloadProgress());

			String strProgress = "下载中：";
			// Any status not matched below keeps the first prefix.
			if (job.Status == DownloadStatus.Waiting)
				strProgress = "等待中：";
			else if (job.Status == DownloadStatus.Preparing)
				strProgress = "准备中：";
			else if (job.Status == DownloadStatus.Paused)
				strProgress = "已停止：";
			else if (job.Status == DownloadStatus.Failed)
				strProgress = "下载错误：";
			// A progress of 42 gives "42% " and then " (", so two spaces come before the sizes.
			strProgress += job.getDownloadProgress() + "% ";
			strProgress += " (" + formatSize(job.DownloadedSize) + " / " + formatSize(job.TotalSize) + ")";
			holder.songProgressText.setText(strProgress);
		}
		
		row.setBackgroundResource(MoguConstant.AlternatelyColors[position % MoguConstant.AlternatelyColors.length]);
		
		return row;
	}
	
	/**
	 * Divides by 1024*1024 as a float, so 1572864 gives "1.50M". Integer division would cut it to
	 * 1.
	 */
	private String formatSize(int size) {
		return mFormater.format(size/(float)(1024*1024)) + "M";
	}
	
	static class ViewHolder {
		TextView songName;
		TextView songArtistAlbum;
		TextView songProgressText;
		ProgressBar progressBar;
	}
}
