/*
 * Adds a finished chapter file to the Android media library and may then stop the download
 * service. The constructor connects to the media scanner. Once connected, it scans the path
 * DownloadTask wrote. When the scan completes, it disconnects and stops the service if no queued
 * downloads remain.
 */
package com.valmetor.ting.util.download;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.service.DownloadService;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient
{
	private MediaScannerConnection mConnection;
	private DownloadJob mDownloadJob;
	private DownloadService mService;

	/**
	 * 对下载完成的文件执行文件媒体扫描，
	 * @param downloadService 下载服务
	 * @param downloadJob 有声书下载的任务实例
	 */
	public MediaScannerNotifier(DownloadService downloadService, DownloadJob downloadJob) {
		mDownloadJob = downloadJob;
		mService = downloadService;
		mConnection = new MediaScannerConnection(mService, this);
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// Builds the same path DownloadTask writes to, from the job's Destination or its default folder.
		String filepath = DownloadHelper.getAbsolutePath(mDownloadJob.PlaylistEntry.Book,
				mDownloadJob.Destination == null ? MoguConstant.DOWNLOAD_PATH : mDownloadJob.Destination);
		String filename = DownloadHelper.getFileName(mDownloadJob.PlaylistEntry.Chapter);
		
		Log.i(MoguApplication.TAG, "Adding to media library -> " + filename);
		mConnection.scanFile(filepath + "/" + filename, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.i(MoguApplication.TAG, "Added to media library -> " + uri);
		mConnection.disconnect();
		// The queue is checked after each completed scan, so the service stops only once no queued
		// downloads are left.
		if (mService.getQueuedDownloads().size() == 0)
			mService.stopSelf();
	}
}
