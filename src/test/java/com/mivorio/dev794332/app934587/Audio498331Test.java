/*
 * Robolectric tests that drive the Audio498331 screen as a user would: they tap rows and controls,
 * choose options menu items and pick context menu entries by group number. setUp starts a local
 * HTTP server for the assets and makes every media source last 10 s. Each test launches the
 * screen, and after every action settle() runs the pump and advances the main looper. The test
 * then asserts on views, the bound AudioService, stored preferences or toasts. The server is
 * stopped after each test.
 */
package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio498331 section screen (two asset tones) with its services, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicePump.BindingShadow.class)
public class Audio498331Test {
    /**
     * Holds the services the screen binds; tests fetch AudioService and AudioCacheService from it,
     * and run() is called after every action.
     */
    private ServicePump pump;
    private HttpServer server;
    private Audio498331 screen;

    @Before
    public void setUp() throws Exception {
        server = ServicePump.serveAssets();
        // Every source reports 10000 ms with no preparation delay, which is where the "0:10" total
        // comes from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        pump = new ServicePump();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    private void launch() {
        // setup() takes the activity through create, start, post-create, resume and visible.
        screen = Robolectric.buildActivity(Audio498331.class).setup().get();
        settle();
    }

    private void settle() {
        pump.run();
        // Moves the main looper clock on by 100 ms and runs the tasks posted or due by then, so
        // screen updates land before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private AudioService player() {
        return pump.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return ServicePump.row(list(), position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void select(int id) {
        // The toolbar serves as the action bar, so the options items live in its menu.
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        screen.onOptionsItemSelected(menu.findItem(id));
        settle();
    }

    /** Picks the row's context entry of the group; returns the entries as "group title". */
    private List<String> pick(int position, int group) {
        List<String> entries = ServicePump.pick(row(position), group);
        settle();
        return entries;
    }

    private Dialog trackInfo(int position) {
        // Group 6 is the Track info entry; it opens a dialog, which must be showing.
        pick(position, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    @Test
    public void listShowsTheSectionsTracks() {
        launch();
        // Four rows: the two asset tones, a fetched high tone at 2 and a live row at 3.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Low tone", text(row(0).findViewById(R.id.title)));
        assertEquals("Fetched high tone", text(row(2).findViewById(R.id.title)));
        assertEquals("A short tone at 880 Hz", text(row(1).findViewById(R.id.description)));
        // Nothing has been played yet, so the header shows its placeholder.
        assertEquals("No track", text(screen.findViewById(R.id.track_title)));
    }

    @Test
    public void rowPlaysAndTheControlsDriveThePlayer() {
        launch();
        row(0).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals("Low tone", text(screen.findViewById(R.id.track_title)));
        // 10000 ms / 1000 = 10 s, which TimeFormat writes as minutes 0 and seconds 10: "0:10".
        assertEquals("0:10", text(screen.findViewById(R.id.time_total)));
        click(R.id.next);
        assertEquals("High tone", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low tone", player().getCurrentItem().title);
        click(R.id.pause);
        assertTrue(player().isPaused());
        // Pausing brings the play control back into view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        // Stop is reached through the options menu.
        select(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatReachThePlayerAndAreKept() {
        launch();
        // Both modes are stored in the AudioActivity preferences file rather than in one named
        // after this screen.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev794332.app934587.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        // Repeat cycles off, one track, all tracks; two taps from off reach all tracks.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // The menu sets a mode outright, whatever the cycle position, and stores it too.
        select(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
    }

    @Test
    public void refreshExpandsTheTracksAgainAndSavesThem() {
        launch();
        // Kept to check below that refresh hands the player a new playlist object.
        Playlist before = player().getPlaylist();
        // The section has a playlist entry, so its menu offers Refresh.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh));
        settle();
        assertEquals(PlaylistStatus.SAVED, Audio498331_PlaylistManager.getStatus(screen));
        Playlist after = player().getPlaylist();
        // Refresh replaces the playlist object rather than changing the old one.
        assertNotSame(before, after);
        assertEquals("Audio498331/playlist_934587_794332_498331", after.id);
        assertEquals("High tone", ((PlaylistAdapter) list().getAdapter()).getItem(1).title);
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // This is the asset's offset inside its package file. The transform turns any descriptor
        // into "asset at" plus its offset, so this key matches the source the screen's retriever
        // is given for high.wav.
        long offset = pump.app.getAssets().openFd("Audio498331/high.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset at " + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        launch();
        Dialog info = trackInfo(1);
        assertEquals("High tone", text(info.findViewById(R.id.title_text)));
        assertEquals("Tone Maker", text(info.findViewById(R.id.artist_text)));
        // No album tag was added, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone at 880 Hz", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void trackWithoutTagsShowsItsTitleAndDescriptionOnly() {
        // Every descriptor maps to the same key, and the retriever throws for it, so no tag can be
        // read for any asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Low tone", text(info.findViewById(R.id.title_text)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone at 440 Hz", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void liveRowShowsTheSongItsStatusPageNames() {
        launch();
        // Only the end is checked, as the title may carry text before the song name.
        assertTrue(text(trackInfo(3).findViewById(R.id.title_text)).endsWith("Tone of the hour"));
    }

    @Test
    public void shareSendsTheTrackOrWhatPlays() {
        launch();
        // Group 4 is Share; it sends the row's title even though nothing plays.
        pick(1, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to High tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        settle();
        // From the menu, Share names the track now playing.
        select(R.id.share);
        assertEquals("Listening to Low tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void alarmSoundIsSetOnceStorageIsGranted() {
        ShadowEnvironment.setExternalStorageState("mounted");
        launch();
        // Group 3 is Set as alarm sound; without the permission it first asks for storage access.
        pick(1, 3);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(pump.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The result is delivered with the request code the screen used, after the permission was
        // granted.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rowCacheActionsPlayRestartAndPause() {
        launch();
        AudioCacheService cache = pump.service(AudioCacheService.class);
        // low.wav has a stored position of 4000 ms before its row is played with entry 14.
        cache.setPlaybackPosition("low.wav", 4000);
        pick(0, 14);
        assertTrue(player().isPlaying());
        player().seekTo(4000);
        // Entry 18 restarts the track: the position falls under 1 s and the stored progress goes
        // back to 0.
        List<String> entries = pick(0, 18);
        assertTrue(entries.toString(), entries.contains("18 Play from the start"));
        assertTrue(player().getCurrentPosition() < 1000);
        assertEquals(0, AudioCacheService.getCacheMap("audio_cache.dat").getItem("low.wav").progress);
        // The playing row offers pause, and stopped, play again.
        pick(0, 16);
        assertTrue(player().isPaused());
        pick(0, 17);
        assertTrue(ServicePump.contextMenu(row(0)).contains("14 Play"));
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        // The manager's status says it is still loading, as after a process that died mid-load.
        pump.app.getSharedPreferences("com.mivorio.dev794332.app934587.Audio498331.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        launch();
        click(R.id.next);
        // With no playlist, next only shows this toast.
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    }
}
