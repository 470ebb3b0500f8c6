/*
 * Robolectric tests for the Audio498333 screen; each test starts the screen through an
 * ActivityController and then runs the service pump so the bound services act on the screen's
 * requests. Every source lasts 1000 ms. The controllers are kept in a list so tearDown can close
 * every screen a test opened, including the second one the mode test starts; the local asset
 * server is stopped too. Views are clicked, context entries are picked by group and row, and
 * results are read from the AudioService, the cache service, toasts, dialogs and started intents.
 */
package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio498333 section screen with its services pumped; the section lists two asset tones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicePump.BindingShadow.class)
public class Audio498333Test {
    private ServicePump pump;
    private HttpServer server;
    /**
     * Every controller started, in order; the last one is the current screen.
     */
    private final List<ActivityController<Audio498333>> screens = new ArrayList<>();
    private Audio498333 screen;

    @Before
    public void setUp() throws Exception {
        server = ServicePump.serveAssets();
        // Each source lasts 1000 ms, so the seek to 600 below falls inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        pump = new ServicePump();
    }

    private void start() {
        screens.add(Robolectric.buildActivity(Audio498333.class).setup());
        screen = screens.get(screens.size() - 1).get();
        // Only the pump runs after setup; the main looper clock is not moved on.
        pump.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (ActivityController<Audio498333> controller : screens) {
            // Pause, stop, destroy is the order the lifecycle needs after resume; each screen goes
            // through it once.
            controller.pause().stop().destroy();
        }
    }

