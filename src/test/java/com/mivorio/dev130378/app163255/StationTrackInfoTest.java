/*
 * Opens the track info dialog from a row's context menu on each screen and reads its fields. For
 * the live stream, the dialog must show the row title with the song from the server's status page,
 * an online status and the description. For the song file, it must show the tags registered with
 * ShadowMediaMetadataRetriever. On that dialog, the title comes from the row or from the tag
 * depending on the station. One test also rebuilds the screen from saved state while the info
 * lookup never finishes, and passes when showing the dialog again throws nothing.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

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
	public void gettingInfoDialogComesBackBeforeThePlaylist() throws Exception {
		Activity activity = open();
		// From here on, background tasks are queued but never run, so the info lookup is still
		// unfinished when the state is saved.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		chooseFromContextMenu(activity, TONE, R.string.audio_context_menu_track_info);

		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		controller.pause().stop().destroy();
		// The new screen is created and started with no pump(), so its playlist has not loaded
		// when the dialog is shown again.
		controller = Robolectric.buildActivity(screen).create(state).start();
		// Android shows the saved dialog again while the new screen waits for its playlist.
		controller.get().showDialog(3);
	}

	/** Stations that show a file's artist, album and year under the row's title, not the tag's. */
	private static final List<Class<?>> ROW_TITLE_OVER_TAGS = Arrays.<Class<?>>asList(
			Radio5551.class, Radio5553.class, Radio5554.class, Radio5557.class, Radio5558.class,
			Radio5560.class, Radio5562.class, Radio5563.class, Radio5564.class, Radio19986.class,
			Radio19987.class, Radio71067.class, Radio92007.class, Radio136239.class, Radio136547.class,
			Radio243287.class);

	@Test
	public void fileShowsItsTags() throws Exception {
		// The metadata is keyed by the song URL with an empty header map, and is registered before
		// open() so it is in place when the dialog reads the tags.
		DataSource song = DataSource.toDataSource(SONG, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local band");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Local album");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Activity activity = open();

		chooseFromContextMenu(activity, SONG_ROW, R.string.audio_context_menu_track_info);

		View info = infoDialog();
		assertFalse(shown(info, R.id.shoutcast_text));
		// For example, Radio5551 is in the list and must show "Local song", the playlist's row
		// title. A screen outside the list must show "Tagged song" from the tag.
		assertEquals(ROW_TITLE_OVER_TAGS.contains(screen) ? "Local song" : "Tagged song",
				text(info, R.id.title_text));
		assertEquals("Local band", text(info, R.id.artist_text));
		assertEquals("Local album", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
	}

	/**
	 * Asserts that the latest dialog is showing and returns its root view, reached through its
	 * title_text view.
	 */
	static View infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.title_text).getRootView();
	}
}
