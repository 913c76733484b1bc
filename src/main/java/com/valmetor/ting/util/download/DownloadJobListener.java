package com.valmetor.ting.util.download;

/**
 *   监听器， 监听下载的任务的进度和状态
 */
public interface DownloadJobListener
{
	/**
	 * 下载任务进度
	 */
	void downloadProgress(DownloadJob download);

	/**
	 *  下载状态改变
	 */
	void downloadStatusChanged(DownloadJob download, DownloadStatus lastStatus);
}
