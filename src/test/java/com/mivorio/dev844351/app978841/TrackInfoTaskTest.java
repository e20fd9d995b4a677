/*
 * Runs each track-info task as the pages do, against a StreamServer on a free loopback port that
 * serves the tagged test MP3 and a settable status page, and checks what reaches the callbacks.
 * Before each test the asset bytes are read and the server is started; after it the server is
 * stopped. Each test executes a task and then calls finish, which waits for the background work
 * and drains the main looper so the callbacks have run before the assertions. The shared listener
 * records each report as [result, uri, metadata].
 */
package com.mivorio.dev844351.app978841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The track-info tasks as the pages start them, against the stream-server stub and the test MP3s. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** The shared test MP3 (ID3v2.3: "Test Tone", "Test Artist", "Test Album", 2020). */
    private static final String TAGGED_ASSET = "audio542366/tagged.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StreamServer server;
    private String base;
    private byte[] tagged;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every one.
     */
    private final List<Object[]> reports = new ArrayList<>();
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfoLoaded(boolean result, String uri, TrackMetadata metadata) {
            reports.add(new Object[] {result, uri, metadata});
        }
    };

    @Before
    public void startServer() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(TAGGED_ASSET)) {
            tagged = in.readAllBytes();
        }
        // Port 0 keeps tests off the default port 8000 and away from each other; base is the
        // server root, whose /7.html is the status page.
        server = new StreamServer(0, tagged);
        base = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the background part, then runs the main-thread part (the report). */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // A task still running after 20 seconds makes get throw TimeoutException, which fails
            // the test.
            task.get(20, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            // a cancelled task reports nothing
        }
        // The report is the main-thread part, so without draining the looper here no report would
        // be recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails on a missing report and on a duplicate one.
     */
    private Object[] onlyReport() {
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    @Test
    public void liveStreamStatusIsReadFromTheServersStatusPage() throws Exception {
        // The status line becomes "3,1,7,100,5,128,Band - Song, live"; the assertions below expect
        // the title to keep its comma, so the title is all that follows the sixth comma.
        server.setStatus(3, 1, 7, 100, 5, 128, "Band - Song, live");
        MetadataLoadTask task = new MetadataLoadTask(listener);
        task.execute(base);
        finish(task);

        Object[] report = onlyReport();
        assertEquals(true, report[0]);
        assertEquals(base, report[1]);
        TrackMetadata metadata = (TrackMetadata) report[2];
        assertEquals("Band - Song, live", metadata.getSongTitle());
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(7, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
    }

    @Test
    public void liveStreamFailuresReachTheListenersWithCodeAndRawResponse() throws Exception {
        final List<Object> results = new ArrayList<>();
        MetadataLoadTask.ResultListener resultListener = new MetadataLoadTask.ResultListener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String response, int code) {
                results.add(code);
                results.add(response);
            }
        };

        // A 404 must reach onError with code -1 and the body unchanged.
        server.setStatusPage(404, "<html>no such stream</html>");
        MetadataLoadTask task = new MetadataLoadTask(resultListener);
        task.execute(base);
        finish(task);
        // the error first, then the (empty) result, which closes the helpers' progress dialog
        assertEquals(-1, results.get(0));
        assertEquals("<html>no such stream</html>", results.get(1));
        // assertSame checks that the result is the very instance empty() returns.
        assertSame(TrackMetadata.empty(), results.get(2));

        // Cleared so the second case's entries start again at index 0.
        results.clear();
        // Status 200 with a body that holds no comma-separated status line gives code -3 instead.
        server.setStatusPage(200, "<html><body>not a status line</body></html>");
        task = new MetadataLoadTask(resultListener);
        task.execute(base);
        finish(task);
        assertEquals(-3, results.get(0));
        assertEquals("<html><body>not a status line</body></html>", results.get(1));
        assertSame(TrackMetadata.empty(), results.get(2));
    }

    @Test
    public void assetTagIsReadFromTheAssetsDescriptor() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(TAGGED_ASSET);
        AssetMetadataTask task = new AssetMetadataTask(listener, "tagged.mp3");
        task.execute(descriptor);
        finish(task);

        Object[] report = onlyReport();
        assertEquals(true, report[0]);
        // The reported uri is the name given to the constructor, not anything taken from the
        // descriptor.
        assertEquals("tagged.mp3", report[1]);
        assertEquals("Test Tone", ((TrackMetadata) report[2]).getSongTitle());
    }

    @Test
    public void remoteTagGoesToTheInfoCallback() throws Exception {
        final List<TrackInfo> found = new ArrayList<>();
        final List<String> runs = new ArrayList<>();
        RemoteMetadataTask task = new RemoteMetadataTask(new InfoCallback() {
            @Override
            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                found.add(trackInfo);
            }
        }, () -> runs.add("noTag"), () -> runs.add("failed"));
        // remote.mp3 is neither /7.html nor a .m3u path, so the server answers with the tagged MP3
        // bytes.
        task.execute(base + "remote.mp3");
        finish(task);

        assertTrue(runs.isEmpty());
        assertEquals(1, found.size());
        assertEquals("Test Artist", found.get(0).artist);
        assertEquals("Test Album", found.get(0).album);
        assertEquals("2020", found.get(0).year);
    }

    @Test
    public void fileWithoutTagOrUnreadableEndsWithoutTagInfo() throws Exception {
        // the same audio without its tag (10-byte header + 0x73a bytes of frames and padding)
        File untagged = folder.newFile("untagged.mp3");
        // Skipping 10 + 0x73a = 10 + 1850 = 1860 bytes leaves the file starting right after the
        // tag.
        Files.write(untagged.toPath(), Arrays.copyOfRange(tagged, 10 + 0x73a, tagged.length));
        // The file is never created, so opening it fails.
        String missing = new File(folder.getRoot(), "missing.mp3").getPath();
        final List<String> runs = new ArrayList<>();
        InfoCallback found = trackInfo -> runs.add("found");
        RemoteMetadataTask task = new RemoteMetadataTask(found, () -> runs.add("noTag"), () -> runs.add("failed"));
        task.execute(untagged.getPath());
        finish(task);
        // An AsyncTask executes only once, so the second path needs a new task.
        task = new RemoteMetadataTask(found, () -> runs.add("noTag"), () -> runs.add("failed"));
        task.execute(missing);
        finish(task);
        // The order shows the tagless file ending in noTag and the missing file in failed, with
        // found never called.
        assertEquals(List.of("noTag", "failed"), runs);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        MetadataLoadTask task = new MetadataLoadTask(listener);
        task.execute(base);
        // Cancelled right after execute; finish swallows the CancellationException that get throws
        // for it.
        task.cancel(true);
        finish(task);
        assertTrue(reports.isEmpty());
    }
}
