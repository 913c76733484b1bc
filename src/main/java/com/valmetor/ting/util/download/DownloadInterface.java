/*
 * Declares what a download manager offers: queuing one playlist entry or a whole book, starting
 * one job by ID or all jobs, stopping them, listing queued, completed or all jobs, giving a
 * chapter's path, deleting a job and ending downloading.
 */
package com.valmetor.ting.util.download;

import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.PlaylistEntry;

import java.util.ArrayList;

/**
 * 有声书下载相关的接口
 * 
 */
public interface DownloadInterface
{

	/**
	 * 将播放项(chapter)添加则下载队列
	 * 
	 * @param playlistEntry
	 *            播放项PlaylistEntry实例
	 */
	void addToDownloadQueue(PlaylistEntry playlistEntry);

	/**
	 * 将某一个有声书加入到下载队列
	 * 
	 * @param book
	 *            有声书数据
	 */
	void downloadWholeBook(Book book);

	/**
	 * 判断是否处于下载状态
	 * 
	 * @return 是否处于下载状态
	 */
	boolean isDownloading();

	String getChapterPath(PlaylistEntry playlistEntry);

	ArrayList<DownloadJob> getQueuedDownloads();

	ArrayList<DownloadJob> getCompletedDownloads();

	ArrayList<DownloadJob> getAllDownloads();

	void startDownload(int downloadID);

	void startAllDownload();

	void stopAllDownloadJobs();

	boolean deleteDownloadJob(DownloadJob job);

	void exitDownload();
}
