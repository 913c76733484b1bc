package com.valmetor.ting.media;

import com.valmetor.ting.api.Playlist;

/**
 * Plays the selected chapter of a playlist.
 */
public interface PlayerEngine {
	void openPlaylist(Playlist playlist);

	Playlist getPlaylist();

	/**
	 * Starts the playlist's selected chapter, or resumes it when it is the one paused.
	 */
	void play();

	/**
	 * True from play() until pause or stop, including while the chapter is still preparing.
	 */
	boolean isPlaying();

	void stop();

	void pause();

	void next();

	void prev();

	void skipTo(int index);

	void setListener(PlayerEngineListener playerEngineListener);

	void exitPlayer();

	/**
	 * Milliseconds into the chapter; before it is prepared, the position is kept until it is.
	 */
	void seekTo(int pos);

	/**
	 * @return the chapter's length in milliseconds, 0 while it is not prepared
	 */
	int getDuration();

	/**
	 * A position in milliseconds to seek to once the chapter is prepared; 0 means none.
	 */
	int getSeekPosition();

	void setSeekPosition(int pos);
}
