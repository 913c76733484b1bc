/*
 * Shows the player engine's selected chapter and playback state, and forwards button presses and
 * seek-bar drags to the engine held by MoguApplication. The screen registers its
 * PlayerEngineListener in onResume and clears it in onPause, so engine callbacks update the views
 * only while the screen is in front. onResume also redraws the chapter and the play state from the
 * engine's current state. The seek bar works in milliseconds: its max is set to the chapter
 * duration on each progress callback.
 */
package com.valmetor.ting.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.ting.MoguApplication;
import com.valmetor.ting.R;
import com.valmetor.ting.api.Playlist;
import com.valmetor.ting.api.PlaylistEntry;
import com.valmetor.ting.media.PlayerEngine;
import com.valmetor.ting.media.PlayerEngineListener;
import com.valmetor.ting.util.Helper;

/**
 * The player screen: the chapter playing, its time, and play or pause, previous, next and seek.
 */
public class PlayerActivity extends BaseActivity implements View.OnClickListener {
	private TextView mSongTextView;
	private TextView mChapterTextView;
	private TextView mArtistTextView;
	private TextView mCurrentTimeTextView;
	private TextView mTotalTimeTextView;
	private Button mPlayButton;
	private SeekBar mSeekBar;

	/**
	 * Opens the player screen, first opening playlist in the player when one is given.
	 */
	public static void launch(Activity activity, Playlist playlist) {
		// With a null playlist the screen just shows whatever the engine already holds.
		if (playlist != null) {
			MoguApplication.getInstance().getPlayerEngineInterface().openPlaylist(playlist);
		}
		activity.startActivity(new Intent(activity, PlayerActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		mSongTextView = (TextView) findViewById(R.id.SongTextView);
		mChapterTextView = (TextView) findViewById(R.id.ChapterTextView);
		mArtistTextView = (TextView) findViewById(R.id.ArtistTextView);
		mCurrentTimeTextView = (TextView) findViewById(R.id.CurrentTimeTextView);
		mTotalTimeTextView = (TextView) findViewById(R.id.TotalTimeTextView);
		mPlayButton = (Button) findViewById(R.id.PlayImageButton);
		mSeekBar = (SeekBar) findViewById(R.id.ProgressBar);

		// All four buttons share onClick, which switches on the view id.
		int[] buttons = { R.id.btnReturn, R.id.PrevImageButton, R.id.PlayImageButton, R.id.NextImageButton };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. The setProgress calls in the listener below also fire this
				// method, but with fromUser false, so they are ignored.
				if (fromUser) {
					// progress is in milliseconds, because the bar's max is the duration in
					// milliseconds set in onChapterProgress.
					getPlayerEngine().seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen's listener with the application so that engine events reach it
		// while it is shown.
		MoguApplication.getInstance().setPlayerEngineListener(mPlayerEngineListener);

		Playlist playlist = getPlayerEngine().getPlaylist();
		// Nothing is drawn when there is no playlist or it is empty; Playlist.getSelectedChapter
		// returns null while the playlist has no entries.
		if (playlist != null && playlist.getSelectedChapter() != null) {
			showChapter(playlist.getSelectedChapter());
		}
		showPlaying(getPlayerEngine().isPlaying());
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so callbacks stop reaching the views of a screen that has
		// left the front.
		MoguApplication.getInstance().setPlayerEngineListener(null);
		super.onPause();
	}

	private PlayerEngine getPlayerEngine() {
		// Looked up from the application on each call instead of being kept in a field.
		return MoguApplication.getInstance().getPlayerEngineInterface();
	}

	private void showChapter(PlaylistEntry entry) {
		mSongTextView.setText(entry.Book.Name);
		mChapterTextView.setText(entry.Chapter.Name);
		mArtistTextView.setText(entry.Book.Reader);
	}

	private void showPlaying(boolean playing) {
		// The label and the background both follow the flag: the pause label and pause drawable
		// while playing, the play ones otherwise.
		mPlayButton.setText(playing ? "暂停" : "播放");
		mPlayButton.setBackgroundResource(playing ? R.drawable.player_btn_pause : R.drawable.player_btn_play);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnReturn:
			finish();
			break;
		case R.id.PrevImageButton:
			getPlayerEngine().prev();
			break;
		case R.id.NextImageButton:
			getPlayerEngine().next();
			break;
		case R.id.PlayImageButton:
			// Toggles on the engine's actual state, not on the button's label.
			if (getPlayerEngine().isPlaying()) {
				getPlayerEngine().pause();
			} else {
				getPlayerEngine().play();
			}
			break;
		}
	}

	/**
	 * Engine callbacks that redraw this screen; set on the application in onResume and removed in
	 * onPause.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
		@Override
		public boolean onChapterStart() {
			return true;
		}

		@Override
		public void onChapterChanged(PlaylistEntry playlistEntry) {
			showChapter(playlistEntry);
			showPlaying(true);
			// A new chapter resets the bar and the elapsed time to zero until the first progress
			// callback arrives.
			mSeekBar.setProgress(0);
			mCurrentTimeTextView.setText(Helper.milliSecondsToString(0));
		}

		@Override
		public void onChapterProgress(int milliSeconds) {
			// The max is reset on every tick, so the bar follows the duration once the engine
			// reports it. For example, at 90,000 ms of a 300,000 ms chapter the thumb sits at 30%
			// and both times are shown formatted.
			int duration = getPlayerEngine().getDuration();
			mSeekBar.setMax(duration);
			mSeekBar.setProgress(milliSeconds);
			mCurrentTimeTextView.setText(Helper.milliSecondsToString(milliSeconds));
			mTotalTimeTextView.setText(Helper.milliSecondsToString(duration));
			showPlaying(true);
		}

		@Override
		public void onChapterBuffering(int percent) {
			// Scales the percent to the current max: a max of 300,000 and 40 percent gives
			// 120,000. The multiply comes before the divide so that integer division does not
			// truncate small percents to 0.
			mSeekBar.setSecondaryProgress(mSeekBar.getMax() * percent / 100);
		}

		@Override
		public void onChapterPause() {
			showPlaying(false);
		}

		@Override
		public void onChapterStop() {
			showPlaying(false);
		}

		@Override
		public void onChapterStreamError() {
			// A stream error only shows a toast; the play button is left as it was.
			Toast.makeText(PlayerActivity.this, R.string.stream_error, Toast.LENGTH_SHORT).show();
		}
	};
}
