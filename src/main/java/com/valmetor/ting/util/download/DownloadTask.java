/*
 * Runs one chapter download off the main thread and resumes it from any partial file. downloadFile
 * creates the book folder and measures the existing file. It then requests the remaining bytes
 * with a Range header and appends them, updating the job's byte count as it goes. The result
 * travels as a DownloadStatus ordinal, which onPostExecute turns back into a status, stores on the
 * job and reports to the listener.
 */
package com.valmetor.ting.util.download;

import android.os.AsyncTask;
import android.util.Log;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.api.impl.ChapterBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/***
 *  与网络连接，下载文件，同时改变下载任务的状态
 */
public class DownloadTask extends AsyncTask<Void, Integer, Integer>
{

    public int DownloadingStatus = 0;
    DownloadJob mJob = null;

    public DownloadTask(DownloadJob job) {
        this.mJob = job;
    }

    public void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Any exception from the download becomes Failed, so the job still receives a status.
     */
    public Integer doInBackground(Void... params) {
        try {
            return downloadFile(mJob);
        } catch (Exception e) {
            return DownloadStatus.Failed.ordinal();
        }

    }

    /**
     * Always reports Downloading as the previous status. After cancel, AsyncTask calls onCancelled
     * instead of this method, so a Paused result is not delivered here; DownloadJob sets Paused
     * itself.
     */
    public void onPostExecute(Integer result) {
        mJob.Status = DownloadStatus.valueOf(result);
        mJob.notifyDownloadStatusChanged(DownloadStatus.Downloading);
        super.onPostExecute(result);
    }

    public Integer downloadFile(DownloadJob job)
        throws IOException {
        PlaylistEntry playlistEntry = job.PlaylistEntry;
        String destination = "";
        // A null Destination falls back to the default download folder, the same choice
        // MediaScannerNotifier makes.
        if (job.Destination == null) {
            destination = MoguConstant.DOWNLOAD_PATH;
        } else {
            destination = job.Destination;
        }
        Log.i(MoguApplication.TAG, "creating file");
        String filepath = null;
        String filename = null;

        filepath = DownloadHelper.getAbsolutePath(playlistEntry.Book, destination);
        filename = DownloadHelper.getFileName(playlistEntry.Chapter);
        try {
            boolean success = (new File(filepath)).mkdirs();
            if (success) {
                Log.i(MoguApplication.TAG, "Directory: " + filepath + " created");
            }
        } catch (Exception ex) {
            Log.e(MoguApplication.TAG, "Error creating folder", ex);
            return DownloadStatus.Failed.ordinal();
        }
        File file = new File(filepath, filename);
        long downloadedSize = 0L;
        // The length of an existing file becomes the resume offset, and a new file starts at 0.
        if (!file.exists()) {
            file.createNewFile();
        } else {
            downloadedSize = file.length();
        }

        Log.i(MoguApplication.TAG, "Filesize: " + downloadedSize + ", Name:" + filename);
        if (downloadedSize >= 0L) {
            job.DownloadedSize = (int) downloadedSize;
        }
        InputStream inputStream = null;
        // Skips the network when a known total is already on disk: for example, TotalSize
        // 1,000,000 and a 1,000,000-byte file.
        if (job.TotalSize > 0 && downloadedSize >= job.TotalSize) {
            return DownloadStatus.Finished.ordinal();
        }
        URL downloadUrl = new URL(ChapterBuilder.generateStreamUrl(playlistEntry.Book.URICode, playlistEntry.Chapter.ID + 1));
        HttpURLConnection connection;
        connection = (HttpURLConnection) downloadUrl.openConnection();
        connection.setRequestMethod("GET");
        // 从已下载的位置继续下载
        String range = "bytes=" + downloadedSize + "-";
        connection.setRequestProperty("RANGE", range);
        connection.setDoInput(true);
        connection.connect();
        int contentLength = connection.getContentLength();
        // Example: 300,000 bytes on disk and a Content-Length of 700,000 give a TotalSize of
        // 1,000,000.
        if (job.TotalSize == 0 && contentLength >= 0) {
            // Total size is set only once, as the bytes still to come plus the bytes already on
            // disk. An unknown length (-1) leaves it 0, so the end of the stream finishes the job.
            job.TotalSize = contentLength + (int) downloadedSize;
        }

        // Status moves to Downloading only after the connection is made, and the listener is told
        // it left Preparing.
        job.Status = DownloadStatus.Downloading;
        job.notifyDownloadStatusChanged(DownloadStatus.Preparing);
        // Append mode makes the new bytes continue the partial file.
        FileOutputStream fos = new FileOutputStream(file, true);
        byte data[];
        try {
            inputStream = connection.getInputStream();
        } catch (FileNotFoundException e) {
            // With fewer than 1000 bytes still missing, a FileNotFoundException counts as
            // Finished. Otherwise inputStream stays null, the read below throws, and
            // doInBackground reports Failed.
            if (job.TotalSize - job.DownloadedSize < 1000) {
                fos.close();
                return DownloadStatus.Finished.ordinal();
            }
        }
        data = new byte[MoguConstant.DOWNLOAD_BUFFER_SIZE];
        int length;
        length = inputStream.read(data);
        while (length > 0) {
            fos.write(data, 0, length);
            job.DownloadedSize += length;
            // Cancellation is checked after each chunk, so up to one more buffer may be written.
            if (isCancelled()) {
                fos.close();
                return DownloadStatus.Paused.ordinal();
            }
            length = inputStream.read(data);
        }
        fos.close();
        // With a total of 0, any stream that ends counts as Finished. A stream that stops short of
        // a known total is Failed.
        if (job.DownloadedSize >= job.TotalSize) {
            return DownloadStatus.Finished.ordinal();
        } else {
            return DownloadStatus.Failed.ordinal();
        }
    }

}
