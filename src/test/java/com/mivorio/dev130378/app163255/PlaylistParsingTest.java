/*
 * Checks the playlist readers and builders directly: parseM3u, parsePls and parseXspf on literal
 * text, the builder dropping a playlist address that cannot be fetched, and the loader on a file
 * holding no saved playlist. Each parser's second argument is the playlist's own address, null
 * when the text has none.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** The rules the managers rest on: reading playlist files, and what a broken entry or file gives. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistParsingTest {
	/** Nothing listens here, so reading the playlist fails at once. */
	private static final String BROKEN = "http://127.0.0.1:1/broken.m3u";

	@Test
	public void m3uEntriesTakeTheirTitlesAndTypes() {
		// CRLF line endings, a blank line and a "#" comment line are all skipped, and #EXTINF
		// gives its title to the next entry only.
		List<AudioItem> tracks = PlaylistExpander.parseM3u(
				"#EXTM3U\r\n#EXTINF:10,One\r\n\r\none.mp3\r\n# a comment\r\n/sdcard/two.ogg\r\n", null);

		assertEquals(2, tracks.size());
		assertItem(tracks.get(0), "one.mp3", "One", PlayerType.ASSET);
		// With no base address, a bare name stays as it is and is typed ASSET, while an absolute
		// path is typed FILE and, having no #EXTINF, no title.
		assertItem(tracks.get(1), "/sdcard/two.ogg", null, PlayerType.FILE);
	}

	@Test
	public void plsEntriesComeInTheirNumberedOrderAgainstThePlaylistAddress() {
		// File2 comes before File1 in the text, yet the result follows the numbers; Title2 goes
		// with File2 only.
		List<AudioItem> tracks = PlaylistExpander.parsePls("[playlist]\nFile2=songs/b.mp3\nTitle2=Two\n"
				+ "File1=http://127.0.0.1:8089/live\nNumberOfEntries=2\nVersion=2\n", "http://127.0.0.1:8089/list.pls");

		assertEquals(2, tracks.size());
		assertItem(tracks.get(0), "http://127.0.0.1:8089/live", null, PlayerType.STREAM);
		assertItem(tracks.get(1), "http://127.0.0.1:8089/songs/b.mp3", "Two", PlayerType.URL);
	}

	@Test
	public void xspfTracksKeepTheirCreatorAndAlbum() throws IOException {
		List<AudioItem> tracks = PlaylistExpander.parseXspf("<?xml version=\"1.0\"?>"
				+ "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><title>List</title><trackList>"
				+ "<track><location>http://127.0.0.1:8089/a.ogg</location><title>A</title>"
				+ "<creator>Band</creator><album>First</album></track>"
				+ "<track><title>No location</title></track></trackList></playlist>", null);

		// The track without a location is dropped, leaving one.
		assertEquals(1, tracks.size());
		assertItem(tracks.get(0), "http://127.0.0.1:8089/a.ogg", "A", PlayerType.URL);
		assertEquals("Band", tracks.get(0).artist);
		assertEquals("First", tracks.get(0).album);
	}

	@Test
	public void aPlaylistThatCannotBeReadIsLeftOutAndAloneGivesNoPlaylist() {
		Playlist playlist = new Playlist.PlaylistBuilder("id", "folder").addTracks(
				new String[] {BROKEN, "tone.wav"}, new String[] {"Broken", "Tone"}, new String[0],
				new String[] {"M3U"}).build();
		// The unreadable playlist is left out rather than failing the build, and the asset after
		// it survives.
		assertEquals(1, playlist.size());
		assertItem(playlist.getItem(0), "tone.wav", "Tone", PlayerType.ASSET);

		// With its only entry unreadable, build returns null instead of an empty playlist.
		assertNull(new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[] {BROKEN},
				new String[0], new String[0], new String[0]).build());
	}

	@Test
	public void aFileWithoutASavedPlaylistFailsToLoad() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "broken.json"));
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();

		try {
			// The file exists but its text is no saved playlist, so load throws IOException and
			// the loader records the failure.
			loader.load(context, "broken.json");
			fail("loaded");
		} catch (IOException expected) {
			assertTrue(loader.hasFailed());
		}
		// After a failed load, getPlaylist gives null.
		assertNull(loader.getPlaylist(context));
	}

	private static void assertItem(AudioItem item, String uri, String title, PlayerType type) {
		assertEquals(uri, item.uri);
		assertEquals(title, item.title);
		assertEquals(type, item.type);
	}
}
