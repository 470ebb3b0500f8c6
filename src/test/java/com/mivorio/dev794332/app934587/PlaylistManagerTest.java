/*
 * Drives Audio526423_PlaylistManager by calling onHandleIntent directly, then idles the main
 * looper so its local broadcasts reach a receiver that logs each one as "NAME STATUS". A local
 * HTTP server serves src/main/assets so that a remote track in the section's arrays downloads for
 * real. The server can block on a latch, which lets the cancel test catch an EXPAND in the middle
 * of its work. setUp publishes a template list that holds only the playlist id; EXPAND fills it
 * from resource arrays and SAVE writes it to FILE. The last test repeats a queued cancel on every
 * section's manager.
 */
package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/** Audio526423_PlaylistManager run through its intents on the section's real arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and the name.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.";
    /**
     * The extra keys carry no section name, so the same keys serve every manager in the last test.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app934587.PlaylistManager.extra.";
    /**
     * The internal-storage file that both save and load use.
     */
    private static final String FILE = "Audio526423_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    /**
     * Released by the first HTTP request, so the cancel test knows the EXPAND has reached the
     * download.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * While stall is set, keeps the server handler waiting inside the request until the test
     * releases it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the test thread and read on the server's handler thread.
     */
    private volatile boolean stall;
    private HttpServer server;
    private Audio526423_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // Serves src/main/assets at the address the section's "playlist" entry names.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8734), 0);
        // The request path is resolved under the relative path src/main/assets, so the tests must
        // run with the module directory as the working directory.
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                if (stall) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still serves the file.
                Thread.currentThread().interrupt();
            }
            byte[] body = Files.readAllBytes(Paths.get("src/main/assets" + exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only create() runs here, so nothing is queued. Intents reach the manager only through
        // handle or onStartCommand.
        manager = Robolectric.buildIntentService(Audio526423_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if every category it carries is listed in the filter, so
        // DEFAULT is added to let the manager's broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Adding 10 also strips "broadcast.". For example,
                // ".../broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is logged as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // What the screen publishes before it asks for EXPAND.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        // Only the id is set, so the template has no tracks. The cancel test relies on it still
        // being empty.
        template.id = "Audio526423/playlist_934587_794332_526423";
        Audio526423_PlaylistManager.setCurrentPlaylist(template.build());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The four resource arrays the manager expands into tracks, plus the file to save to. With
     * SAVE_AFTER_EXPANDING set, one intent produces both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
     */
    private Intent expand() {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio526423_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio526423_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio526423_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio526423_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Runs the intent on the test thread, then idles the main looper to deliver the broadcasts it
     * posted. The returned list is the shared field, so its contents are replaced by the next
     * call.
     */
    private List<String> handle(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void expandsSavesAndLoadsBackTheSectionsList() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // The player on the unexpanded list takes up the expanded one.
        service.setPlaylist(Audio526423_PlaylistManager.getCurrentPlaylist());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(expand()).toString());
        Playlist expanded = Audio526423_PlaylistManager.getCurrentPlaylist();
        // The expanded list is the same object the player now holds, so the manager passed its
        // result on to the player that held the template.
        assertSame(expanded, service.getPlaylist());
        assertEquals(4, expanded.size());
        assertEquals("Audio526423", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        // Track 1 points at the local server, so its URL is built from the section folder and the
        // file name.
        assertEquals("http://127.0.0.1:8734/Audio526423/rise.wav", expanded.getUrl(1));
        assertEquals("Falling tone", expanded.getItem(2).title);

        // FILE was saved before the index moved to 2. An index of 2 in the loaded list can
        // therefore only come from the list already held in memory.
        expanded.setCurrentIndex(2);
        service.setPlaylist(expanded);
        assertEquals("[PLAYLIST_LOADED]", handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)).toString());
        Playlist loaded = Audio526423_PlaylistManager.getCurrentPlaylist();
        // The load builds a new object, yet it matches the held list in identity and track order,
        // and it replaces that list in the player.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertSame(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH, Audio526423_PlaylistManager.getStatus(app));
        controller.destroy();
    }

    @Test
    public void reportsAMissingOrStaleListAsNotLoaded() throws Exception {
        Intent load = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE);
        // The first LOAD finds no file and reports NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(load).toString());
        Playlist old = Audio526423_PlaylistManager.getCurrentPlaylist();
        // Sets the timestamp 25 hours back (90,000,000 ms), old enough for the manager to report
        // the saved file as STALE.
        old.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        new Playlist.PlaylistFile(old).save(app, FILE);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(load).toString());
        // The intent from createLoadIntent loads the same file that the plain LOAD rejected as
        // stale.
        assertEquals("[PLAYLIST_LOADED]", handle(Audio526423_PlaylistManager.createLoadIntent(app, FILE)).toString());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // The EXPAND runs on its own thread so the test thread can send CANCEL while the download
        // is blocked.
        stall = true;
        Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
        worker.start();
        requested.await();
        // Delivered while the worker is still inside onHandleIntent. The test expects it to take
        // effect without waiting for that call to finish.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        // Only now does the download complete, so the manager sees the cancel after its network
        // work is done.
        release.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR CANCELLED_EXPANDING]", received.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio526423_PlaylistManager.getStatus(app));
        // The cancelled EXPAND left the template unchanged, with no tracks.
        assertEquals(0, Audio526423_PlaylistManager.getCurrentPlaylist().size());
    }

    /** Each section's manager: an EXPAND still queued when a CANCEL comes ends as cancelled, once. */
    @Test
    public void anExpandQueuedBehindACancelReportsTheCancelOnce() throws Exception {
        // One id-only list serves every section. Audio526425 is handed it through
        // setSharedPlaylist instead of setCurrentPlaylist.
        Playlist template = Audio526423_PlaylistManager.getCurrentPlaylist();
        Audio498327_PlaylistManager.setCurrentPlaylist(template);
        Audio498329_PlaylistManager.setCurrentPlaylist(template);
        Audio498331_PlaylistManager.setCurrentPlaylist(template);
        Audio498333_PlaylistManager.setCurrentPlaylist(template);
        Audio526425_PlaylistManager.setSharedPlaylist(template);
        Audio526437_PlaylistManager.setCurrentPlaylist(template);
        for (String section : new String[] {"Audio498327", "Audio498329", "Audio498331", "Audio498333", "Audio526423", "Audio526425", "Audio526437"}) {
            String prefix = "com.mivorio.dev794332.app934587." + section + ".PlaylistManager.";
            IntentFilter error = new IntentFilter(prefix + "broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            List<String> errors = new ArrayList<>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            }, error);
            // Building with the EXPAND intent queues it at create. The CANCEL that follows arrives
            // before handleIntent processes that queued EXPAND.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(
                    Class.forName("com.mivorio.dev794332.app934587." + section + "_PlaylistManager").asSubclass(IntentService.class),
                    new Intent(prefix + "action.EXPAND")).create();
            controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            controller.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // The section name is the assertion message, so a failure names the manager. Exactly
            // one ERROR must arrive.
            assertEquals(section, "[CANCELLED_EXPANDING]", errors.toString());
            // The status is kept in shared preferences named by the prefix without its trailing
            // dot, under the key "STATUS".
            assertEquals(section, "CANCELLED_EXPANDING", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        }
    }
}
