/*
 * Persists download jobs in one SQLite table, one row per chapter keyed by the ID
 * DownloadJob.createDownloadID derives, with the job's progress fields stored alongside the
 * chapter and book columns produced by their database builders. A single process-wide instance
 * opens the database file and creates the table when the class loads. Every method then goes
 * through getDbInstance, which tries the open again if the first attempt failed. Writes are
 * update-then-insert upserts keyed on DownloadID, status is stored as the DownloadStatus ordinal
 * in the Downloaded column, and reads rebuild DownloadJob objects through
 * DownloadJobDatabaseBuilder.
 */
package com.valmetor.ting.util.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.db.BookDatabaseBuilder;
import com.valmetor.ting.db.ChapterDatabaseBuilder;
import com.valmetor.ting.db.DownloadJobDatabaseBuilder;

import java.io.File;

/**
 * 
 * 实现了DownloadDatabase接口，主要用于管理Download数据表
 */
public class DownloadDatabaseImpl implements DownloadDatabase
{
	private static final String TABLE_DOWNLOAD = "Download";
	private static final String mPath = MoguConstant.DOWNLOAD_DATAFILE_PATH;

	/**
	 * Declared before mInstance so the database is already open when the constructor runs, since
	 * static initializers run in textual order. Stays null if the open failed.
	 */
	private static SQLiteDatabase mDatabase = getDbInstance();
	private static DownloadDatabaseImpl mInstance = new DownloadDatabaseImpl();

	public static DownloadDatabaseImpl getInstance()
	{
		return mInstance;
	}

