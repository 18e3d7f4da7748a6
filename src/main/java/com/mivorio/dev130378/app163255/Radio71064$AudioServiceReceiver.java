/*
 * Turns AudioService broadcasts into screen updates on the Radio71064 activity it is built with.
 * The activity registers it in onStart for state, position, now-playing text, track and error
 * broadcasts, and unregisters it in onStop. Every broadcast is ignored unless the service is
 * playing this activity's own playlist, so another station's playback leaves this screen alone.
 * State changes switch the play/pause buttons, the paused blink and the title, then redraw the
 * list. Position and text broadcasts only touch the time and title views.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio71064$AudioServiceReceiver extends BroadcastReceiver {

	final Radio71064 radio;
    
	public Radio71064$AudioServiceReceiver(Radio71064 radio) {
		super();
		this.radio = radio;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist is also false while the service is unbound (audioService null), so
        // broadcasts that arrive before onServiceConnected are dropped.
        if (radio.isPlayingPlaylist()) {
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);

                // The state extra must hold an exact PlaybackState constant name. An unknown name
                // makes valueOf throw IllegalArgumentException, and a missing extra makes it throw
                // NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // A new track is starting: show the service's title, switch to the pause button,
                // end any paused blink, and zero the seek bar and time so the old track's position
                // does not linger.
                case Preparing:
                    if (radio.audioService != null) {
                        radio.setTrackTitle(radio.audioService.getNowPlayingText());
                    }
                    Radio71064.showPlayPauseButtons(radio, true);
                    Radio71064.stopBlinking(radio);
                    if (radio.seekBar != null)
                        radio.seekBar.setProgress(0);
                    Radio71064.showTimeText(radio, "0:00");
                    break;

                case Stopped:
                    Radio71064.resetProgress(radio);
                    Radio71064.showPlayPauseButtons(radio, false);
                    Radio71064.stopBlinking(radio);
                    // Clears the title after a stop, but keeps the no_track message when that is
                    // what is shown.
                    if (radio.statusText != null
                    		&& !radio.statusText.equals(radio.getString(R.string.no_track)))
                        radio.setTrackTitle("");
                    break;

                case Playing: {
                    Radio71064.showsSeekBar();
                    Radio71064.showsElapsedTime();
                	// updateNowPlaying refreshes the time and buttons and, while playing, queues
                	// PositionUpdater so the elapsed time keeps ticking every second.
                	radio.updateNowPlaying();
                    Radio71064.showPlayPauseButtons(radio, true);
                    Radio71064.stopBlinking(radio);
                    break;
                }

                case Paused:
                    Radio71064.showPlayPauseButtons(radio, false);
                    // While paused the elapsed time blinks through the BlinkTimer until a Playing,
                    // Preparing or Stopped state stops it.
                    Radio71064.startBlinking(radio);
                    break;

                default:
                    break;
                }
                // Rows depend on the playback state, so the adapter is told to redraw after every
                // state change.
                PlaylistAdapter ba = (PlaylistAdapter) radio.getListAdapter();
                if (ba != null)
                    ba.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
            	// With a seek bar, both the progress and the time follow the position; without
            	// one, only the time text does.
            	if (radio.seekBar != null) {
            		int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
            		radio.seekBar.setProgress(position);
                    Radio71064.showTimeText(radio, Radio71064.formatTime(position));
            	} else {
                    Radio71064.showsElapsedTime();
            		int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                    Radio71064.showTimeText(radio, Radio71064.formatTime(position));
            	}
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio71064.showsNowPlayingText();
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track message.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Keep the title area cleared while playback is stopped
                    if (radio.audioService != null
                            && radio.audioService.getState() == AudioService.PlaybackState.Stopped
                            && radio.statusText != null
                            && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = radio.getString(R.string.no_track);
                }
                radio.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches none of the branches, so only ERROR reaches here; a
                // missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                if (message != null)
                    radio.setTrackTitle(message);
            }
        }
    }
}
