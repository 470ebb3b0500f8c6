/*
 * Runs three section screens against their real playlist manager, player and cache services, with
 * ServicePump delivering every started or bound service, a local server for remote tracks, and a
 * fixed 1000 ms media duration. Every screen runs the same scenario. It opens while its manager's
 * status reads LOADING, then a LOAD finds no saved file, so the manager expands the section's
 * arrays, saves them and fills the list. The scenario then downloads a remote row, plays a tapped
 * row, and opens the track-info dialog with metadata registered for the asset. A separate test
 * opens the track-info dialog with no track chosen.
 */
package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The section screens Audio498327, Audio498329 and Audio526437 with the real services behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicePump.BindingShadow.class)
public class SectionScreensTest {
    private static final String PREFIX = "com.mivorio.dev794332.app934587.";
    private ServicePump pump;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The server must be running before any screen loads, because the section's remote entry
        // is fetched from it.
        server = ServicePump.serveAssets();
        // Must come before any activity is built: its constructor resets the broadcast manager and
        // cache map and sets itself as the target for bindService.
        pump = new ServicePump();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each openFd gives a new descriptor; an asset is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void audio498327() throws Exception {
        listsPlaysAndShowsTrackInfo(Audio498327.class);
    }

    @Test
    public void audio498329() throws Exception {
        listsPlaysAndShowsTrackInfo(Audio498329.class);
    }

    @Test
    public void audio526437() throws Exception {
        listsPlaysAndShowsTrackInfo(Audio526437.class);
    }

    /**
     * Opened while its manager is loading, the screen takes the list the manager gives it: none is
     * saved, so the manager expands the section's arrays and saves them. A remote row downloads, a
     * tapped track plays; the context menu shows the asset's tags.
     */
    private void listsPlaysAndShowsTrackInfo(Class<? extends Activity> screen) throws Exception {
        String section = screen.getSimpleName();
        String manager = PREFIX + section + ".PlaylistManager";
        // commit writes synchronously, so the screen sees LOADING at create and waits instead of
        // setting an adapter.
        pump.app.getSharedPreferences(manager, 0).edit().putString("STATUS", "LOADING").commit();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        pump.run();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertNull(list.getAdapter());

        // Names the manager class explicitly and starts it through the application, so pump.run
        // delivers it with onStartCommand.
        pump.app.startService(new Intent(manager + ".action.LOAD").setClassName(pump.app, PREFIX + section + "_PlaylistManager")
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", section + "_playlist.json"));
        pump.run();
        assertTrue(pump.app.getFileStreamPath(section + "_playlist.json").exists());
        assertEquals("Low tone", text(row(list, 0), R.id.title));
        assertEquals("High tone", text(row(list, 1), R.id.title));
        // Row 2 is the remote track loaded from the local server.
        assertEquals("Fetched high tone", text(row(list, 2), R.id.title));
        // A remote row's Download keeps the track in the offline cache.
        ServicePump.pick(row(list, 2), 12);
        pump.run();
        // The cache is keyed by the track's full URL on the local server.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached("http://127.0.0.1:8734/" + section + "/high.wav"));

        row(list, 1).performClick();
        pump.run();
        // The player instance the row click started, taken from the pump instead of created anew.
        AudioService player = pump.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("High tone", player.getNowPlayingText());
        // The list its manager expanded still names the screen that the notification opens.
        assertEquals(screen.getName(), shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent()
                .getComponent().getClassName());

        // Registers the artist and the album for this asset's data source. No year is registered,
        // which is why the year heading is hidden below.
        AssetFileDescriptor asset = pump.app.getAssets().openFd(section + "/high.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        trackInfo(list, 1);
        // With a track chosen, the info appears in dialog 2, and dialog 3 is never created.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("High tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals("A short tone at 880 Hz", text(info, R.id.description_text));
    }

    /** Dialog 3 with no track, as Android restores it in a recreated screen, ends in a toast. */
    @Test
    public void trackInfoWithoutATrackEndsInAToast() {
        Activity activity = Robolectric.buildActivity(Audio526437.class).setup().get();
        // Dialog 3 is opened directly, with no track chosen.
        activity.showDialog(3);
        pump.run();
        assertEquals(pump.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /**
     * Finds the context entry by its title string and clicks every match. If no entry matches,
     * nothing is clicked and the later dialog checks fail.
     */
    private void trackInfo(RecyclerView list, int position) {
        row(list, position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (pump.app.getString(R.string.audio_context_menu_track_info).equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        pump.run();
    }

    private static View row(RecyclerView list, int position) {
        // Unlike ServicePump.row this does not scroll. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, which throws here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
