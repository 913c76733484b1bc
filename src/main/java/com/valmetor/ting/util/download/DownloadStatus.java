/*
 * Lists the download states. Their ordinals are the values stored in the Download table's
 * Downloaded column, so the order must not change.
 */
package com.valmetor.ting.util.download;

/**
 * 
 * 下载任务的状态类
 */
public enum DownloadStatus
{
    Waiting, Finished, Downloading, Failed, Preparing, Paused;

    public static DownloadStatus valueOf(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) {
            throw new IndexOutOfBoundsException("Invalid ordinal in DownloadStatus");
        }
        return values()[ordinal];
    }
}
