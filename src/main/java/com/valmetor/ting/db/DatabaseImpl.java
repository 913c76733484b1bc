/*
 * Stores favourite books and recently played books in two tables of one SQLite database. The
 * database is opened on first use and shared through a static field. Every method goes through
 * getDb, which opens the file at DOWNLOAD_DATAFILE_PATH and creates the tables when needed.
 * BookDatabaseBuilder writes and reads the book columns, and the Recent table adds the chapter,
 * progress and last-modify values that LocalBook carries.
 */
package com.valmetor.ting.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.LocalBook;

import java.io.File;
import java.util.ArrayList;

/**
 * Favourites and listening history, kept on the card in the same database file as the download
 * records.
 */
public class DatabaseImpl implements Database {
	private static final String TABLE_FAVORITES = "Favorites";
	private static final String TABLE_RECENT = "Recent";
	/**
	 * BookID is UNIQUE, which makes the CONFLICT_REPLACE inserts below replace a book's existing
	 * row instead of adding a second one.
	 */
	private static final String BOOK_COLUMNS = "BookID INTEGER UNIQUE, CharapterCount INTEGER, "
			+ "UpdateCount INTEGER, Rate REAL, DownloadCount INTEGER, Name VARCHAR, Reader VARCHAR, "
			+ "Author VARCHAR, URICode VARCHAR, Durations VARCHAR, Image VARCHAR, Summary VARCHAR";

	/**
	 * Static, so every DatabaseImpl instance shares one open connection.
	 */
	private static SQLiteDatabase mDatabase;

	public DatabaseImpl() {
		// Calling getDb in the constructor creates the file and the tables as soon as the object
		// is made.
		getDb();
	}

	/**
	 * Opens the database once and creates the tables when absent.
	 */
	private static synchronized SQLiteDatabase getDb() {
		if (mDatabase == null) {
			// The directory has to exist before openDatabase can create the file in it.
			new File(MoguConstant.DOWNLOAD_DATABASE_PATH).mkdirs();
			mDatabase = SQLiteDatabase.openDatabase(MoguConstant.DOWNLOAD_DATAFILE_PATH, null,
					SQLiteDatabase.CREATE_IF_NECESSARY);
			// IF NOT EXISTS lets these statements run on each first open without touching existing
			// rows.
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITES + " (" + BOOK_COLUMNS + ");");
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECENT + " (" + BOOK_COLUMNS
					+ ", CurrentChapter INTEGER, ChapterProgress INTEGER, LastModify INTEGER);");
		}
		return mDatabase;
	}

	@Override
	public void addToFavorites(Book book) {
		// Adding a favourite twice leaves one row, holding the newer values.
		getDb().insertWithOnConflict(TABLE_FAVORITES, null, new BookDatabaseBuilder().deconstruct(book),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public void removeFromFavorites(Book book) {
		// Deletes by BookID only; a book that is not in the table deletes nothing.
		getDb().delete(TABLE_FAVORITES, "BookID=?", new String[] { "" + book.ID });
	}

	@Override
	public ArrayList<Book> getFavorites() {
		ArrayList<Book> books = new ArrayList<Book>();
		BookDatabaseBuilder builder = new BookDatabaseBuilder();
		// No order is given, so rows come back in whatever order SQLite returns them.
		Cursor query = getDb().query(TABLE_FAVORITES, null, null, null, null, null, null);
		while (query.moveToNext()) {
			books.add(builder.build(query));
		}
		query.close();
		return books;
	}

	@Override
	public void addBookToRecent(LocalBook book) {
		ContentValues values = new BookDatabaseBuilder().deconstruct(book);
		values.put("CurrentChapter", book.CurrentChapter);
		values.put("ChapterProgress", book.ChapterProgress);
		values.put("LastModify", book.LastModify);
		// Replacing deletes the book's old row and inserts a new one, so the newest row id is the
		// book played last.
		getDb().insertWithOnConflict(TABLE_RECENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public void removeFromRecentListen(LocalBook book) {
		getDb().delete(TABLE_RECENT, "BookID=?", new String[] { "" + book.ID });
	}

	@Override
	public ArrayList<LocalBook> getRecentListen() {
		ArrayList<LocalBook> books = new ArrayList<LocalBook>();
		BookDatabaseBuilder builder = new BookDatabaseBuilder();
		// Sorts newest row first. For example, after playing books A, B and then A again, A's
		// replaced row has the highest rowid and comes before B.
		Cursor query = getDb().query(TABLE_RECENT, null, null, null, null, null, "rowid DESC");
		while (query.moveToNext()) {
			// fill reads the shared book columns into a LocalBook, and the three columns found
			// only in Recent are read after it.
			LocalBook book = builder.fill(new LocalBook(), query);
			book.CurrentChapter = query.getInt(query.getColumnIndex("CurrentChapter"));
			book.ChapterProgress = query.getInt(query.getColumnIndex("ChapterProgress"));
			book.LastModify = query.getLong(query.getColumnIndex("LastModify"));
			books.add(book);
		}
		query.close();
		return books;
	}
}
