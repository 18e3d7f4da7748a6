/*
 * Mirrors AudioService broadcasts onto the Radio5561 screen. State changes update the title, the
 * play and pause buttons, the seek bar, the elapsed time and the paused blink. Position ticks
 * update the time, text changes update the title, and errors replace it. Every action is ignored
 * unless the activity's playlist is the one the bound service plays.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

public class Radio5561$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once by the constructor; the receiver reads and writes the activity's package-visible
	 * fields directly.
	 */
	final Radio5561 activity;
	
	public Radio5561$AudioServiceReceiver(Radio5561 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingPlaylist needs a bound service and the same playlist, so all broadcasts are
		// dropped until the service connects.
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown STATE extra; the name must match a
				// AudioService.PlaybackState constant exactly.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing:
						// Preparing resets the display for a new track: the title comes from the
						// service, the pause button shows, the blink stops with the time left
						// visible, and the position goes back to 0:00.
						if (activity.audioService != null) activity.setTrackTitle(activity.audioService.getNowPlayingText());
						activity.updatePlayPauseButtons(true);
						// Stopping the blink alone could leave the time hidden mid-blink, so
						// visibility is forced back on.
						if ((activity.progressController != null) && (activity.timeCurrentView != null)) {
							activity.progressController.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) activity.seekBar.setProgress(0);
						activity.setTimeText("0:00");
						break;
					case Playing:
						// refreshNowPlaying sets the time from the service position and schedules
						// the once-per-second position update.
						activity.refreshNowPlaying();
						activity.updatePlayPauseButtons(true);
						if ((activity.progressController != null) && (activity.timeCurrentView != null)) {
							activity.progressController.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						if ((activity.progressController != null)) {
							// While paused, the blink timer toggles the time view on each tick
							// through ProgressListener.
							activity.progressController.start();
						}
						break;
					case Stopped:
						// onStop clears the cached seek bar, so it is looked up again here.
						if ((activity.seekBar == null)) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) activity.seekBar.setProgress(0);
						activity.setTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if ((activity.progressController != null) && (activity.timeCurrentView != null)) {
							activity.progressController.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no-track text.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn so the list reflects the new state.
				PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as 0; without a seek bar only the time text
				// changes.
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string. With the service stopped,
				// any other text blanks a title that is not already the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = activity.getString(R.string.no_track);
				else if (activity.audioService != null && activity.audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (!(activity.statusText == null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
				// A broadcast without an error message leaves the current title.
				if (errorText != null) {
					activity.setTrackTitle(errorText);
				}
			}
		}
	}
}
