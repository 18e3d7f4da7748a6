/*
 * Applies Radio5561_PlaylistManager results to the Radio5561 screen. A loaded or expanded playlist
 * is taken from the manager's current-playlist slot and given repeat OFF and the activity's
 * shuffle mode. It is then pushed to the service and shown. A failed load starts an expansion, and
 * an expansion error hides the refresh spinner.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio5561$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio5561 activity;
	
	public Radio5561$PlaylistManagerReceiver(Radio5561 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares the service's playlist
			// with the previous one; a service with no playlist counts as the same.
			boolean same = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSameAs(activity.playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			// Also read before the replacement, so the previous playlist's shuffle mode carries
			// over to the new one.
			Playlist.ShuffleMode playlistMode = activity.getPlaylistMode();
			// The broadcast carries no playlist; the result comes from the manager's static slot,
			// and null leaves the screen unchanged.
			Playlist playlist = Radio5561_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.repeatMode = repeatMode;
				activity.playlist.shuffleMode = playlistMode;
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// Only a load writes the playlist back; expandPlaylist already asked the expansion
				// to save its result.
				activity.savePlaylist();
				if (same) {
					// When the service held the previous list, it is handed the new object
					// directly.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.playerType = 3;
				}
				activity.refreshNowPlaying();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					// A paused service restarts the blink of the elapsed time.
					if (activity.isPlayingPlaylist()) {
						AudioService.PlaybackState playbackState = activity.audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (activity.progressController != null) {
								activity.progressController.start();
							}
						}
					}
				}
			}
		} else if ("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be used, so the manager is asked to build one from the track
			// resource arrays.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean same = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSameAs(activity.playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Radio5561_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.repeatMode = repeatMode;
				activity.playlist.shuffleMode = playlistMode;
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				if (same) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.playerType = 3;
				}
			}
			// Runs even when no playlist came back, so the spinner does not stay up after an
			// expansion.
			activity.hideRefreshProgress();
		} else if (!"com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev130378.app163255.Radio5561.PlaylistManager.broadcast.ERROR".equals(action)) {
			String error = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
			if (error != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(error);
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
