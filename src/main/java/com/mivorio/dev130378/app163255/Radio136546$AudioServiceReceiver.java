/*
 * Turns AudioService broadcasts into updates of the radio screen, writing straight into its
 * package-private fields and calling its helpers. The screen creates it in onStart with itself as
 * the target, registers it for five actions and unregisters it in onStop. A broadcast is acted on
 * only while the service holds a playlist the screen treats as the same as its own, so events from
 * playback of another playlist leave this screen as it is.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

public class Radio136546$AudioServiceReceiver extends BroadcastReceiver {
        final Radio136546 activity;

        public Radio136546$AudioServiceReceiver(Radio136546 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist compares playlists, not playback, so a stopped service that
            // still holds this playlist passes the check.
            if (activity.isPlayingThisPlaylist()) {
                // Actions in the filter that match none of these branches, such as TRACK_CHANGED,
                // change nothing on the screen.
                if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app163255.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a AudioService.PlaybackState constant. Enum.valueOf
                    // throws for a null or unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // positionUpdater is the blink timer of the paused state; each branch that
                    // leaves that state stops it and forces the time view visible, since a blink
                    // tick may have left it hidden.
                    switch (playbackState) {
                        case Playing:
                            activity.updateNowPlaying();
                            activity.updatePlayPauseButtons(true);
                            if (activity.positionUpdater != null && activity.currentTimeView != null) {
                                activity.positionUpdater.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            if (activity.positionUpdater != null) {
                                // Paused starts the blink, so the elapsed time flashes until the
                                // next state change stops it.
                                activity.positionUpdater.start();
                            }
                            break;
                        // Preparing resets the display for a new track: the title comes from the
                        // service, the seek bar goes to 0 and the time text to "0:00".
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            if (activity.positionUpdater != null && activity.currentTimeView != null) {
                                activity.positionUpdater.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setTimeText("0:00");
                            break;
                        case Stopped:
                            if (activity.seekBar == null) {
                                // onStop clears seekBar, so Stopped is the one branch that looks
                                // the view up again before resetting it to 0.
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setTimeText("0:00");
                            activity.updatePlayPauseButtons(false);
                            if (activity.positionUpdater != null && activity.currentTimeView != null) {
                                activity.positionUpdater.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it is not already the no_track text,
                            // so a "no track" label survives a stop.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the adapter can show the new
                    // state on the current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action)) {
                    int pos;
                    if (activity.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent, and the same value goes to the
                        // seek bar's progress and to TimeFormatter.
                        pos = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(pos);
                        activity.setTimeText(TimeFormatter.format(pos));
                    } else {
                        pos = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
                        activity.setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
                    // Example: null or "" gives the no_track string; a non-empty text while the
                    // service reports Stopped and the title is not already no_track gives ""
                    // instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null && activity.audioService.getState() == AudioService.PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    activity.setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
                    // A broadcast without ERROR_MESSAGE leaves the current title in place.
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
