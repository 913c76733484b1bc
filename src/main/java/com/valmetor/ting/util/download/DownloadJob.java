/*
 * Holds one chapter download: its playlist entry, target folder, byte counts and status, plus the
 * DownloadTask running it and a listener told of progress and status changes. start launches a new
 * task on every call, while cancel and deleteSelf stop it and mark the job Paused.
 */
package com.valmetor.ting.util.download;

import com.valmetor.ting.api.PlaylistEntry;

import java.io.Serializable;

/**
 * 
 * 下载任务 实现使用序列化
 */
public class DownloadJob implements Serializable
{

	private static final long serialVersionUID = 1L;

	public PlaylistEntry PlaylistEntry;
	public String Destination;
	public DownloadTask DownloadTask;
	public DownloadJobListener Listener;
	private int mProgress = 0;
	public int TotalSize = 0;
	public int DownloadedSize = 0;
	public int DownloadId = 0;
	public DownloadStatus Status = DownloadStatus.Waiting;

	/**
	 * 创建下载任务， 播放项赋值为null，下载地址赋值为null，下载编号为0，下载状态为待下载
	 */
	public DownloadJob()
	{
		Status = DownloadStatus.Waiting;
	}

	public DownloadJob(PlaylistEntry playlistEntry, String destination)
	{
		this.PlaylistEntry = playlistEntry;
		this.Destination = destination;
		DownloadId = createDownloadID(playlistEntry);
		Status = DownloadStatus.Waiting;
	}

	/**
	 * 生成下载编号 通过有声书ID和章节ID根据公式：有声书ID*1000+章节ID
	 * 
	 * @param entry
	 * @return 下载的编号
	 */
	public static int createDownloadID(PlaylistEntry entry)
	{
		// Example: Book.ID 7 and Chapter.ID 42 give 7042.
		return entry.Book.ID * 1000 + entry.Chapter.ID;
	}

	public void start()
	{
		this.DownloadTask = new DownloadTask(this);
		Status = DownloadStatus.Preparing;
		this.DownloadTask.execute();
	}

	public void cancel()
	{
		if (this.DownloadTask != null)
		{
			this.DownloadTask.cancel(true);
			Status = DownloadStatus.Paused;
		}
	}
	
	/**
	 * Unlike cancel, this reports the change to the listener, passing the status held before
	 * stopping. Neither method does anything if start was never called.
	 */
	public void deleteSelf()
	{
		if (this.DownloadTask != null)
		{
			DownloadStatus lastStatus = Status;
			
			this.DownloadTask.cancel(true);
			Status = DownloadStatus.Paused;
			
			this.notifyDownloadStatusChanged(lastStatus);
		}
	}

	public int getDownloadProgress()
	{
		// Returns a whole percentage. Multiplying as a long keeps large byte counts from
		// overflowing: for example, 5,000,000 of 20,000,000 bytes gives 25. An unknown total of 0
		// reports 0.
		if (TotalSize == 0)
		{
			mProgress = 0;
		}
		else
			mProgress = (int) (DownloadedSize * 100L / TotalSize);
		return mProgress;
	}

	public void notifyDownloadProgress()
	{
		if (Listener != null)
		{
			Listener.downloadProgress(this);
		}
	}

	public void notifyDownloadStatusChanged(DownloadStatus lastStatus)
	{
		if (Listener != null)
		{
			Listener.downloadStatusChanged(this, lastStatus);
		}
	}
}
