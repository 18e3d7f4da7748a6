/*
 * Reacts to the playlist manager service's load, expand and error broadcasts for the Radio5550
 * activity. A loaded or expanded playlist is read from Radio5550_PlaylistManager's static current
 * playlist, not from the intent. It then gets the activity's shuffle mode with repeat off, is
 * synced into the audio service and is shown in the list. A failed load starts an expansion
 * instead. The progress indicator that expandPlaylist shows is hidden when the expansion ends,
 * whether or not it produced a playlist.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This is the receiver for the PlaylistManager, which saves and loads playlists, and which
 * can expand a playlist descriptor into a playlist of AudioItems.
 */
public class Radio5550$PlaylistManagerReceiver extends BroadcastReceiver 
{
	final Radio5550 radio;

	public Radio5550$PlaylistManagerReceiver(Radio5550 radio)
	{
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		if ("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean updateService = true;
			// This is decided before mPlaylist is replaced, so it compares against the old list.
			// updateService stays true only when a service is bound and it either has no playlist
			// or holds the same one as the activity.
			if (radio.mAudioService == null
					|| radio.mAudioService.getPlaylist() != null
					&& !radio.mAudioService.getPlaylist().isSameAs(radio.mPlaylist)) {
				updateService = false;
			}
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode playlistMode = radio.getPlaylistMode();

			// The manager hands the result through its static holder, so this reads whatever
			// playlist it last set.
			Playlist playlist = Radio5550_PlaylistManager
					.getCurrentPlaylist();
			if (playlist != null) {
				radio.mPlaylist = playlist;
				radio.mPlaylist.repeatMode = repeatMode;
				radio.mPlaylist.shuffleMode = playlistMode;
				radio.syncServicePlaylist(radio.mPlaylist);

				radio.updateListAdapter(radio.getListView());
				// A freshly loaded list is written back through the manager, which also refreshes
				// the static holder with this object.
				radio.savePlaylist();
				if (updateService) {
					// updateService being true implies mAudioService was non-null when it was
					// checked above.
					radio.mAudioService.setPlaylist(radio.mPlaylist);
					radio.mAudioService.playerType = 3;
				}

				radio.updatePlaybackUi();

				// If the service is already paused on this playlist, the time blink resumes so the
				// paused display matches.
				if (radio.mAudioService != null &&
						radio.isPlayingPlaylist() &&
						radio.mAudioService.getState() == AudioService.PlaybackState.Paused) {
					radio.startTimeBlink();
				}
			}
		} else if ("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When there is no usable saved playlist, it is rebuilt from resources. That shows the
			// progress indicator, and the result arrives later as PLAYLIST_EXPANDED.
			radio.expandPlaylist();
		} else if ("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			boolean updateService = true;
			if (radio.mAudioService == null
					|| radio.mAudioService.getPlaylist() != null
					&& !radio.mAudioService.getPlaylist().isSameAs(radio.mPlaylist)) {
				updateService = false;
			}
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode playlistMode = radio.getPlaylistMode();

			Playlist playlist = Radio5550_PlaylistManager
					.getCurrentPlaylist();
			if (playlist != null) {
				radio.mPlaylist = playlist;
				radio.mPlaylist.repeatMode = repeatMode;
				radio.mPlaylist.shuffleMode = playlistMode;
				radio.syncServicePlaylist(radio.mPlaylist);

				radio.updateListAdapter(radio.getListView());
				// Unlike the load branch, no save is started here, because expandPlaylist asked
				// the manager to save after expanding.
				if (updateService) {
					radio.mAudioService.setPlaylist(radio.mPlaylist);
					radio.mAudioService.playerType = 3;
				}
			}

			// The indicator is hidden even when the manager holds no playlist, so a failed
			// expansion does not leave it spinning.
			radio.hideProgressIndicator();

		} else if ("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do here. 
		} else if ("com.mivorio.dev130378.app163255.Radio5550.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a status string that names no
				// PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it hides the
				// indicator.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					radio.hideProgressIndicator();
					break;
				default:
					break;
				}
			}
		}
	}
}
