/*
 * Applies Radio136546_PlaylistManager results to the radio screen. A loaded or expanded playlist
 * is read from the manager's static current playlist, not from the intent, then given repeat OFF
 * and the screen's shuffle mode, handed to AudioService and bound to the list. A failed load
 * starts an expansion, and an expansion error only removes the refresh spinner. The screen
 * registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio136546$PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio136546 activity;

        public Radio136546$PlaylistManagerReceiver(Radio136546 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; a service with no playlist also counts, and it then
                // receives the new playlist.
                boolean isPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap as well: getPlaylistMode takes the old playlist's shuffle
                // mode first, so the user's choice carries over to the loaded one.
                Playlist.ShuffleMode playlistMode = activity.getPlaylistMode();
                Playlist loaded = Radio136546_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist, the list and the service untouched.
                if (loaded != null) {
                    activity.playlist = loaded;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = playlistMode;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.bindListAdapter(activity.getListView());
                    // Only the load path saves here; an expansion is requested with
                    // SAVE_AFTER_EXPANDING, so the manager writes that file itself.
                    activity.savePlaylist(); // Save the playlist to a file
                    if (isPlaying) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 3;
                    }
                    activity.updateNowPlaying();
                    // When the service is paused on this playlist, the elapsed-time blink resumes.
                    if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (activity.positionUpdater != null) {
                            activity.positionUpdater.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                activity.expandPlaylist(); // Show the progress ActionView and expand any playlist
            } else if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = activity.getPlaylistMode();
                Playlist expanded = Radio136546_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    activity.playlist = expanded;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = playlistMode;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.bindListAdapter(activity.getListView());
                    if (isPlaying) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 3;
                    }
                }
                // The spinner goes away even when no expanded playlist was available.
                activity.hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app163255.Radio136546.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; ERROR_EXPANDING is the only status acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
