/*
 * Turns playback broadcasts from the audio service into updates of the Radio5550 activity's title,
 * play/pause buttons, seek bar, elapsed time and list rows. The activity builds it with itself in
 * onStart, registers it for five actions and unregisters it in onStop. Each handler reads and
 * writes the activity's package-visible fields and methods directly. Nothing is updated while the
 * service is playing a playlist other than this activity's, so another screen's playback cannot
 * change this one.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts from the audio service.
 */
public class Radio5550$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose views, playlist and service reference are updated; fixed at construction.
	 */
	final Radio5550 radio;

	public Radio5550$AudioServiceReceiver(Radio5550 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{

		String action = intent.getAction();

		// Only react when the service is playing this activity's playlist.
		if (radio.isPlayingPlaylist()) {

			if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent
						.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no AudioService.PlaybackState.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
				// Preparing takes the title straight from the service rather than waiting for a
				// now-playing broadcast, shows the pause button, and resets progress to 0 and the
				// time to "0:00".
				case Preparing:
					if (radio.mAudioService != null) {								
						String streamTitle = radio.mAudioService.getNowPlayingText();
						radio.setTrackTitle(streamTitle);
					}

					radio.updatePlayPauseButtons(true);
					radio.stopTimeBlink();
					if (radio.mSeekBar != null) {
						radio.mSeekBar.setProgress(0);
					}
					radio.setCurrentTime("0:00");
					break;

				case Stopped:
					radio.resetProgress();

					radio.updatePlayPauseButtons(false);
					radio.stopTimeBlink();

					// The title is blanked only when it does not already show the "no track" text,
					// so that placeholder survives a stop.
					if (radio.mStatusText != null && !radio.mStatusText.equals(radio.getString(R.string.no_track))) {
						radio.setTrackTitle("");
					}
					break;

				case Playing:

					radio.updatePlaybackUi();
					radio.updatePlayPauseButtons(true);
					radio.stopTimeBlink();
					break;

				// Paused is the only state that starts the elapsed-time blink; Preparing, Stopped
				// and Playing all stop it, which also makes the time visible again.
				case Paused:

					radio.updatePlayPauseButtons(false);
					radio.startTimeBlink();
					break;

				default:
					break;
				}

				// After any state change the rows are redrawn so the list's marking of the current
				// track follows the new state.
				PlaylistAdapter adapter = (PlaylistAdapter) radio
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {

				// The seek bar and the time text get the same position value; if the seek bar has
				// not been looked up yet, only the time text changes.
				if (radio.mSeekBar != null) { 
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					radio.mSeekBar.setProgress(seekPosition);
					radio.setCurrentTime(TimeFormatter.format(seekPosition));
				} else { 
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					radio.setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the "no track" string. Otherwise, a stopped
				// service blanks the title unless the title already shows that placeholder, which
				// matches the Stopped case above.
				if (nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					nowPlayingText = radio.getString(R.string.no_track);
				} else if (radio.mAudioService != null
						&& radio.mAudioService.getState() == AudioService.PlaybackState.Stopped
						&& radio.mStatusText != null
						&& !radio.mStatusText.equals(radio.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				radio.setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes.
			} else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the current title as it is.
				if (error != null) {
					radio.setTrackTitle(error);
				}
			} 
		}
	}
}
