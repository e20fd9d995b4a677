/*
 * Exercises AudioCacheService end to end against an HTTP server on the local host. Each test sends
 * action intents, then await repeatedly runs every service the app has started and drains the main
 * looper until the expected local broadcast arrives. One receiver registered in setUp collects all
 * broadcasts in a single list. The helpers filter that list by action and by the file extra, so
 * the assertions can check both the order of status changes and how many broadcasts of a kind
 * came. Service instances are kept per class across calls, which lets a later intent reach the
 * same cache state.
 */
package com.mivorio.dev844351.app978841;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs, sent to it as intents the way the pages send them. The test plays the
 * system's part: it runs each service that was started (the downloader, loader and saver work on
 * their own threads) and lets the main looper deliver the local broadcasts. Files are served from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.mivorio.dev844351.app978841.AudioCache.broadcast.";
    /**
     * Each index is written as a byte in setUp, so a file saved out of order or cut short no
     * longer matches.
     */
    private static final byte[] TRACK = new byte[50000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Filled as the main looper delivers broadcasts, and read only through received.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Maps a class name to the one instance runStartedServices created, so later intents reach the
     * same service and tearDown can destroy each one.
     */
    private final Map<String, Service> running = new HashMap<>();
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mp3 get TRACK as audio/mpeg and anything else a small HTML page. A
            // path starting with /missing answers 404 but still sends its body, so /missing.mp3
            // fails on the status, not on the type.
            byte[] body = path.endsWith(".mp3") ? TRACK : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach the list; a result the service sends under another
        // name would never be seen.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if the filter holds each of its categories, so broadcasts sent
        // with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The local broadcast manager outlives the test, so what was registered with it is taken off. */
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service service : running.values()) {
            service.onDestroy();
        }
    }

    /** Sends an intent to AudioCacheService as the pages do. */
    private void send(String action, String extra, String value) {
        // The action prefix plus the given name forms the service's action, and the explicit class
        // makes this a start of AudioCacheService itself.
        Intent intent = new Intent("com.mivorio.dev844351.app978841.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        app.startService(intent);
    }

    /** The system's part: every started service gets its intent; one instance per service class. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // The loop drains every queued start, including starts queued by a service it has just
        // run. Work the cache service hands to its helpers is therefore started in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            if (service == null) {
                // The first intent for a class builds and creates the service; onStartCommand then
                // runs for each intent, with startId counting up across all services.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of about 5 ms, so a missing broadcast fails after roughly five
        // seconds. Each round starts queued services, delivers pending broadcasts and leaves the
        // worker threads time to run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checked again after the loop, so a timeout fails here instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private Intent awaitBroadcast(String name, int count) throws Exception {
        // count is 1-based: with count 2 the call waits for a second broadcast of that name and
        // returns it.
        await(() -> received(name).size() >= count);
        return received(name).get(count - 1);
    }

    private List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> statusChanges(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE")) {
            // Only this uri's status changes are kept, in arrival order, so each test sees one
            // file's sequence.
            if (uri.equals(intent.getStringExtra("com.mivorio.dev844351.app978841.extra.FILE"))) {
                states.add(intent.getStringExtra("com.mivorio.dev844351.app978841.extra.STATUS"));
            }
        }
        return states;
    }

    private String download(String uri) throws Exception {
        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        // Waiting for one more DOWNLOADED than already seen lets download be called several times
        // in one test; with none seen yet, it waits for the first.
        Intent downloaded = awaitBroadcast("DOWNLOADED", received("DOWNLOADED").size() + 1);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
        String uri = base + "/music/track.mp3";
        String path = download(uri);

        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(app.getFilesDir().getPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(uri));

        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        Intent again = awaitBroadcast("ALREADY_IN_CACHE", 1);
        assertEquals(uri, again.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, again.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The fourth status for this uri, after the three of the first download, is READY when the
        // repeat finds the file cached; no second DOWNLOADED is sent.
        assertEquals("READY", statusChanges(uri).get(3));
        assertEquals(1, received("DOWNLOADED").size());
        AudioCacheService service = (AudioCacheService) running.get(AudioCacheService.class.getName());
        // With nothing left to download, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportErrorWithTheirMessage() throws Exception {
        String missing = base + "/missing.mp3";
        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, missing);
        Intent error = awaitBroadcast("ERROR", 1);
        // The message carries the HTTP status line of the failed response.
        assertEquals("HTTP 404 Not Found", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statusChanges(missing));

        // A page instead of audio is refused (the service names text/html unacceptable).
        String page = base + "/page.html";
        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, page);
        error = awaitBroadcast("ERROR", 2);
        assertEquals("Unacceptable content type text/html", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        AudioCacheService service = (AudioCacheService) running.get(AudioCacheService.class.getName());
        // The refused page leaves no file at the path the service would have used for it.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertEquals(0, received("DOWNLOADED").size());

        // Without a network no download starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = base + "/offline.mp3";
        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, offline);
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        // The item was never added, and no status of any kind was sent for it.
        assertFalse(service.hasItem(offline));
        assertEquals(List.of(), statusChanges(offline));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);

        send("DELETE", AudioCacheService.EXTRA_FROM_URI, uri);
        Intent deleted = awaitBroadcast("DELETED", 1);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        AudioCacheService service = (AudioCacheService) running.get(AudioCacheService.class.getName());
        assertFalse(service.isDownloaded(uri));
        // The delete brings a fourth status, READY, after the three of the download.
        assertEquals("READY", statusChanges(uri).get(3));
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);
        send("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        assertEquals("test_cache.dat", awaitBroadcast("SAVED", 1).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A new process: the old service is gone and no map is in memory.
        running.remove(AudioCacheService.class.getName()).onDestroy();
        AudioCacheService.putCache("test_cache.dat", null);

        // Bound as the pages bind it, which makes the file current and loads it.
        Service created = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class.getName(), created);
        // onBind returns a LocalBinder whose reference leads to the service instance, the way the
        // pages reach it.
        AudioCacheService fresh = (AudioCacheService) ((LocalBinder) created.onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
        fresh.switchToFile("test_cache.dat");
        // Right after switchToFile the item isn't there yet; loading has finished only when LOADED
        // arrives, and only then do the checks below hold.
        assertFalse(fresh.hasItem(uri));
        assertEquals("test_cache.dat", awaitBroadcast("LOADED", 1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(fresh.isDownloaded(uri));
        assertEquals(path, fresh.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(uri).state);

        // LOAD_CACHE with no file name loads the current file again.
        send("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "");
        // Awaiting the second LOADED makes sure the reload has finished before the item is
        // checked.
        awaitBroadcast("LOADED", 2);
        assertTrue(fresh.isDownloaded(uri));
    }
}
