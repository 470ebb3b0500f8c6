/*
 * Drives the Audio526425 screen the way a user would, inside Robolectric, against the audio and
 * cache services and a local asset server. Each test launches the activity, then acts through
 * clicks, options items, seek-bar callbacks and context-menu picks. After each step, settle() lets
 * the services answer and the main looper post the UI changes. Asserts then read views, toasts,
 * dialogs, stored preferences and the service state. The HTTP server and the MediaPlayer info are
 * set before the pump is built, and the server is stopped after every test.
 */
package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Audio526425 section screen with its services, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicePump.BindingShadow.class)
public class Audio526425Test {
    /**
     * Holds the services that the screen starts. player() and the cache checks read their state
     * through it, so the asserts see the same instances the screen drives.
     */
    private ServicePump pump;
    private HttpServer server;
    private Audio526425 screen;

    @Before
    public void setUp() throws Exception {
        // Serves the track assets over HTTP. tearDown stops it, so every test gets a new server.
        server = ServicePump.serveAssets();
        // Every MediaPlayer source reports a duration of 10000 ms and no preparation delay. That
        // is why the total time reads "0:10" once a row plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        pump = new ServicePump();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, so its port and threads are not left to the next
        // test.
        server.stop(0);
    }

    private void launch() {
        screen = Robolectric.buildActivity(Audio526425.class).setup().get();
        settle();
    }

