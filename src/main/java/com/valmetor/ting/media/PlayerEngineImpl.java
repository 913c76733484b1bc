/*
 * Drives one MediaPlayer at a time for the playlist's selected chapter. It builds a new player
 * whenever the selection differs from mPlayerEntry, and resumes the existing one otherwise.
 * Preparation is asynchronous, so mPrepared, mPaused and mSeekPosition hold what pause, seekTo and
 * play asked for until onPrepared applies them. While playing, a Handler-posted runnable reports
 * the position to the listener each second, and release cancels it. When a chapter completes, the
 * engine selects and plays the next one, or stops at the playlist's end; any player error goes
 * through streamError to the listener and then to stop.
 */
package com.valmetor.ting.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.api.Playlist;
import com.valmetor.ting.api.PlaylistEntry;

/**
 * Plays the playlist's selected chapter with MediaPlayer: from its file when the chapter is
 * downloaded, else from its stream URL. At a chapter's end it goes on to the next one.
 */
public class PlayerEngineImpl implements PlayerEngine {
	private static final int PROGRESS_UPDATE_INTERVAL = 1000;

	private Playlist mPlaylist;
	private PlayerEngineListener mListener;
	private MediaPlayer mPlayer;
	/**
	 * The entry mPlayer was built for; play() resumes it while it is still the selected one.
	 */
	private PlaylistEntry mPlayerEntry;
	private boolean mPrepared = false;
	private boolean mPaused = false;
	private int mSeekPosition = 0;

	private Handler mHandler = new Handler();
	/**
	 * Reposts itself every PROGRESS_UPDATE_INTERVAL ms until pause or release removes it from the
	 * Handler.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mListener != null) {
				mListener.onChapterProgress(mPlayer.getCurrentPosition());
			}
			mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
		}
	};

	@Override
	public void openPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	@Override
	public Playlist getPlaylist() {
		return mPlaylist;
	}

	@Override
	public void play() {
		PlaylistEntry entry = (mPlaylist == null) ? null : mPlaylist.getSelectedChapter();
		// The listener can veto a start; when it returns false, the current player and its state
		// are left as they were.
		if (entry == null || (mListener != null && !mListener.onChapterStart())) {
			return;
		}

		// With the same entry and a live player, only a pending pause is undone; if the player is
		// still preparing, clearing mPaused lets onPrepared start it.
		if (mPlayer != null && mPlayerEntry == entry) {
			if (mPaused) {
				mPaused = false;
				if (mPrepared) {
					startPlayer();
				}
			}
			return;
		}

		// The old player and its progress updates are dropped before onChapterChanged reports the
		// new entry, so progress from the old chapter cannot reach the listener afterwards.
		release();
		mPlayerEntry = entry;
		mPaused = false;
		if (mListener != null) {
			mListener.onChapterChanged(entry);
		}

		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				// A seek asked for before preparation is applied once here and then cleared, so
				// the next chapter does not inherit it.
				if (mSeekPosition != 0) {
					mp.seekTo(mSeekPosition);
					mSeekPosition = 0;
				}
				if (!mPaused) {
					startPlayer();
				}
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mPlaylist.selectNext()) {
					play();
				} else {
					stop();
				}
			}
		});
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (mListener != null) {
					mListener.onChapterBuffering(percent);
				}
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				streamError();
				return true;
			}
		});

		try {
			String path = MoguApplication.getInstance().getDownloadInterface().getChapterPath(entry);
			// A non-null path from the download interface means the chapter is on disk and plays
			// from its file; otherwise the chapter's stream URL is used.
			mPlayer.setDataSource((path != null) ? path : entry.Chapter.Stream);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(MoguApplication.TAG, "Couldn't play " + entry.Chapter.Stream, e);
			streamError();
		}
	}

	private void startPlayer() {
		mPlayer.start();
		// Removing any pending updater first keeps a single update chain when playback resumes
		// after a pause.
		mHandler.removeCallbacks(mProgressUpdater);
		mHandler.post(mProgressUpdater);
	}

	private void streamError() {
		if (mListener != null) {
			mListener.onChapterStreamError();
		}
		stop();
	}

	private void release() {
		mHandler.removeCallbacks(mProgressUpdater);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPlayerEntry = null;
		mPrepared = false;
	}

	@Override
	public boolean isPlaying() {
		return mPlayer != null && !mPaused;
	}

	@Override
	public void stop() {
		release();
		if (mListener != null) {
			mListener.onChapterStop();
		}
	}

	@Override
	public void pause() {
		if (mPlayer != null && !mPaused) {
			mPaused = true;
			mHandler.removeCallbacks(mProgressUpdater);
			if (mPrepared) {
				mPlayer.pause();
			}
			if (mListener != null) {
				mListener.onChapterPause();
			}
		}
	}

	@Override
	public void next() {
		if (mPlaylist != null && mPlaylist.selectNext()) {
			play();
		}
	}

	@Override
	public void prev() {
		if (mPlaylist != null && mPlaylist.selectPrev()) {
			play();
		}
	}

	@Override
	public void skipTo(int index) {
		if (mPlaylist != null) {
			mPlaylist.select(index);
			play();
		}
	}

	@Override
	public void setListener(PlayerEngineListener playerEngineListener) {
		mListener = playerEngineListener;
	}

	@Override
	public void exitPlayer() {
		stop();
	}

	@Override
	public void seekTo(int pos) {
		// Before preparation, the position is only stored, and onPrepared seeks to it.
		if (mPlayer != null && mPrepared) {
			mPlayer.seekTo(pos);
		} else {
			mSeekPosition = pos;
		}
	}

	@Override
	public int getDuration() {
		return (mPlayer != null && mPrepared) ? mPlayer.getDuration() : 0;
	}

	@Override
	public int getSeekPosition() {
		return mSeekPosition;
	}

	@Override
	public void setSeekPosition(int pos) {
		mSeekPosition = pos;
	}
}
