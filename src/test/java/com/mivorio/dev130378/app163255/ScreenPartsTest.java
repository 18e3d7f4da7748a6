/*
 * Exercises three shared pieces under Robolectric: StreamInfoTask reading a status page from a
 * local HTTP server, TimeFormatter, and PlaylistAdapter as both a RecyclerView and a ListView
 * adapter. A fresh server on a free port starts before each test and stops after it. Its handler
 * answers "/7.html" with whatever statusCode and statusPage hold when the request arrives, so a
 * test sets both before each fetch. fetch runs the task, waits for its background work and drains
 * the main looper, so the listener's calls land in a Recorder in the order they came.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The parts every station screen shares: stream status, time text, playlist rows. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    private HttpServer server;
    private String statusPage;
    private int statusCode;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; stream() reads it back, so runs never clash
        // over a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream's path is "/;stream.mp3", yet the first test succeeds only if the task asks
        // this path on the stream's host.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Read on each request, so a test can change the page between fetches, as the
                // error test does.
                byte[] body = statusPage.getBytes("UTF-8");
                exchange.sendResponseHeaders(statusCode, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** What a StreamInfoTask reported, in order. */
    private static class Recorder implements StreamInfoTask.ExpandListener {
        /**
         * Holds StreamInfo objects from onStreamInfo and "html code" strings from onError, so one
         * list keeps both kinds in arrival order.
         */
        final List<Object> calls = new ArrayList<Object>();

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            calls.add(streamInfo);
        }

        @Override
        public void onError(String html, int errorCode) {
            calls.add(html + " " + errorCode);
        }
    }

    private Recorder fetch(String streamUrl) throws Exception {
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(streamUrl);
        // get() blocks until the background work ends; callbacks posted to the main looper arrive
        // only once it is idled on the next line.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void streamInfoIsReadFromTheShoutcastStatusPageOfTheStreamsHost() throws Exception {
        statusCode = 200;
        // Six numbers, then the song title, which itself holds a comma and an HTML entity.
        statusPage = "<html><body>12,1,40,100,9,128,Artist - Song, Live &amp; Loud</body></html>";
        Recorder recorder = fetch(stream());
        assertEquals(1, recorder.calls.size());
        StreamInfo info = (StreamInfo) recorder.calls.get(0);
        // The numbers map by position: 12 current listeners, 1 online, 40 peak, 100 maximum, 9
        // unique, 128 bitrate.
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners,
                info.online, info.peakListeners, info.maxListeners, info.uniqueListeners,
                info.bitrate));
        // Everything after the sixth comma is the title, with its comma kept and &amp; decoded to
        // &.
        assertEquals("Artist - Song, Live & Loud", info.getSongTitle());
    }

    @Test
    public void anUnreadableStatusReportsTheStreamWithItsCodeThenTheEmptyInfo() throws Exception {
        statusCode = 404;
        statusPage = "not found";
        Recorder missing = fetch(stream());
        // The error call names the stream URL, not the page text, followed by the code; a 404
        // gives -3.
        assertEquals(stream() + " -3", missing.calls.get(0));
        // After the error the listener still gets the shared empty StreamInfo, checked by
        // identity.
        assertSame(StreamInfo.empty(), missing.calls.get(1));

        statusCode = 200;
        statusPage = "<html><body>no status here</body></html>";
        // A 200 page without the comma list gives -1; only the first call is checked here.
        assertEquals(stream() + " -1", fetch(stream()).calls.get(0));

        // Nothing listens on port 1, so the connection is refused and the code is -2, again
        // followed by the empty info.
        String unreachable = "http://127.0.0.1:1/stream";
        Recorder refused = fetch(unreachable);
        assertEquals(unreachable + " -2", refused.calls.get(0));
        assertSame(StreamInfo.empty(), refused.calls.get(1));
    }

    @Test
    public void positionsShowAsMinutesAndSecondsAndHoursOnceThereAreAny() {
        // Anything under a second truncates to 0:00, and seconds always take two digits.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3599000 ms keeps the m:ss form at 59:59, one second short of the hour form.
        assertEquals("59:59", TimeFormatter.format(3599000));
        // 3725000 ms is 1 h 2 min 5 s; once hours appear, minutes are padded to two digits.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void playlistRowsShowTheTracksAndReportClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty description on the first track and the FILE type on the second drive the
        // visibility checks below.
        Playlist playlist = new Playlist("p", "P", Arrays.asList(
                new AudioItem("a.mp3", "First", "", PlayerType.ASSET),
                new AudioItem("/sdcard/b.mp3", "Second", "Saved", PlayerType.FILE)));
        final List<Integer> clicked = new ArrayList<Integer>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.OnTrackClickListener() {
                    @Override
                    public void onTrackClick(int position) {
                        clicked.add(position);
                    }
                }, null, playlist, R.layout.audio_list_row_radio5551);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // A RecyclerView creates its rows only once measured and laid out; 480 by 800 leaves room
        // for both.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("First", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        // An empty description hides its view rather than showing blank text.
        assertEquals(View.GONE, first.findViewById(R.id.row_description).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.row_cached).getVisibility());
        assertEquals("Saved",
                ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        // The FILE track's row shows the cached mark, while the ASSET row hides it.
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_cached).getVisibility());
        second.performClick();
        // A click reports the adapter position, 1 for the second row.
        assertEquals(Arrays.asList(1), clicked);

        // The same adapter fills a ListView's rows.
        View row = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("Second", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
    }
}