    /**
     * The order matters: the pump first lets service work and its replies land, then 100 ms of
     * main-looper time runs the UI updates they posted.
     */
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

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * onPrepareOptionsMenu runs before the lookup, so checked states and visibility match the
     * current modes. The repeat_mode_single check depends on this.
     */
    private MenuItem option(int id) {
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private List<String> contextMenu(int position) {
        return ServicePump.contextMenu(row(position));
    }

    /**
     * Picks a context-menu entry of a row by its group number. The numbers match the labels in the
     * rowCache test's menu string, e.g. 6 Track info, 4 Share, 3 Set as alarm sound.
     */
    private void pick(int position, int group) {
        ServicePump.pick(row(position), group);
        settle();
    }

    /**
     * Takes the next started activity off the queue, so each call checks exactly one share intent.
     */
    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheSectionsTracksAndRefreshRebuildsIt() {
        launch();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The playlist yields four rows. Row 0 is an asset track and row 2 is a fetched one.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Low tone", text(row(0), R.id.title));
        assertEquals("Fetched high tone", text(row(2), R.id.title));
        // The first item is kept so the test can tell that a refresh builds new item objects
        // rather than reusing the old ones.
        AudioItem before = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        screen.onOptionsItemSelected(option(R.id.refresh));
        settle();
        assertNotSame(before, ((PlaylistAdapter) list.getAdapter()).getItem(0));
        assertEquals(PlaylistStatus.SAVED, Audio526425_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsReachThePlayer() {
        launch();
        row(0).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 10000 ms from the media info provider shows as "0:10".
        assertEquals("0:10", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", player().getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. Only the main looper is
        // idled, since the seek needs no pump round.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, player().getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));

        screen.onOptionsItemSelected(option(R.id.stop));
        settle();
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatReachThePlayerAndAreKept() {
        launch();
        // The preferences live under this file name, not under the screen's class name. The
        // asserts read the stored strings from it.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev794332.app934587.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        screen.onOptionsItemSelected(option(R.id.shuffle_mode_off));
        // The options item writes the mode without a settle(), so the value is already stored when
        // the menu call returns.
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Two taps from the starting mode reach ALL_TRACKS, and the second toast reports it.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        screen.onOptionsItemSelected(option(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertTrue(option(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetAndALiveRow() {
        launch();
        pick(1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("High tone", text(info, R.id.title_text));
        assertEquals("A short tone at 880 Hz", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();
        // removeDialog discards the managed dialog, so the next pick builds a new one instead of
        // showing the old one again.
        screen.removeDialog(2);

        // A live row names the song that its server's status page gives.
        pick(3, 6);
        // Only the end of the title is fixed, because the live row's title carries the song name
        // from the status page after other text.
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.title_text).endsWith("Tone of the hour"));
    }

    @Test
    public void liveStreamWithoutStatusShowsItsTitleAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 takes any free port. The handler counts requests and answers 404 with no body
        // (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            launch();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // Writes a one-track playlist whose track is the live URL, then has the playlist
            // manager load that file in place of the assets.
            new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio526425/playlist_934587_794332_526425", null)
                    .addTracks(new String[] {url}, new String[] {"Radio"}, new String[] {""}, new String[] {"live"}).build())
                    .save(screen, "Audio526425_playlist.json");
            screen.startService(Audio526425_PlaylistManager.createLoadIntent(screen, "Audio526425_playlist.json"));
            settle();
            // The info dialog opens twice. Both times it shows only "Radio", with the status line
            // hidden.
            for (int i = 0; i < 2; i++) {
                pick(0, 6);
                Dialog info = ShadowDialog.getLatestDialog();
                assertEquals("Radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                info.dismiss();
                screen.removeDialog(2);
            }
            // A count of 1 proves the second dialog did not ask the server again after the 404.
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shareBuildsItsText() {
        launch();
        screen.onOptionsItemSelected(option(R.id.share));
        // With no track chosen or playing, the share text falls back to the app name.
        assertEquals("Listening to Mivorio Audio", shared());
        // Group 4 shares a row that is not playing, and the text names that row.
        pick(1, 4);
        assertEquals("Listening to High tone", shared());
        row(0).performClick();
        settle();
        screen.onOptionsItemSelected(option(R.id.share));
        assertEquals("Listening to Low tone", shared());
    }

    @Test
    public void alarmSoundAsksForSettingsAccessAndStorageThenIsSet() {
        ShadowEnvironment.setExternalStorageState("mounted");
        String app = pump.app.getPackageName();
        AppOpsManager appOps = (AppOpsManager) pump.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies write-settings access, so the screen must first send the user to the
        // system page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        launch();
        pick(0, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app, settings.getDataString());

        // Access is granted before the result comes back, so on return the screen goes on to ask
        // for storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
        // A grant result of 0 is PERMISSION_GRANTED, which lets the screen set the sound.
        screen.onRequestPermissionsResult(3, asked, new int[] {0});
        settle();
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rowCacheActionsPlayPauseRestartAndStop() {
        launch();
        AudioCacheService cache = pump.service(AudioCacheService.class);
        pick(1, 14);
        assertEquals("High tone", player().getCurrentItem().title);
        pick(1, 16);
        assertTrue(player().isPaused());
        pick(1, 15);
        assertTrue(player().isPlaying());
        // The player position and the cache progress are set by hand. This gives both rows saved
        // progress, which the menu and the restart checks depend on.
        player().seekTo(4000);
        cache.setProgress("high.wav", 4000);
        cache.setProgress("low.wav", 3000);
        // Row 0 has progress 3000, so it offers both Play and Play from the start. The menu is
        // read from a dialog, which is dismissed before the next pick.
        assertEquals("[14 Play, 18 Play from the start, 6 Track info, 1 Set as ringtone, 2 Set as notification sound, "
                + "3 Set as alarm sound, 4 Share]", contextMenu(0).toString());
        ShadowDialog.getLatestDialog().dismiss();
        pick(0, 18);
        assertEquals(0, cache.getItem("low.wav").progress);
        pick(1, 18);
        assertEquals(0, cache.getItem("high.wav").progress);
        // Restarting the current track rewinds the player, so the 4000 ms position falls under
        // 1000.
        assertTrue(player().getCurrentPosition() < 1000);
        pick(1, 17);
        assertTrue(player().isStopped());
        // After a stop, row 1 offers Play again.
        assertTrue(contextMenu(1).contains("14 Play"));
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        // The manager is still busy with an earlier load, so no playlist has come yet.
        pump.app.getSharedPreferences("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        launch();
        // While the status reads LOADING, no rows are shown.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        click(R.id.next);
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    }
}
