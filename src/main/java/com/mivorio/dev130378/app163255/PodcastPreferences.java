package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * How the screens hand tracks to the player: the stored player type, STREAM when none or an
	 * unknown one is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		PlayerType type = PlayerType.parse(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, null));
		return type != null ? type : PlayerType.STREAM;
	}
}
