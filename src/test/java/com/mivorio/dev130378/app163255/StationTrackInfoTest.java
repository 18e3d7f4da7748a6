package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** Track info from the context menu: a live stream's Shoutcast status, a file's tags. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTrackInfoTest extends StationScreens {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> parameters() {
		return screens();
	}

	public StationTrackInfoTest(String name, Class<? extends Activity> screen) {
		super(screen);
	}

	@Test
	public void liveStreamShowsItsServersStatus() throws Exception {
		Activity activity = open();

		chooseFromContextMenu(activity, LIVE, R.string.audio_context_menu_track_info);

		View info = infoDialog();
		String nl = System.getProperty("line.separator");
		assertEquals("Live stream" + nl + nl + NOW_ON_AIR, text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
		assertEquals("The station live", text(info, R.id.description_text));
	}

	@Test
	public void fileShowsItsTags() throws Exception {
		DataSource song = DataSource.toDataSource(SONG, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local band");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Local album");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Activity activity = open();

		chooseFromContextMenu(activity, SONG_ROW, R.string.audio_context_menu_track_info);

		View info = infoDialog();
		assertEquals("Local song", text(info, R.id.title_text));
		assertEquals("Local band", text(info, R.id.artist_text));
		assertEquals("Local album", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertFalse(shown(info, R.id.shoutcast_text));
	}

	static View infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.title_text).getRootView();
	}
}
