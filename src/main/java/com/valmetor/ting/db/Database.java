package com.valmetor.ting.db;

import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.LocalBook;

import java.util.ArrayList;

/**
 * The user's library: favourite books and the listening history.
 */
public interface Database {
	/**
	 * Favourites keep one row per book ID; adding a book that is already there replaces its row.
	 */
	void addToFavorites(Book book);

	/**
	 * Removes by book ID.
	 */
	void removeFromFavorites(Book book);

	ArrayList<Book> getFavorites();

	/**
	 * Keeps one row per book: a book played again replaces its row.
	 */
	void addBookToRecent(LocalBook book);

	void removeFromRecentListen(LocalBook book);

	/**
	 * @return the books played, most recently played first
	 */
	ArrayList<LocalBook> getRecentListen();
}
