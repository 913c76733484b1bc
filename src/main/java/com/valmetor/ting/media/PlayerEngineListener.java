package com.valmetor.ting.media;

import com.valmetor.ting.api.PlaylistEntry;

/**
 * Told what the player engine does.
 */
public interface PlayerEngineListener {
	/**
	 * Asked before each chapter starts.
	 * 
	 * @return false refuses the start
	 */
	boolean onChapterStart();

	/**
	 * Called when a player is built for a new entry, not when a paused one resumes.
	 */
	void onChapterChanged(PlaylistEntry playlistEntry);

	/**
	 * @param milliSeconds the position in the chapter
	 */
	void onChapterProgress(int milliSeconds);

	/**
	 * @param percent how much of the stream is buffered
	 */
	void onChapterBuffering(int percent);

	void onChapterPause();

	void onChapterStop();

	void onChapterStreamError();
}
