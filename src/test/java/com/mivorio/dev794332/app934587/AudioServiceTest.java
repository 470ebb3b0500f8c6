/*
 * Tests AudioService as a started service with Robolectric's media player, where every source
 * lasts 1000 ms, and with a local receiver that records each state broadcast in order. Each test
 * builds its own service, gives it a playlist or a way to load one, sends PLAY through
 * onStartCommand, and then advances the main looper's clock so that preparation, completion and
 * repeat handling run. The tests cover pause, resume and stop under audio focus, advancing on
 * completion for each repeat mode, and playing a list that a playlist manager hands over later.
 */
package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The action and the extra key sent with onStartCommand. The service expects these exact
     * strings, so a track index under any other key is not read.
     */
    static final String PLAY = "com.mivorio.dev794332.app934587.audio.action.PLAY";
    static final String TRACK_INDEX = "com.mivorio.dev794332.app934587.extra.TRACK_INDEX";

    /**
     * The STATE extra of each broadcast, in the order it arrived. JUnit creates a new test
     * instance per test, so every test starts with an empty list.
     */
    private final List<String> states = new ArrayList<>();

    /** The two asset tones of section 498327, each one second long to Robolectric's player. */
    static Playlist twoTracks() {
        // This id is the one the third test passes as PLAYLIST_ID, which lets the service accept
        // this list as the one it asked for.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio498327/playlist_934587_794332_498327", "Tones");
        // Index 0 is "Low tone" and index 1 is "High tone". The last two arrays each hold two
        // nulls, so neither track has a value there.
        return builder.addTracks(new String[] {"low.wav", "high.wav"}, new String[] {"Low tone", "High tone"}, new String[2],
                new String[2]).build();
    }

    /**
     * Advances the main looper's fake clock and runs every message that is due by then. idle(0)
     * runs only what is already due, such as the prepared callback.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void setUp() {
        // Every data source reports a duration of 1000 ms and no preparation delay. A playing
        // track therefore completes within idle(1100), and getDuration returns 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records only the STATE extra. The expected lists in the tests are exact, so an
                // extra or missing broadcast fails them.
                states.add(intent.getStringExtra("com.mivorio.dev794332.app934587.extra.STATE"));
            }
        }, new IntentFilter("com.mivorio.dev794332.app934587.broadcast.STATE_CHANGED"));
    }

    /**
     * The playlist must be set before PLAY, because PLAY picks the track at index from the list
     * the service already holds. The final idle(0) lets preparation finish, so the returned
     * service is already playing.
     */
    private AudioService playing(Playlist.RepeatMode repeatMode, int index) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = twoTracks();
        playlist.repeatMode = repeatMode;
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(PLAY).putExtra(TRACK_INDEX, index), 0, 1);
        idle(0);
        return service;
    }

    @Test
    public void playsPausesResumesAndStopsUnderAudioFocus() {
        AudioService service = playing(Playlist.RepeatMode.OFF, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("High tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The last audio focus request names the service's own helper as listener, which shows
        // that playback requested focus first.
        assertSame(service.audioFocusHelper, shadowOf(audioManager).getLastAudioFocusRequest().listener);

        // Plays for 300 ms so the paused position is not the start. The later idle checks that
        // this position does not move while paused.
        idle(300);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        idle(300);
        // A screen that binds again turns resuming off; a paused track still resumes.
        service.setResumeEnabled(false);
        // PLAY with no TRACK_INDEX continues the paused track from the saved position instead of
        // starting it again.
        service.onStartCommand(new Intent(PLAY), 0, 3);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

        service.onStartCommand(new Intent(service.getStopAction()), 0, 4);
        assertTrue(service.isStopped());
        // Stopping gives up the audio focus taken at play.
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());

        // A fresh list with no current track plays its first one.
        service.setPlaylist(twoTracks());
        service.onStartCommand(new Intent(PLAY), 0, 5);
        idle(0);
        assertEquals("Low tone", service.getNowPlayingText());
    }

    @Test
    public void completionAdvancesByRepeatMode() {
        // Index 1 is the last track. With repeat OFF, completion after 1000 ms has no next track,
        // so the service stops.
        AudioService off = playing(Playlist.RepeatMode.OFF, 1);
        idle(1100);
        assertTrue(off.isStopped());

        // ONE_TRACK restarts the same track: the index is still 0 after completion.
        AudioService one = playing(Playlist.RepeatMode.ONE_TRACK, 0);
        idle(1100);
        assertTrue(one.isPlaying());
        assertEquals(0, one.getPlaylist().getCurrentIndex());

        // ALL_TRACKS wraps from the last index to 0, which is "Low tone".
        AudioService all = playing(Playlist.RepeatMode.ALL_TRACKS, 1);
        idle(1100);
        assertTrue(all.isPlaying());
        assertEquals("Low tone", all.getCurrentItem().title);
    }

    @Test
    public void playForAPlaylistNotYetHeldLoadsItAndPlaysItWhenItsManagerHandsItOver() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent load = Audio498327_PlaylistManager.createLoadIntent(app, "Audio498327_playlist.json");
        service.onStartCommand(new Intent(PLAY).putExtra(TRACK_INDEX, 1)
                .putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_ID", "Audio498327/playlist_934587_794332_498327")
                .putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        // The next started service has the load intent's action, which shows the PendingIntent was
        // sent.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // A static callback, so no reference to the service is passed. The track index given with
        // the earlier PLAY still applies: index 1 plays once the list arrives.
        AudioService.onPlaylistLoaded(twoTracks());
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getCurrentItem().title);
    }
}
