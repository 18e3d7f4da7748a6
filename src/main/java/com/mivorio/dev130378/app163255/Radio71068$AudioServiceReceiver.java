/*
 * Turns broadcasts from the audio service into updates of the Radio71068 screen: the play and
 * pause buttons, the seek bar, the elapsed time and the track title. Nothing happens unless the
 * activity's playlist is the one the service holds, so playback of another list never touches this
 * screen. A state change is parsed from its name and handled per state, and then the list redraws.
 * Position, now-playing text and error broadcasts each update one part directly. The activity
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev130378.app163255;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that listens for messages from the AudioService
 *   - State changes
 *   - Playback position
 *   - Now playing text
 *   - Errors
 */
public class Radio71068$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio71068 radio;

	public Radio71068$AudioServiceReceiver(Radio71068 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// False when the service is unbound or holds another playlist; then every action, errors
		// included, is dropped.
		if (radio.isPlayingThisPlaylist())
		{
			if ("com.mivorio.dev130378.app163255.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.STATE");
				
				AudioService.PlaybackState state = parseState(stateName);
				// An absent or unknown state name gives null, and the broadcast is ignored without
				// redrawing the list.
				if (state == null)
				{
					return;
				}
				Radio71068 radio2;
				switch (state)
				{
				// Stopped: the position goes back to 0:00, the time stops blinking, and any title
				// except the no-track text is cleared.
				case Stopped:
					radio2 = radio;
					
					radio2.resetSeekBar();
					radio2.updatePlayPauseButtons(false);
					radio2.showCurrentTime();
					if (radio2.statusText != null && !radio2.statusText.equals(radio2.getString(R.string.no_track)))
					{
						radio2.setTrackTitle("");
					}

					break;
				case Playing:
					radio2 = radio;
					radio2.updateNowPlaying();
					radio2.updatePlayPauseButtons(true);
					radio2.showCurrentTime();
					break;
				case Paused:
					radio2 = radio;
					radio2.updatePlayPauseButtons(false);
					radio2.pauseCurrentTime();

					break;
				// Preparing: the service's now-playing text shows and the pause button appears
				// before playback starts, with the position reset to 0:00.
				case Preparing:
					radio2 = radio;
					if (radio2.audioService != null)
					{
						radio2.setTrackTitle(radio2.audioService.getNowPlayingText());
					}
					radio2.updatePlayPauseButtons(true);
					radio2.showCurrentTime();
					if (radio2.seekBar != null)
					{
						radio2.seekBar.setProgress(0);
					}
					radio2.setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				
				// Runs after each known state so the rows redraw with it.
				PlaylistAdapter listAdapter = (PlaylistAdapter)radio.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				
			}
			else if ("com.mivorio.dev130378.app163255.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar moves only if the activity has already looked it up; the time label
				// updates either way, and a missing extra counts as position 0.
				if (radio.seekBar != null)
				{
					
					int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(position);
					
					radio.setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app163255.extra.SEEK_POSITION", 0);
					radio.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app163255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = radio.getString(R.string.no_track);
				}
				else
				{
					// While stopped, only the "no track" text may stay visible.
					if (radio.audioService != null && radio.audioService.getState() == AudioService.PlaybackState.Stopped
							&& radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				radio.setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev130378.app163255.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app163255.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE");
				// A message replaces the track title; an error without one changes nothing.
				if (errorMessage != null)
				{
					radio.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Null, or a name matching no constant, returns null instead of letting valueOf throw, so a
	 * malformed broadcast cannot crash the receiver.
	 */
	private static AudioService.PlaybackState parseState(String stateName)
	{
		if (stateName == null)
		{
			return null;
		}
		try
		{
			return AudioService.PlaybackState.valueOf(stateName);
		}
		catch (IllegalArgumentException ex)
		{
			return null;
		}
	}
}
