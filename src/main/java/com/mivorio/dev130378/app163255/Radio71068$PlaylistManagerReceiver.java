/*
 * Applies the playlist manager's results to the Radio71068 activity. For a loaded or expanded
 * playlist it takes the manager's current playlist, forces repeat off while keeping the activity's
 * shuffle mode, hands the playlist to the audio service and rebuilds the list. A loaded playlist
 * is also saved again and refreshes the now-playing display. When nothing was loaded it starts an
 * expansion instead. The expanded and expansion-error paths hide the action bar spinner.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that synchronizes the playlist from Radio71068_PlaylistManager with the AudioService and the UI,
 * and hides the refresh progress indicator.
 */
public class Radio71068$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio71068 radio;
	
	public Radio71068$PlaylistManagerReceiver(Radio71068 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Decided before the activity's playlist is replaced: the service gets the new list
			// only if it has none, or holds one isSameAs the old list.
			boolean sync = radio.audioService != null
					&& (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist));
			
			Radio71068 radio2 = radio;
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode playlistMode = radio2.getPlaylistMode();
			
			Playlist currentPlaylist = Radio71068_PlaylistManager.getCurrentPlaylist();
			// A null slot in the manager leaves the activity as it was.
			if (currentPlaylist != null)
			{
				radio2.playlist = currentPlaylist;

				// Repeat always restarts as OFF; shuffle keeps what getPlaylistMode found on the
				// previous playlist, the service or the default.
				radio2.playlist.repeatMode = repeatMode;
				radio2.playlist.shuffleMode = playlistMode;

				radio2.syncServicePlaylist(radio2.playlist);

				radio2.populateList(radio2.getListView());
				
				// Writes the loaded list back through the manager's SAVE action.
				radio2.savePlaylistToFile();
				if (sync)
				{
					radio2.audioService.setPlaylist(radio2.playlist);
					radio2.audioService.playerType = 3;
				}
				radio2.updateNowPlaying();

				
				if (radio2.audioService != null)
				{
					// Restores the blinking time when the service is paused on this playlist,
					// because updateNowPlaying does not start the blink.
					if (radio2.isPlayingThisPlaylist() && radio2.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						radio2.pauseCurrentTime();
					}
				}
			}
		}
		else if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// When the manager reports that nothing was loaded, an expansion from the resource
			// arrays is requested instead.
			radio.expandPlaylist();
		}
		else if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean sync = radio.audioService != null
					&& (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist));
			
			Radio71068 radio2 = radio;
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode playlistMode = radio2.getPlaylistMode();
			
			Playlist currentPlaylist = Radio71068_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				radio2.playlist = currentPlaylist;

				radio2.playlist.repeatMode = repeatMode;
				radio2.playlist.shuffleMode = playlistMode;

				radio2.syncServicePlaylist(radio2.playlist);

				radio2.populateList(radio2.getListView());
				
				if (sync)
				{
					radio2.audioService.setPlaylist(radio2.playlist);
					radio2.audioService.playerType = 3;
				}
			}
			// Runs even when no playlist was handed over, so the spinner started by expandPlaylist
			// stops.
			radio2.hideRefreshProgress();
		}
		else if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.mivorio.dev130378.app163255.Radio71068.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusString = intent.getStringExtra("com.mivorio.dev130378.app163255.PlaylistManager.extra.STATUS");
			if (statusString != null)
			{
				PlaylistStatus status;
				try
				{
					status = PlaylistStatus.valueOf(statusString);
				}
				catch (IllegalArgumentException ex)
				{
					status = null;
				}
				// Only ERROR_EXPANDING hides the spinner; a missing, unknown or other status
				// leaves it running.
				if (status != null)
				{
					switch (status)
					{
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
}
