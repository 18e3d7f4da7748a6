/*
 * Mirrors the audio service's playback broadcasts onto the Radio47163 screen. It updates the track
 * title, elapsed time, seek bar, play/pause buttons and the blinking time display. Every broadcast
 * is dropped unless the service's playlist is the one this screen shows. The receiver writes
 * straight into the activity's package-private fields (seekBar, timeText, frostingHelper,
 * statusText, audioService). The activity registers it in onStart and unregisters it in onStop, so
 * it only runs between those two calls.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

public class Radio47163$AudioServiceReceiver extends BroadcastReceiver {

    public Radio47163$AudioServiceReceiver(final Radio47163 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // This guard keeps broadcasts about another playlist, played from another screen, from
        // overwriting this screen's title, time and buttons.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent
                        .getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                // The STATE extra must spell a PlaybackState constant exactly, because
                // Enum.valueOf throws on a missing or unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                // A new track is starting. The title comes from the service, the pause button
                // shows, and the time resets to zero with the blink stopped.
                case Preparing:

                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayButtons(true);

                    if (activity.frostingHelper != null && activity.timeText != null) {
                        // The blink callback toggles the time between VISIBLE and INVISIBLE, so
                        // after stopping it the time is forced visible rather than left hidden.
                        activity.frostingHelper.stop();
                        activity.timeText.setVisibility(View.VISIBLE);
                    }

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");

                    break;

                case Stopped:

                    // onStop clears seekBar, so on a stop that arrives after the screen came back,
                    // the view is looked up again before being reset.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");

                    activity.updatePlayButtons(false);
                    if (activity.frostingHelper != null && activity.timeText != null) {
                        activity.frostingHelper.stop();
                        activity.timeText.setVisibility(View.VISIBLE);
                    }

                    // The title is blanked only if it does not already read the no-track text, so
                    // that message survives a stop instead of being replaced by an empty title.
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }

                    break;

                case Paused:
                    activity.updatePlayButtons(false);

                    // While paused the elapsed time blinks. Playing, Preparing and Stopped each
                    // stop the blink again.
                    if (activity.frostingHelper != null) {
                        activity.frostingHelper.start();
                    }
                    break;

                case Playing:

                    // updateNowPlaying refreshes the time and schedules the once-a-second progress
                    // update. updatePlayButtons(true) then swaps play for pause.
                    activity.updateNowPlaying();
                    activity.updatePlayButtons(true);

                    if (activity.frostingHelper != null && activity.timeText != null) {
                        activity.frostingHelper.stop();
                        activity.timeText.setVisibility(View.VISIBLE);
                    }

                    break;

                default:

                }

                // Every state change redraws the list, so the rows reflect the current track and
                // state.
                PlaylistAdapter adapter1 = (PlaylistAdapter) activity.getListAdapter();
                if (adapter1 != null) {
                    adapter1.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek bar and the time text both take the same SEEK_POSITION value, which
                // defaults to 0 when the extra is missing. Without a seek bar only the text moves.
                if (activity.seekBar != null) {
                    final int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev130378.app163255.extra.SEEK_POSITION",
                                    0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter
                            .format(position));

                } else {
                    final int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev130378.app163255.extra.SEEK_POSITION",
                                    0);
                    activity.setTimeText(TimeFormatter
                            .format(position));
                }
            } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. For example, a null extra
                // makes the title read that string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else {
                    // A text that arrives while the service is stopped, with the title already
                    // blanked by the Stopped branch, becomes "" so that the stopped title stays
                    // blank.
                    if (activity.audioService != null
                            && activity.audioService.getState() == AudioService.PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to update when the track changes.
            } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                String error = intent
                        .getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                // Only a present message replaces the title. An ERROR broadcast without the extra
                // leaves the title as it was.
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }

    }

    /**
     * Set once in the constructor and used for every update. The screen it points to must still be
     * alive, which the onStart/onStop registration ensures.
     */
    final Radio47163 activity;
}
