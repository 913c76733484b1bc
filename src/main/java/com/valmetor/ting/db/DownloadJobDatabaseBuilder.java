/*
 * Rebuilds a DownloadJob from the current row of a Download-table cursor and supplies the columns
 * that change as a job runs. The book and chapter builders read their own columns from the same
 * row. The status is kept as the enum's ordinal: getUpdatePairs writes it, and build turns it back
 * with DownloadStatus.valueOf.
 */
package com.valmetor.ting.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.util.download.DownloadJob;
import com.valmetor.ting.util.download.DownloadStatus;

/**
 * Reads a DownloadJob back from a row of the Download table.
 */
public class DownloadJobDatabaseBuilder {

	/**
	 * The cursor must already sit on a row whose projection holds the book and chapter columns as
	 * well as the job columns read below.
	 */
	public DownloadJob build(Cursor query) {
		PlaylistEntry entry = new PlaylistEntry();
		entry.Book = new BookDatabaseBuilder().build(query);
		entry.Chapter = new ChapterDatabaseBuilder().build(query);

		DownloadJob job = new DownloadJob();
		job.PlaylistEntry = entry;
		job.Status = DownloadStatus.valueOf(query.getInt(query.getColumnIndex("Downloaded")));
		job.TotalSize = query.getInt(query.getColumnIndex("TotalSize"));
		job.DownloadedSize = query.getInt(query.getColumnIndex("DownloadedSize"));
		job.Destination = query.getString(query.getColumnIndex("Destination"));
		job.DownloadId = query.getInt(query.getColumnIndex("DownloadID"));
		return job;
	}

	/**
	 * The columns that change while a job runs: its status and its sizes.
	 */
	public static ContentValues getUpdatePairs(DownloadJob job) {
		ContentValues values = new ContentValues();
		values.put("Downloaded", job.Status.ordinal());
		values.put("TotalSize", job.TotalSize);
		values.put("DownloadedSize", job.DownloadedSize);
		return values;
	}
}
