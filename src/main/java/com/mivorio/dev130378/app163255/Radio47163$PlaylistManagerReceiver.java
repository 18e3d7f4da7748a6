/*
 * Applies the playlist manager service's results to the Radio47163 screen. LOADED and EXPANDED
 * both take the manager's current playlist as the screen's playlist, with repeat reset to OFF and
 * the screen's shuffle order kept. Each then syncs that playlist into the audio service and
 * redraws the list. NOT_LOADED starts an expansion instead, and the end of an expansion, or an
 * ERROR_EXPANDING failure, hides the refresh spinner. Several values must be read before
 * activity.playlist is replaced, because they depend on the old playlist.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio47163$PlaylistManagerReceiver extends BroadcastReceiver {

    public Radio47163$PlaylistManagerReceiver(Radio47163 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // syncMode is computed against the old playlist, before it is replaced below. It is
            // true when the service has no playlist or already holds this one, and false when
            // another playlist plays there or no service is bound.
            boolean syncMode = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSameAs(activity.playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // getPlaylistOrder reads activity.playlist, so calling it first carries the old
            // playlist's shuffle order over to the received one.
            Playlist.ShuffleMode order = activity.getPlaylistOrder();
            final Playlist receivedPlaylist = Radio47163_PlaylistManager
                    .getCurrentPlaylist();

            // When the manager has no current playlist, the screen keeps whatever it showed.
            if (receivedPlaylist != null) {
                activity.playlist = receivedPlaylist;

                activity.playlist.repeatMode = repeatMode;
                activity.playlist.shuffleMode = order;

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());

                // Only the LOADED branch saves here. Expansion asks the manager to save by itself
                // through the SAVE_AFTER_EXPANDING extra.
                activity.savePlaylist();

                if (syncMode) {

                    // When the service was free or playing this playlist, it is handed the new
                    // object directly, so the service and the list share one playlist.
                    activity.audioService.setPlaylist(activity.playlist);

                    activity.audioService.playerType = 3;
                }

                activity.updateNowPlaying();

                // If the service is paused on this playlist, the time blink restarts, because a
                // freshly loaded list otherwise shows a steady time.
                if (activity.audioService != null
                        && activity.isPlayingThisPlaylist()
                        && activity.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (activity.frostingHelper != null) {
                        activity.frostingHelper.start();
                    }
                }
            }

        } else if ("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {

            // No saved playlist could be loaded, so the list is rebuilt from the resource arrays
            // by expanding.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {

            boolean syncMode = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSameAs(activity.playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode order = activity.getPlaylistOrder();
            final Playlist receivedPlaylist = Radio47163_PlaylistManager
                    .getCurrentPlaylist();

            if (receivedPlaylist != null) {
                activity.playlist = receivedPlaylist;

                activity.playlist.repeatMode = repeatMode;
                activity.playlist.shuffleMode = order;

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());

                if (syncMode) {

                    activity.audioService.setPlaylist(activity.playlist);

                    activity.audioService.playerType = 3;
                }
            }

            // The spinner goes even when the manager had no playlist, so a failed expansion does
            // not leave it spinning.
            activity.hideRefreshProgress();

        } else if ("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {

            // Nothing to do once the playlist is saved.

        } else if ("com.mivorio.dev130378.app163255.Radio47163.PlaylistManager.broadcast.ERROR".equals(action)) {

            String statusName = intent
                    .getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");

            if (statusName != null) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise. Only ERROR_EXPANDING changes the screen.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;

                default:
                }
            }

        }
    }

    final Radio47163 activity;
}
