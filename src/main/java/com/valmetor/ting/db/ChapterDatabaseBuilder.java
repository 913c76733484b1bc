package com.valmetor.ting.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.valmetor.ting.api.Chapter;

/**
 * Maps a Chapter to the chapter columns of the Download table and back.
 */
public class ChapterDatabaseBuilder {

	/**
	 * The cursor must hold every chapter column read here.
	 */
	public Chapter build(Cursor query) {
		Chapter chapter = new Chapter();
		chapter.ID = query.getInt(query.getColumnIndex("ChapterID"));
		// NumBook is not stored: it is always ID + 1, as ChapterBuilder makes it.
		chapter.NumBook = chapter.ID + 1;
		chapter.Name = query.getString(query.getColumnIndex("ChapterName"));
		chapter.Duration = query.getInt(query.getColumnIndex("ChapterDuration"));
		chapter.Url = query.getString(query.getColumnIndex("ChapterUrl"));
		chapter.Stream = query.getString(query.getColumnIndex("ChapterStream"));
		chapter.Rating = query.getDouble(query.getColumnIndex("ChapterRating"));
		return chapter;
	}

	/**
	 * NumBook is not written. build derives it from ID, so ID 4 comes back with NumBook 5.
	 */
	public ContentValues deconstruct(Chapter chapter) {
		ContentValues values = new ContentValues();
		values.put("ChapterID", chapter.ID);
		values.put("ChapterName", chapter.Name);
		values.put("ChapterDuration", chapter.Duration);
		values.put("ChapterUrl", chapter.Url);
		values.put("ChapterStream", chapter.Stream);
		values.put("ChapterRating", chapter.Rating);
		return values;
	}
}
