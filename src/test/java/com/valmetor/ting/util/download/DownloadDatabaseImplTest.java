/*
 * Exercises the download database singleton through one book's first two chapters. It covers
 * adding, including a repeated add, marking a job finished, then reading completed and queued jobs
 * back before deleting.
 */
package com.valmetor.ting.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.api.impl.ChapterBuilder;
import com.valmetor.ting.api.impl.MoguTingGetApiImpl;

import org.junit.Test;

public class DownloadDatabaseImplTest extends AppTestBase {

	@Test
	public void recordsAreStoredUpdatedListedAndDeleted() throws Exception {
		Book book = new MoguTingGetApiImpl().getBooksByCategoryID("101")[1];
		DownloadJob[] jobs = new DownloadJob[2];
		for (int i = 0; i < jobs.length; i++) {
			PlaylistEntry entry = new PlaylistEntry();
			entry.Book = book;
			// i is 0-based, so the jobs hold chapters 1 and 2.
			entry.Chapter = ChapterBuilder.buildChapter(book, i);
			jobs[i] = new DownloadJob(entry, MoguConstant.DOWNLOAD_PATH);
		}
		DownloadDatabase db = DownloadDatabaseImpl.getInstance();
		// A new job gives false and the same job again gives true. The later delete leaving no
		// completed jobs shows the second call stored no duplicate.
		assertFalse(db.addToLibrary(jobs[0]));
		assertTrue(db.addToLibrary(jobs[0]));
		db.addToLibrary(new DownloadJob[] { jobs[1] });
		// A chapter only counts as available once its job is Finished.
		assertFalse(db.chapterAvailable(jobs[0].PlaylistEntry));

		jobs[0].Status = DownloadStatus.Finished;
		jobs[0].TotalSize = 40000;
		jobs[0].DownloadedSize = 40000;
		db.updateStatus(jobs[0]);
		assertTrue(db.chapterAvailable(jobs[0].PlaylistEntry));

		DownloadJob done = db.getCompletedDownloadJobs()[0];
		assertEquals(1002000, done.DownloadId);
		assertEquals(40000, done.TotalSize);
		assertEquals(DownloadStatus.Finished, done.Status);
		assertEquals("大漠孤烟", done.PlaylistEntry.Book.Name);
		assertEquals("周明远", done.PlaylistEntry.Book.Reader);
		assertEquals("大漠孤烟 - 1", done.PlaylistEntry.Chapter.Name);
		assertEquals(jobs[0].PlaylistEntry.Chapter.Stream, done.PlaylistEntry.Chapter.Stream);
		assertEquals(MoguConstant.DOWNLOAD_PATH, done.Destination);
		// Only chapter 2, still Waiting, stays queued.
		DownloadJob[] queued = db.getQueuedDownloadJobs();
		assertEquals(1, queued.length);
		assertEquals(2, queued[0].PlaylistEntry.Chapter.NumBook);
		assertEquals(DownloadStatus.Waiting, queued[0].Status);

		assertTrue(db.deleteDownloadJob(done));
		assertEquals(0, db.getCompletedDownloadJobs().length);
		// Deleting an already deleted job returns false.
		assertFalse(db.deleteDownloadJob(done));
	}
}
