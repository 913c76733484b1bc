/*
 * A Book plus playback state: last change time, current chapter and progress within that chapter.
 * copyFrom copies every Book field except CategoryID, which stays 0, and leaves the three extra
 * fields at 0.
 */
package com.valmetor.ting.api;

import java.io.Serializable;

public class LocalBook extends Book implements Serializable {
	public static LocalBook copyFrom(Book b) {
		LocalBook book = new LocalBook();
		
		book.Author = b.Author;
		book.ChapterCount = b.ChapterCount;
		book.DownloadCount = b.DownloadCount;
		book.Durations = b.Durations;
		book.ID = b.ID;
		book.Image = b.Image;
		book.Name = b.Name;
		book.Rate = b.Rate;
		book.Reader = b.Reader;
		book.Summary = b.Summary;
		book.UpdateCount = b.UpdateCount;
		book.URICode = b.URICode;
		
		return book;
	}
	
	public long LastModify;
	public int CurrentChapter;
    public int ChapterProgress;
}
