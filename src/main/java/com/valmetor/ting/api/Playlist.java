package com.valmetor.ting.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The chapters to play, in order, with one of them selected. Adding to an empty playlist selects
 * its first entry.
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<PlaylistEntry> mEntries = new ArrayList<PlaylistEntry>();
	/**
	 * -1 only while empty. Nothing here removes entries, so once one is added the selection never
	 * drops below 0.
	 */
	private int mSelected = -1;

	public void addChapters(Chapter[] chapters, Book book) {
		// A null array throws; an empty array changes nothing.
		for (Chapter chapter : chapters) {
			add(chapter, book);
		}
	}

	private void add(Chapter chapter, Book book) {
		PlaylistEntry entry = new PlaylistEntry();
		entry.Book = book;
		entry.Chapter = chapter;
		mEntries.add(entry);
		if (mSelected < 0) {
			mSelected = 0;
		}
	}

	/**
	 * An index outside the playlist leaves the selection as it is.
	 */
	public void select(int index) {
		if (index >= 0 && index < mEntries.size()) {
			mSelected = index;
		}
	}

	/**
	 * Selects the entry of this book's chapter, adding it at the end when it is not listed yet.
	 */
	public void selectOrAdd(Chapter chapter, Book book) {
		for (int i = 0; i < mEntries.size(); i++) {
			PlaylistEntry entry = mEntries.get(i);
			// Entries match by book ID and chapter ID, not by object. The first match wins.
			if (entry.Book.ID == book.ID && entry.Chapter.ID == chapter.ID) {
				mSelected = i;
				return;
			}
		}
		add(chapter, book);
		mSelected = mEntries.size() - 1;
	}

	/**
	 * @return the selected entry, or null while the playlist is empty
	 */
	public PlaylistEntry getSelectedChapter() {
		return (mSelected < 0) ? null : mEntries.get(mSelected);
	}

	/**
	 * @return false, with the selection unchanged, when the last entry is selected
	 */
	public boolean selectNext() {
		// On an empty playlist, -1 + 1 = 0 >= 0, so the result is false.
		if (mSelected + 1 >= mEntries.size()) {
			return false;
		}
		mSelected++;
		return true;
	}

	/**
	 * @return false, with the selection unchanged, when the first entry is selected
	 */
	public boolean selectPrev() {
		// Also false on an empty playlist, where mSelected is -1.
		if (mSelected <= 0) {
			return false;
		}
		mSelected--;
		return true;
	}
}
