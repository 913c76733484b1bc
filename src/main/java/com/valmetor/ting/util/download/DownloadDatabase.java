package com.valmetor.ting.util.download;

import com.valmetor.ting.api.PlaylistEntry;

/**
 * 主要用于管理Download数据表
 */
public interface DownloadDatabase
{
	/**
	 * 将章节数据(chapter)保存到Download数据表
	 * 
	 * @param job
	 *            DownloadJob实例
	 * @return 保存是否成功
	 */
	boolean addToLibrary(DownloadJob job);

	/**
	 * 将多个章节数据(chapter)保存到Download数据表
	 * 
	 * @param jobs
	 *            DownloadJob数组
	 */
	void addToLibrary(DownloadJob jobs[]);

	/**
	 * 删除Download数据表中的章节数据(chapter)
	 * 
	 * @param job
	 *            DownloadJob实例
	 * @return 删除是否成功
	 */
	boolean deleteDownloadJob(DownloadJob job);

	/**
	 * 更新正在下载的的任务状态为"待下载"
	 * 
	 */
	void setDownloadingJobsStatus();

	/**
	 * Writes the job's current state to its existing row and never inserts one.
	 */
	void updateStatus(DownloadJob job);

	/**
	 * 判断章节是否已经完成下载
	 * 
	 * @param playlistEntry
	 *            播放项PlaylistEntry实例
	 * @return 此章节是否已完成下载
	 */
	boolean chapterAvailable(PlaylistEntry playlistEntry);

	/**
	 * Completed means the Downloaded column equals 1. Queued is every other status, including
	 * failed and paused ones.
	 */
	DownloadJob[] getCompletedDownloadJobs();

	DownloadJob[] getQueuedDownloadJobs();

	int getCompletedJobsCount();
	
	/**
	 * Counts rows whose status is Downloading.
	 */
	int getDownloadingJobsCount();
}