	private DownloadDatabaseImpl()
	{
		if (mDatabase != null)
		{
			// IF NOT EXISTS makes this a no-op on later launches. The keys the builders put into
			// ContentValues must match these column names, because update and insert use those
			// keys as columns directly.
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD + " (DownloadID INTEGER UNIQUE, "
					+ "Downloaded INTEGER, " + "TotalSize INTEGER, " + "DownloadedSize INTEGER, "
					+ "Destination VARCHAR, " + "ChapterID INTEGER, " + "ChapterName VARCHAR, "
					+ "ChapterDuration INTEGER, " + "ChapterUrl VARCHAR, " + "ChapterStream VARCHAR, "
					+ "ChapterRating REAL, " + "BookID INTEGER, " + "CharapterCount INTEGER, "
					+ "UpdateCount INTEGER, " + "Rate REAL, " + "DownloadCount INTEGER, " + "Name VARCHAR, "
					+ "Reader VARCHAR, " + "Author VARCHAR, " + "URICode VARCHAR, " + "Durations VARCHAR, "
					+ "Image VARCHAR, " + "Summary VARCHAR);");
		}
	}

	/**
	 * Opens the database on first use and caches it in mDatabase. It is synchronized so that
	 * concurrent first callers open the file only once. Returns null when the open throws
	 * SQLException, and a later call tries again.
	 */
	private static synchronized SQLiteDatabase getDbInstance()
	{
		if (mDatabase == null)
		{
			// mkdirs returns false when the folder already exists, so only an actual creation is
			// logged.
			boolean success = (new File(MoguConstant.DOWNLOAD_DATABASE_PATH)).mkdirs();
			if (success)
				Log.i(MoguApplication.TAG, "Directory: " + MoguConstant.DOWNLOAD_DATABASE_PATH + " created");
			try
			{
				mDatabase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			}
			catch (SQLException ex)
			{
				Log.e(MoguApplication.TAG, "Failed creating database");
				return null;
			}
		}
		return mDatabase;
	}

	/**
	 * Upserts one job: it updates the row with this DownloadID and inserts only when no row
	 * matched. Returns true when an existing row was updated and false after an insert, whatever
	 * the insert returned.
	 */
	public boolean addToLibrary(DownloadJob job)
	{
		ContentValues pairs = new ContentValues();
		// For Book.ID 12 and Chapter.ID 5 this gives 12 * 1000 + 5 = 12005.
		int downloadID = DownloadJob.createDownloadID(job.PlaylistEntry);
		pairs.put("DownloadID", downloadID);
		pairs.put("Downloaded", job.Status.ordinal());
		pairs.put("TotalSize", job.TotalSize);
		pairs.put("DownloadedSize", job.DownloadedSize);
		pairs.put("Destination", job.Destination);

		// Chapter columns, then book columns, are merged into the same row. A later put with an
		// existing key overwrites the earlier value.
		pairs.putAll((new ChapterDatabaseBuilder()).deconstruct(job.PlaylistEntry.Chapter));

		pairs.putAll((new BookDatabaseBuilder()).deconstruct(job.PlaylistEntry.Book));
		String argRowId[] =
		{ ("" + downloadID) };

		int row_count = getDbInstance().update(TABLE_DOWNLOAD, pairs, "DownloadID=?", argRowId);
		if (row_count == 0)
		{
			long info = getDbInstance().insert(TABLE_DOWNLOAD, null, pairs);
			Log.e(MoguApplication.TAG, "Insert for Download, return code=" + info + ", downloadID=" + downloadID);
		}
		return row_count != 0;
	}

	/**
	 * Runs the same upsert as the single-job method for each element, inside one transaction so
	 * the batch is committed together.
	 */
	public void addToLibrary(DownloadJob jobs[])
	{
		SQLiteDatabase db = getDbInstance();
		db.beginTransaction();

		for (DownloadJob job : jobs)
		{
			ContentValues pairs = new ContentValues();
			int downloadID = DownloadJob.createDownloadID(job.PlaylistEntry);

			pairs.put("DownloadID", downloadID);
			pairs.put("Downloaded", job.Status.ordinal());
			pairs.put("TotalSize", job.TotalSize);
			pairs.put("DownloadedSize", job.DownloadedSize);
			pairs.put("Destination", job.Destination);
			pairs.putAll((new ChapterDatabaseBuilder()).deconstruct(job.PlaylistEntry.Chapter));
			pairs.putAll((new BookDatabaseBuilder()).deconstruct(job.PlaylistEntry.Book));

			String argRowId[] =
			{ ("" + downloadID) };

			int row_count = getDbInstance().update(TABLE_DOWNLOAD, pairs, "DownloadID=?", argRowId);
			if (row_count == 0)
			{
				long info = getDbInstance().insert(TABLE_DOWNLOAD, null, pairs);
				Log.e(MoguApplication.TAG, "Insert for Download, return code=" + info + ", downloadID=" + downloadID);
			}
		}

		// Marking the transaction successful before endTransaction is what commits the batch.
		// Without it, endTransaction rolls every write back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Deletes by the job's stored DownloadId field instead of recomputing it from the playlist
	 * entry. Returns true only when exactly one row was removed.
	 */
	public boolean deleteDownloadJob(DownloadJob job)
	{
		int downloadID = job.DownloadId;
		String argRowId[] =
		{ ("" + downloadID) };

		int rtn = getDbInstance().delete(TABLE_DOWNLOAD, "DownloadID=?", argRowId);
		return rtn == 1;
	}

	/**
	 * Writes only the columns DownloadJobDatabaseBuilder.getUpdatePairs supplies and never
	 * inserts, so the job must have been added first. A missing row or a database error is only
	 * logged.
	 */
	public void updateStatus(DownloadJob job)
	{
		ContentValues pairs = DownloadJobDatabaseBuilder.getUpdatePairs(job);
		int downloadID = DownloadJob.createDownloadID(job.PlaylistEntry);
		String argRowId[] =
		{ ("" + downloadID) };
		try
		{
			int row_count = getDbInstance().update(TABLE_DOWNLOAD, pairs, "DownloadID=?", argRowId);
			if (row_count == 0)
				Log.e(MoguApplication.TAG, "1Failed to update Download, ID=" + downloadID);
		}
		catch (Exception ex)
		{
			Log.e(MoguApplication.TAG, "2Failed to update Download, ID=" + downloadID);
		}
	}

	/**
	 * Moves every row whose status is Downloading back to 0, the Waiting ordinal, so such jobs are
	 * listed as queued instead of running.
	 */
	public void setDownloadingJobsStatus()
	{
		ContentValues pairs = new ContentValues();
		pairs.put("Downloaded", 0);
		int downloadStatus = DownloadStatus.Downloading.ordinal();
		String args[] =
		{ ("" + downloadStatus) };
		try
		{
			getDbInstance().update(TABLE_DOWNLOAD, pairs, "Downloaded=?", args);
		}
		catch (Exception ex)
		{
			Log.e(MoguApplication.TAG, "Failed to update downloaded status Download");
		}
	}

	public boolean chapterAvailable(PlaylistEntry item)
	{
		boolean ret = true;
		if (getDbInstance() == null)
		{
			ret = false;
		}
		else
		{
			// 1 is the Finished ordinal, so only completed chapters count. A missing database
			// reports false.
			String queryString = "DownloadID=? and Downloaded == 1";
			String argThis[] =
			{ "" + DownloadJob.createDownloadID(item) };
			Cursor cursor = getDbInstance().query(TABLE_DOWNLOAD, null, queryString, argThis, null, null, null);
			ret = cursor.getCount() > 0;
			cursor.close();
		}
		return ret;
	}

	public DownloadJob[] getCompletedDownloadJobs()
	{
		return queryDownload("Downloaded=1");
	}

	public DownloadJob[] getQueuedDownloadJobs()
	{
		return queryDownload("Downloaded!=1");
	}

	/**
	 * Rows come back ordered by DownloadID. An empty result gives an empty array, and a missing
	 * database gives null.
	 */
	private DownloadJob[] queryDownload(String queryString)
	{
		if (getDbInstance() != null)
		{
			String strOrder = "DownloadID";
			Cursor crsOrge = getDbInstance().query(TABLE_DOWNLOAD, null, queryString, null, null, null, strOrder);
			// The builder is handed the cursor positioned on each row in turn. On an empty result
			// the loop never runs.
			crsOrge.moveToFirst();
			DownloadJob items[] = new DownloadJob[crsOrge.getCount()];
			for (int i = 0; i < items.length; i++)
			{
				items[i] = (new DownloadJobDatabaseBuilder()).build(crsOrge);
				crsOrge.moveToNext();
			}
			crsOrge.close();
			return items;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Counts matching rows by fetching them and reading the cursor size. Returns 0 when the
	 * database is unavailable.
	 */
	private int queryDownloadCount(String queryString)
	{
		int ret = 0;
		if (getDbInstance() == null)
		{
			ret = 0;
		}
		else
		{
			Cursor cursor = getDbInstance().query(TABLE_DOWNLOAD, null, queryString, null, null, null, null);
			ret = cursor.getCount();
			cursor.close();
		}
		return ret;
	}

	public int getCompletedJobsCount()
	{
		// Finished has ordinal 1, the same value chapterAvailable and getCompletedDownloadJobs
		// write as a literal.
		String where = "Downloaded=" + DownloadStatus.Finished.ordinal();
		return queryDownloadCount(where);
	}

	public int getDownloadingJobsCount()
	{
		String where = "Downloaded=" + DownloadStatus.Downloading.ordinal();
		return queryDownloadCount(where);
	}
}
