/*
 * Tests the audio cache service and the downloader it starts, over a local HTTP server. The server
 * serves a full track, an HTML page, a 404 and a large body that stalls after its first third.
 * Service starts are not run by the framework. Instead pump() hands each recorded start to a
 * service instance built lazily by service(). It also idles each IntentService worker looper and
 * the main looper, until no start is left. AsyncTasks run inline and the local broadcast singleton
 * is reset, so outcomes stay deterministic. A receiver records which end broadcasts the downloader
 * sends.
 */
package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix for every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev794332.app934587";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * 5000 zero bytes. The cached file must match them byte for byte.
     */
    private static final byte[] SONG = new byte[5000];
    /**
     * 3 << 20 is 3145728 bytes, so the stalled handler first sends BIG / 3 = 1048576 bytes.
     */
    private static final int BIG = 3 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * partSent tells the test that the first third is out. release lets the handler send the rest
     * once the cancel has been issued.
     */
    private final CountDownLatch partSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private final List<String> downloaderEnds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the blocked /big.mp3 handler from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SONG.length);
            ex.getResponseBody().write(SONG);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // An HTML content type on a .mp3 path, used to check that a wrong type ends in ERROR.
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("<p/>".getBytes());
            ex.close();
        });
        server.createContext("/missing.mp3", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // Sends a third, then waits until the test has cancelled before sending the rest.
        server.createContext("/big.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, BIG);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[BIG / 3]);
                out.flush();
                partSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[BIG - BIG / 3]);
            } catch (Exception e) {
                // the client hung up after cancelling
            }
        });
        server.start();
        // AsyncTasks run on the calling thread, so their results are in place when pump() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the published cache maps for both file names, so no test sees an earlier test's
        // entries.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap("other.dat", null);
        // The singleton would keep the receivers of earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter ends = new IntentFilter(P + ".FileDownloader.broadcast.CANCELLED");
        ends.addAction(P + ".FileDownloader.broadcast.ERROR");
        ends.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, e.g. ".broadcast.CANCELLED" becomes
                // "CANCELLED".
                downloaderEnds.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, ends);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds one service per class name, created with the first intent for it. Later starts reuse
     * that instance, so state persists across starts.
     */
    private Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                @SuppressWarnings("unchecked")
                Class<Service> cls = (Class<Service>) Class.forName(name);
                services.put(name, Robolectric.buildService(cls, intent).create().get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return services.get(name);
    }

    /**
     * Registers the instance under its class name, so pump() delivers the starts to this instance
     * rather than building a second one.
     */
    private AudioCacheService startCacheService() {
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class.getName(), acs);
        return acs;
    }

    /**
     * Plays the device: hands each recorded service start to its service's onStartCommand, lets
     * the IntentService workers finish and the main looper deliver the local broadcasts, until no
     * start is left.
     */
    private void pump() {
        Intent intent;
        do {
            for (Service s : services.values()) {
                if (s instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null)
                service(intent).onStartCommand(intent, 0, 1);
        } while (intent != null);
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(P + ".AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + ".extra.FROM_URI", uri);
    }

    private PendingIntent play() {
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
    }

    /**
     * Reports true if the autoplay PendingIntent was sent at any point, since the check scans
     * every broadcast so far.
     */
    private boolean played() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(i.getAction()))
                return true;
        }
        return false;
    }

    @Test
    public void downloadIsCachedSavedLoadedAndDeleted() throws Exception {
        AudioCacheService acs = startCacheService();
        acs.setCurrentFile(CACHE_FILE);
        String uri = url("/song.mp3");
        app.startService(cacheIntent("DOWNLOAD", uri)
                .putExtra(P + ".extra.AUTOPLAY", true)
                .putExtra(P + ".extra.AUTOPLAY_INTENT", play()));
        pump();

        // Downloads are stored under files/audio in the app's storage.
        File file = new File(acs.getCachePath(uri));
        assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(acs.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(uri).state);
        assertTrue(played());
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // A request for a track already in the cache neither downloads nor enters the foreground.
        acs.startDownload(uri, false, false, null);
        pump();
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertEquals(CacheItem.CacheState.READY, acs.getItem(uri).state);

        // A new process: the service and the published maps are gone, the cache file stays.
        acs.onDestroy();
        pump();
        // Clearing the published map forces the new service to read its entries back from the
        // cache file.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService loaded = startCacheService();
        loaded.setCurrentFile(CACHE_FILE);
        pump();
        assertTrue(loaded.isCached(uri));
        assertEquals(file.getPath(), loaded.getCachePath(uri));

        app.startService(cacheIntent("DELETE", uri));
        pump();
        assertFalse(file.exists());
        assertFalse(loaded.isCached(uri));

        // Offline, a download request is refused and the service stays out of the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Returns false when there is no active network.
        assertFalse(loaded.queueDownload(uri));
        assertNull(shadowOf(loaded).getLastForegroundNotification());
    }

    @Test
    public void aDownloadAskedForBeforeAnyCacheFileIsKeptInTheFirstOne() {
        AudioCacheService acs = startCacheService();
        String uri = url("/song.mp3");
        // Queued before any cache file is set. The entry must still land in the first file set
        // afterwards.
        acs.queueDownload(uri);
        acs.setCurrentFile(CACHE_FILE);
        pump();
        assertTrue(acs.isCached(uri));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        AudioCacheService acs = startCacheService();
        acs.setCurrentFile(CACHE_FILE);
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = url(path);
            // Both URLs are accepted for queueing. The failure only shows once the transfer runs.
            assertTrue(acs.queueDownload(uri));
            pump();
            // The path is the failure message, so a failing assert names which URL broke.
            assertEquals(path, CacheItem.CacheState.ERROR, acs.getItem(uri).state);
            assertFalse(path, new File(acs.getCachePath(uri)).exists());
            assertFalse(acs.isCached(uri));
        }
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void cancelMidTransferEndsCancelledOnce() throws Exception {
        AudioCacheService acs = startCacheService();
        acs.setCurrentFile(CACHE_FILE);
        pump();
        String uri = url("/big.mp3");
        acs.queueDownload(uri);
        // The downloader start is taken and delivered by hand instead of through pump(), so the
        // test can cancel while the transfer is blocked.
        Intent download = shadowOf(app).getNextStartedService();
        Service downloader = service(download);
        downloader.onStartCommand(download, 0, 1);
        // Waits until the first third has been sent, so the cancel lands mid-transfer.
        assertTrue(partSent.await(10, TimeUnit.SECONDS));

        // A cancel of another download leaves this one running.
        downloader.onStartCommand(new Intent(P + ".FileDownloader.action.CANCEL").putExtra(P + ".extra.FROM_URI", url("/song.mp3")), 0, 2);
        acs.cancelDownload(uri);
        // cancelDownload records a start for the downloader, delivered with start id 3.
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 3);
        // Lets the handler go on. It either finishes writing or sees the closed connection.
        release.countDown();
        pump();
        // A cancel without extras, with no download left to stop, reports nothing.
        downloader.onStartCommand(new Intent(P + ".FileDownloader.action.CANCEL"), 0, 4);
        pump();

        assertEquals(CacheItem.CacheState.CANCELLED, acs.getItem(uri).state);
        // Exactly one end broadcast, CANCELLED, and no ERROR, across all four cancel starts.
        assertEquals("[CANCELLED]", downloaderEnds.toString());
        assertFalse(new File(acs.getCachePath(uri)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedThereThenAutoplays() throws Exception {
        AudioCacheService acs = startCacheService();
        acs.setCurrentFile(CACHE_FILE);
        pump();
        String uri = url("/song.mp3");
        acs.startDownload(uri, false, true, play());
        // The current file changes before the download runs. The finished entry must go to the
        // file that was current when it was asked for.
        acs.setCurrentFile("other.dat");
        pump();

        assertTrue(played());
        // The new current map does not hold the track.
        assertFalse(acs.isTracked(uri));
        // Reads the saved file from disk to show the entry and its path were written there.
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath(CACHE_FILE));
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }
}
