/*
 * Reacts to the playlist manager service's broadcasts for the Radio71064 activity. A loaded or
 * expanded playlist replaces the activity's one, a failed load starts an expansion from resources,
 * and an expansion error stops the refresh progress. The new playlist is taken from the manager's
 * static current-playlist slot and given the activity's shuffle mode with repeat OFF. It is then
 * merged into the audio service and shown in the list. The activity registers this receiver in
 * onStart and unregisters it in onStop.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio71064$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio71064 radio;
	
	public Radio71064$PlaylistManagerReceiver(Radio71064 radio) {
		super();
		this.radio = radio;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean preserveCurrentPlaylist = true;
        String action = intent.getAction();
        if ("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // && binds tighter than ||, so the service is not handed the playlist directly when it
            // is unbound or already holds a different playlist; with no service playlist at all
            // the flag stays true. Example: a null service gives false, so the direct setPlaylist
            // call below is skipped instead of reaching a null service.
            if (radio.audioService == null || radio.audioService.getPlaylist() != null
                    && !radio.audioService.getPlaylist().isSameAs(radio.playlist)) {
                preserveCurrentPlaylist = false;
            }
            // Each load resets repeat to OFF, while shuffle carries over from the current playlist
            // or the service.
            Playlist.RepeatMode repeatMode = Radio71064.getDefaultRepeatMode();
            Playlist.ShuffleMode playlistMode = radio.getPlaylistMode();
            Playlist newPlaylist = Radio71064_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                radio.playlist = newPlaylist;
                radio.playlist.repeatMode = repeatMode;
                radio.playlist.shuffleMode = playlistMode;
                Radio71064.mergePlaylist(radio, radio.playlist);
                Radio71064.updateList(radio, radio.getListView());
                // A loaded playlist is written back through the manager's SAVE action. The
                // expanded branch below skips this step because expandPlaylist already asks the
                // manager to save after expanding.
                radio.savePlaylist();
                if (preserveCurrentPlaylist) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.playerType = 3;
                }
                Radio71064.showsSeekBar();
                Radio71064.showsElapsedTime();
                radio.updateNowPlaying();
                // Restores the time blink when the service had paused this playlist.
                if ((radio.audioService != null)
                		&& radio.isPlayingPlaylist()
                		&& (radio.audioService.getState() == AudioService.PlaybackState.Paused)) {
                	Radio71064.startBlinking(radio);
                }
                Radio71064.usesAudioCache();
            }
        } else if ("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
        	// No saved playlist: rebuild it from the resource arrays. Refresh progress then shows
        	// until PLAYLIST_EXPANDED or an ERROR arrives.
        	radio.expandPlaylist();
        } else if ("com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            if (radio.audioService == null || radio.audioService.getPlaylist() != null
                    && !radio.audioService.getPlaylist().isSameAs(radio.playlist)) {
                preserveCurrentPlaylist = false;
            }
            Playlist.RepeatMode repeatMode = Radio71064.getDefaultRepeatMode();
            Playlist.ShuffleMode playlistMode = radio.getPlaylistMode();
            Playlist newPlaylist = Radio71064_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                radio.playlist = newPlaylist;
                radio.playlist.repeatMode = repeatMode;
                radio.playlist.shuffleMode = playlistMode;
                Radio71064.mergePlaylist(radio, radio.playlist);
                Radio71064.updateList(radio, radio.getListView());
                if (preserveCurrentPlaylist) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.playerType = 3;
                }
                Radio71064.usesAudioCache();
            }
            // Runs even when the manager had no playlist, so the refresh spinner goes away after
            // any expansion result.
            radio.hideRefreshProgress();
        } else if (!"com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev130378.app163255.Radio71064.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PLAYLIST_SAVED gets no reaction. Only ERROR reads the status, and only
            // ERROR_EXPANDING clears the refresh progress.
            String statusString = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                case ERROR_EXPANDING:
                	radio.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
