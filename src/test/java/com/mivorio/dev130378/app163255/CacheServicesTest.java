/*
 * Runs AudioCacheService against a local HttpServer that serves a good mp3 file, one labelled
 * text/html and one answering 500. Services that the cache service starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver) are only queued by Robolectric, so runStartedServices takes
 * each queued intent, builds that service, calls onHandleIntent on the test thread and idles the
 * main looper. The recorder keeps every broadcast of the five actions, and tests read the last one
 * of an action. The in-memory cache map for CACHE_FILE is cleared through putCacheMap in tearDown,
 * and in the restart test to stand in for a new process. The last test sets a ringtone from a
 * cached track through SetRingtoneService.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Downloads to the cache, the cache file, and sounds set from tracks. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * The cache file the screens select; its map is what tearDown and the restart test clear.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * These bytes are not real audio; the tests only check that they arrive byte for byte and are
     * served as audio/mpeg.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs inline on the calling thread, so a task is done before the step that
        // started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; base is built from the bound port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", AUDIO);
        // A 200 status but an HTML content type, so only the type can make this download fail.
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        // An audio type but a 500 status, so only the status can make this download fail.
        serve("/broken.mp3", 500, "audio/mpeg", "no".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DELETED,
                AudioCacheService.ACTION_ERROR, SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR })
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Built after the recorder is registered; startCache clears what its loading broadcast, so
        // each test starts with an empty list.
        cache = startCache();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Without this the next test would start with this test's cache entries still in memory.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        server.stop(0);
    }

    private void serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length given makes a fixed-length response, and it must be sent before the body
            // is written.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** A cache service with the screens' cache file selected, as they do once bound. */
    private ServiceController<AudioCacheService> startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Selecting the file starts loading its map; the loader runs in runStartedServices before
        // the broadcasts are cleared.
        controller.get().selectFile(CACHE_FILE);
        runStartedServices();
        broadcasts.clear();
        return controller;
    }

    /** Runs the work of every service the cache service started, and delivers its broadcasts. */
    private void runStartedServices() {
        Intent intent;
        // Runs until the queue is empty, so a service started by one run here is picked up in the
        // same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Called directly rather than on the IntentService worker thread, so the work is
                // finished when this line returns.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            }
            // Idled after each service, so main-thread callbacks and broadcasts from one run land
            // before the next queued intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void send(String action, String uri) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra("com.mivorio.dev130378.app163255.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev130378.app163255.extra.AUTOPLAY", false);
        // Every command uses start id 1.
        cache.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Keeps the last match, so a repeated action gives its newest intent; null when the action
        // never came.
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    private Intent setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        // An empty folder name for the sound file.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Runs the service's work on the test thread and then idles, so its broadcast is recorded
        // on return.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    @Test
    public void downloadStoresTheFileMarksItCachedAndBroadcasts() throws Exception {
        String uri = base + "/song.mp3";
        send(AudioCacheService.ACTION_DOWNLOAD, uri);

        AudioCacheService service = cache.get();
        // getCachedPath gives where the file lies; the download must have written exactly AUDIO
        // there.
        File file = new File(service.getCachedPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.hasCachedFile(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        Intent downloaded = lastBroadcast(AudioCacheService.ACTION_DOWNLOADED);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The broadcast carries the file's absolute path under EXTRA_TO_PATH.
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // Delete must remove both the file and the map entry and report DELETED with the same uri.
        send(AudioCacheService.ACTION_DELETE, uri);

        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(uri));
        assertEquals(uri, lastBroadcast(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void downloadOfAFileAlreadyCachedEndsItsForegroundNotification() {
        String uri = base + "/song.mp3";
        send(AudioCacheService.ACTION_DOWNLOAD, uri);
        // A second download of a uri already cached is expected to stop the service's foreground
        // state.
        send(AudioCacheService.ACTION_DOWNLOAD, uri);

        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void cacheMapIsSavedAndLoadedBackAcrossARestart() {
        String uri = base + "/song.mp3";
        send(AudioCacheService.ACTION_DOWNLOAD, uri);
        String path = cache.get().getCachedPath(uri);
        // Destroying the service is expected to queue a save of the map, which runStartedServices
        // then runs.
        cache.destroy();
        runStartedServices();
        // A new process: nothing of the cache is left in memory.
        AudioCacheService.putCacheMap(CACHE_FILE, null);

        // The new service can only know the file from the map loaded back from CACHE_FILE, and
        // must give the same path.
        cache = startCache();

        assertTrue(cache.get().hasCachedFile(uri));
        assertEquals(path, cache.get().getCachedPath(uri));
    }

    @Test
    public void unacceptableContentTypeOrFailingServerGivesTheErrorBroadcast() {
        // Each bad uri must give an ERROR broadcast, no DOWNLOADED broadcast, the ERROR state and
        // no cached file.
        for (String uri : new String[] { base + "/page.mp3", base + "/broken.mp3" }) {
            broadcasts.clear();
            send(AudioCacheService.ACTION_DOWNLOAD, uri);

            assertNotNull(uri, lastBroadcast(AudioCacheService.ACTION_ERROR));
            assertNull(uri, lastBroadcast(AudioCacheService.ACTION_DOWNLOADED));
            assertEquals(CacheItem.CacheState.ERROR, cache.get().getCacheItem(uri).state);
            assertFalse(cache.get().hasCachedFile(uri));
        }
    }

    @Test
    public void cachedFileIsSetAsRingtone() throws Exception {
        String uri = base + "/song.mp3";
        send(AudioCacheService.ACTION_DOWNLOAD, uri);
        // Only the cached copy is left to take the track from.
        server.stop(0);

        setSound(new AudioItem(uri, "Song", null, PlayerType.URL), RingtoneManager.TYPE_RINGTONE);

        assertNotNull(lastBroadcast(SetRingtoneService.ACTION_RINGTONE_SET));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            // The buffer is one byte longer than AUDIO, so a copy with extra bytes could read past
            // AUDIO.length and fail the count.
            byte[] copy = new byte[AUDIO.length + 1];
            assertEquals(AUDIO.length, in.read(copy));
        }
    }
}
