/*
 * Robolectric tests for the Audio526423 screen, whose section mixes asset tones, a remote track
 * served by a local HTTP server and a live row. setUp starts the server and makes every source
 * last 10 s. Each test launches the screen and calls settle() after every action, which runs the
 * service pump and moves the main looper on by 100 ms. Options items are read after
 * onPrepareOptionsMenu so their state is current, and context entries are picked by row and group.
 * The tests cover the list and refresh, controls, modes, shuffle order, track info, sharing,
 * sounds, caching and a failed load.
 */
package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.util.ReflectionHelpers;

/** The Audio526423 section screen with its services, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicePump.BindingShadow.class)
public class Audio526423Test {
    /**
     * The remote track's address on the local server; it is both the item's url and the key the
     * cache service is asked about.
     */
    private static final String RISE = "http://127.0.0.1:8734/Audio526423/rise.wav";

    private HttpServer server;
    private ServicePump pump;
    private Audio526423 screen;

    @Before
    public void setUp() throws Exception {
        // The device's media: every source plays for 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        server = ServicePump.serveAssets();
        pump = new ServicePump();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void launch() {
        screen = Robolectric.buildActivity(Audio526423.class).setup().get();
        settle();
    }

    private void settle() {
        pump.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private AudioService player() {
        return pump.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private View row(int position) {
        return ServicePump.row(screen.findViewById(R.id.recycler), position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private MenuItem option(int id) {
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // Preparing the menu first updates which items show and which are checked; the check read
        // at the end of the modes test relies on this.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private List<String> contextMenu(int position) {
        return ServicePump.contextMenu(row(position));
    }

    private void pick(int position, int group) {
        ServicePump.pick(row(position), group);
        settle();
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheSectionsTracksAndRefreshExpandsItAgain() {
        launch();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Low tone", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Falling tone", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        AudioItem before = ((PlaylistAdapter) list.getAdapter()).getItem(1);

        MenuItem refresh = option(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While refresh runs, the item shows an action view; it is cleared once the work
        // completes.
        assertNotNull(refresh.getActionView());
        settle();
        assertNull(refresh.getActionView());
        AudioItem after = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        // Refresh builds new item objects, and row 1 now carries the remote url.
        assertNotSame(before, after);
        assertEquals(RISE, after.url);
        assertEquals(PlaylistStatus.SAVED, Audio526423_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        launch();
        row(0).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals("Low tone", player().getCurrentItem().title);
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:10", text(R.id.time_total));
        // The list its manager expanded still names the screen that the notification opens.
        Notification notification = shadowOf(player()).getLastForegroundNotification();
        // getSavedIntent gives the Intent inside the PendingIntent, whose component is compared.
        assertEquals(Audio526423.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseNextPreviousSeekAndStopReachThePlayerAndPlayGoesOnWhereItStopped() {
        launch();
        row(0).performClick();
        settle();
        click(R.id.next);
        // Next from row 0 reaches row 1, the remote rising tone.
        assertEquals(RISE, player().getCurrentItem().url);
        assertEquals("Rising tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", player().getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        // idle() runs what is pending without moving the clock; 4000 ms shows as "0:04".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, player().getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.onOptionsItemSelected(option(R.id.stop));
        settle();
        // After stop, the row offers Play from the start, so the stopped position is kept.
        assertTrue(contextMenu(0).contains("18 Play from the start"));
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.play);
        // Play resumes at the kept position instead of the start.
        assertTrue(player().getCurrentPosition() >= 4000);
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKept() {
        launch();
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev794332.app934587.AudioActivity", 0);
        screen.onOptionsItemSelected(option(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        // The indicator toggles shuffle back off and stores SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The menu jumps straight to all tracks, and its item is checked.
        screen.onOptionsItemSelected(option(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertTrue(option(R.id.repeat_mode_all).isChecked());
    }

    /** Lets each track play to its end; the rows played, in order. */
    private List<Integer> rowsPlayedToTheEnd() {
        List<Integer> rows = new ArrayList<>();
        // The loop ends only when the player stops playing; with repeat on every track it would
        // not end.
        while (player().isPlaying()) {
            rows.add(player().getPlaylist().getCurrentIndex());
            // Each source lasts 10 s, so 10 s of looper time plays the current track to its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            settle();
        }
        return rows;
    }

    @Test
    public void aTappedRowStartsANewShuffleOrderThatPlaysEveryTrack() {
        launch();
        screen.onOptionsItemSelected(option(R.id.shuffle_mode_on));
        row(0).performClick();
        settle();
        List<Integer> first = rowsPlayedToTheEnd();
        // Taps the row that played last, starting a new order.
        row(first.get(first.size() - 1)).performClick();
        settle();
        List<Integer> second = rowsPlayedToTheEnd();
        // The new order plays all four rows and starts with the tapped one.
        assertEquals(4, second.size());
        assertEquals(first.get(first.size() - 1), second.get(0));
    }

    @Test
    public void trackInfoOfAnAssetARemoteAndALiveTrackAndItsErrorToast() throws Exception {
        // The remote track's tags are keyed by its URL, as the retriever reads it from there.
        ShadowMediaMetadataRetriever.addMetadata(RISE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        launch();
        pick(1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Rising tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        // The asset row has no tags, so it shows its title and description.
        pick(0, 6);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone at 440 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        info.dismiss();
        screen.removeDialog(2);

        // A live row names the song that its server's status page gives.
        pick(3, 6);
        info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Tone of the hour"));
        info.dismiss();

        // A saved list whose asset folder is gone.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio526423/playlist_934587_794332_526423", null);
        builder.folder = "gone";
        new Playlist.PlaylistFile(builder.addTracks(new String[] {"low.wav"}, new String[] {"Low tone"}, new String[] {""},
                new String[] {"audio"}).build()).save(screen, "Audio526423_playlist.json");
        screen = null;
        launch();
        pick(0, 6);
        // Track info for that row gives this toast instead of a dialog.
        assertEquals("Track info isn't available for this type of track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareBuildsItsText() {
        launch();
        screen.onOptionsItemSelected(option(R.id.share));
        // Nothing is chosen yet, so the share text names the app.
        assertEquals("Listening to Mivorio Audio", shared());
        pick(1, 4);
        // A remote track's share text adds its url after the title.
        assertEquals("Listening to Rising tone " + RISE, shared());
        row(0).performClick();
        settle();
        screen.onOptionsItemSelected(option(R.id.share));
        assertEquals("Listening to Low tone", shared());
    }

    @Test
    public void setAsRingtoneSetsTheDefaultSoundFromAnAssetOrARemoteTrack() {
        ShadowEnvironment.setExternalStorageState("mounted");
        // Storage is mounted and the permission granted up front, so the entry sets the sound with
        // no request.
        shadowOf(pump.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        launch();
        pick(0, 1);
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        // Reset so the next check sees only the toast from the remote track.
        ShadowToast.reset();
        // A remote track is read from its URL.
        pick(1, 1);
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowCacheActionsReachTheCacheService() {
        launch();
        // The remote row adds Download and play and Download to the entries an asset row has.
        assertEquals("[11 Download and play, 12 Download, 14 Play, 6 Track info, 1 Set as ringtone, "
                + "2 Set as notification sound, 3 Set as alarm sound, 4 Share]", contextMenu(1).toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Group 12 downloads; after settle, the file exists at the cache path.
        pick(1, 12);
        AudioCacheService cache = pump.service(AudioCacheService.class);
        assertTrue(cache.isCached(RISE));
        assertTrue(new File(cache.getCachePath(RISE)).exists());

        // The cached track plays from its file; the playing row offers pause and stop.
        row(1).performClick();
        settle();
        // The service's MediaPlayer is read by reflection from its field named player.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player(), "player");
        // Its source is the cached file's path, not the URL.
        assertEquals(DataSource.toDataSource(cache.getCachePath(RISE)), shadowOf(mediaPlayer).getDataSource());
        pick(1, 16);
        assertTrue(player().isPaused());
        // Stopped, it offers play again.
        pick(1, 17);
        assertTrue(contextMenu(1).contains("14 Play"));
        ShadowDialog.getLatestDialog().dismiss();

        // Group 19 clears both the cached flag and the file.
        pick(1, 19);
        assertTrue(!cache.isCached(RISE));
        assertTrue(!new File(cache.getCachePath(RISE)).exists());
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        // The server is stopped before launch, and the controls then report that no playlist is
        // loaded.
        server.stop(0);
        launch();
        click(R.id.next);
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
        // Reset so the prev check can't pass on the toast left by next.
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    }
}
