/*
 * Converts in both directions between Book objects and rows with the twelve book columns. fill and
 * deconstruct use the same column names, so a Book written by one reads back through the other.
 */
package com.valmetor.ting.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.valmetor.ting.api.Book;

/**
 * Maps a Book to the book columns of the Download, Favorites and Recent tables and back.
 */
public class BookDatabaseBuilder {

	/**
	 * Reads the cursor's current row; the caller moves and closes the cursor.
	 */
	public Book build(Cursor query) {
		return fill(new Book(), query);
	}

	<T extends Book> T fill(T book, Cursor query) {
		// fill is generic so that a subclass such as LocalBook gets the shared columns here and
		// then has its own columns read by the caller, as getRecentListen does.
		book.ID = query.getInt(query.getColumnIndex("BookID"));
		// The column is spelled CharapterCount here, in deconstruct and in DatabaseImpl's table
		// definition, and all three must stay the same.
		book.ChapterCount = query.getInt(query.getColumnIndex("CharapterCount"));
		book.UpdateCount = query.getInt(query.getColumnIndex("UpdateCount"));
		book.Rate = query.getDouble(query.getColumnIndex("Rate"));
		book.DownloadCount = query.getInt(query.getColumnIndex("DownloadCount"));
		book.Name = query.getString(query.getColumnIndex("Name"));
		book.Reader = query.getString(query.getColumnIndex("Reader"));
		book.Author = query.getString(query.getColumnIndex("Author"));
		book.URICode = query.getString(query.getColumnIndex("URICode"));
		book.Durations = query.getString(query.getColumnIndex("Durations"));
		book.Image = query.getString(query.getColumnIndex("Image"));
		book.Summary = query.getString(query.getColumnIndex("Summary"));
		return book;
	}

	public ContentValues deconstruct(Book book) {
		ContentValues values = new ContentValues();
		// Each key matches a name read in fill and a column in the table definitions.
		values.put("BookID", book.ID);
		values.put("CharapterCount", book.ChapterCount);
		values.put("UpdateCount", book.UpdateCount);
		values.put("Rate", book.Rate);
		values.put("DownloadCount", book.DownloadCount);
		values.put("Name", book.Name);
		values.put("Reader", book.Reader);
		values.put("Author", book.Author);
		values.put("URICode", book.URICode);
		values.put("Durations", book.Durations);
		values.put("Image", book.Image);
		values.put("Summary", book.Summary);
		return values;
	}
}