    private AudioService service() {
        return pump.service(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void click(View view) {
        view.performClick();
        pump.run();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private List<String> rowMenu(int row) {
        return ServicePump.contextMenu(list().getChildAt(row));
    }

    /**
     * Picks the group's entry from the row's context menu, then lets the services act.
     */
    private void select(int group, int row) {
        ServicePump.pick(list().getChildAt(row), group);
        pump.run();
    }

    private String shared() {
        // Reads and removes the next started activity, so consecutive calls see successive shares.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() {
        start();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Fetched high tone", ((PlaylistAdapter) list().getAdapter()).getItem(2).title);
        assertEquals("No track", text(screen.findViewById(R.id.track_title)));

        click(list().getChildAt(1));
        assertTrue(service().isPlaying());
        assertEquals("High tone", text(screen.findViewById(R.id.track_title)));
        // While a track plays, the play control is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(screen.findViewById(R.id.pause));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.play));
        assertTrue(service().isPlaying());
        click(screen.findViewById(R.id.prev));
        // Prev from row 1 goes back to row 0.
        assertEquals("Low tone", text(screen.findViewById(R.id.track_title)));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        pump.run();
        assertEquals(600, service().getCurrentPosition());
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        // While its manager is loading, the screen waits for the list and has none.
        pump.app.getSharedPreferences("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        start();
        assertNull(list().getAdapter());
        click(screen.findViewById(R.id.next));
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchTheModesAndKeepThem() {
        start();
        // Repeat cycles off, one track, all tracks, off: one tap gives one track, and two more
        // bring it back to off.
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(screen.findViewById(R.id.indicator_repeat));
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle is recorded on the service's playlist itself.
        assertEquals(Playlist.PlayMode.SHUFFLE, service().getPlaylist().playMode);

        // A new screen, with a new service, builds its list in the kept modes.
        pump.services.clear();
        start();
        assertEquals(Playlist.PlayMode.SHUFFLE, service().getPlaylist().playMode);
        assertEquals(Playlist.RepeatMode.OFF, service().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsTheSectionThroughItsManagerAndShowsTheNewList() {
        start();
        // The section has a playlist entry, so its menu offers refresh.
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.share) != null && menu.findItem(R.id.refresh) != null);
        // The list as first built, kept to compare with the refreshed one.
        Playlist built = service().getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        pump.run();
        Playlist expanded = Audio498333_PlaylistManager.getCurrentPlaylist();
        // Refresh yields a new object that isSamePlaylist still matches.
        assertTrue(expanded != built && expanded.isSamePlaylist(built));
        // The adapter and the service both hold the refreshed list's own objects.
        assertSame(expanded.getItem(1), ((PlaylistAdapter) list().getAdapter()).getItem(1));
        assertSame(expanded, service().getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio498333_PlaylistManager.getStatus(pump.app));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndWithoutATrackSaysItHasNone() throws Exception {
        // Any descriptor becomes "asset@" plus its offset. The key below is built from the asset's
        // descriptor the same way, so it matches the source the screen sets for high.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = pump.app.getAssets().openFd("Audio498333/high.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        // Closed once the key is built, before the screen opens the asset itself.
        asset.close();
        start();

        select(6, 1);
        // Track info is managed dialog 2; dialog 3 is not created when the info loads.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("High tone", text(info.findViewById(R.id.title_text)));
        assertEquals("Tone Maker", text(info.findViewById(R.id.artist_text)));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone at 880 Hz", text(info.findViewById(R.id.description_text)));
        info.dismiss();

        // Dialog 3 opened with no track chosen shows the error toast and leaves no dialog behind.
        screen.showDialog(3);
        pump.run();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void shareSendsTheTrackOrElseTheAppsName() {
        start();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing and no row picked, the share text names the app.
        assertEquals("Listening to Mivorio Audio", shared());
        select(4, 1);
        assertEquals("Listening to High tone", shared());
        click(list().getChildAt(0));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Low tone", shared());
    }

    @Test
    public void notificationSoundAsksForStorageThenHandsTheTrackToTheRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // Group 2 is Set as notification sound, here on row 0; it asks for storage with request
        // code 2 and starts no service yet.
        select(2, 0);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(pump.app).peekNextStartedService());
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // peek leaves the intent queued; the extra names the section's asset folder.
        Intent intent = shadowOf(pump.app).peekNextStartedService();
        assertEquals("Audio498333", intent.getStringExtra("com.mivorio.dev794332.app934587.SetRingtoneService.AUDIO_FOLDER"));
        pump.run();
        // Once the pump runs, the notification default has a URI.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(pump.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rowMenuOffersTheTrackAndCacheEntriesAndItsPlayPauseStopRewindAndDelete() throws Exception {
        start();
        // An asset row offers play, track info, the three sound entries and share, with no
        // download entries.
        assertEquals("[14 Play, 6 Track info, 1 Set as ringtone, 2 Set as notification sound, 3 Set as alarm sound, 4 Share]",
                rowMenu(1).toString());
        // The listing is shown as a dialog, which is dismissed before the next pick.
        ShadowDialog.getLatestDialog().dismiss();
        select(14, 1);
        assertTrue(service().isPlaying());
        assertEquals("High tone", service().getCurrentItem().title);
        // The playing row offers pause.
        select(16, 1);
        assertTrue(service().isPaused());
        AudioCacheService cache = pump.service(AudioCacheService.class);
        // A stored progress of 500 ms, which entry 18 resets along with the player position.
        cache.setPlaybackPosition("high.wav", 500);
        select(18, 1);
        assertEquals(0, service().getCurrentPosition());
        assertEquals(0, cache.getItem("high.wav").progress);
        // Entry 17 stops playback, after which the row offers Play again.
        select(17, 1);
        assertTrue(service().isStopped());
        assertTrue(rowMenu(1).contains("14 Play"));
        ShadowDialog.getLatestDialog().dismiss();

        // A queued download is cancelled at the downloader.
        cache.setStatus("low.wav", CacheItem.CacheState.QUEUED);
        ServicePump.pick(list().getChildAt(0), 13);
        // Group 13 on a queued row starts the downloader with its cancel action.
        assertEquals("com.mivorio.dev794332.app934587.FileDownloader.action.CANCEL", shadowOf(pump.app).getNextStartedService().getAction());
        pump.run();

        // Through the bound cache service, without a DELETE intent.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // A real file is made and registered as low.wav's cached copy, so its removal can be seen
        // on disk.
        File copy = new File(pump.app.getCacheDir(), "low.wav");
        assertTrue(copy.createNewFile());
        map.setPath("low.wav", copy.getPath());
        map.setCached("low.wav", true);
        // The entry's index in the listing is its position in the dialog's list view.
        int entry = rowMenu(0).indexOf("19 Delete from cache");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        assertNull(shadowOf(pump.app).peekNextStartedService());
        pump.run();
        // Removal waits for run(): both the file and the cached flag are cleared then.
        assertTrue(!copy.exists() && !map.isCached("low.wav"));
    }
}
