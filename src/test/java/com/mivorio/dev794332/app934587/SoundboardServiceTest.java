package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String ACTION = "com.mivorio.dev794332.app934587.soundboard.action.";

    @Test
    public void soundboardActionsAndANoisyOutputDriveThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(AudioServiceTest.twoTracks());
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(AudioServiceTest.TRACK_INDEX, 0), 0, 1);
        AudioServiceTest.idle(0);
        assertTrue(service.isPlaying());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        AudioServiceTest.idle(500);
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(AudioServiceTest.TRACK_INDEX, 0), 0, 2);
        AudioServiceTest.idle(0);
        assertTrue(service.getCurrentPosition() < 500);

        service.onStartCommand(new Intent(ACTION + "PAUSE"), 0, 3);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent(ACTION + "PLAY"), 0, 4);
        assertTrue(service.isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioServiceTest.idle(0);
        assertTrue(service.isPaused());

        service.onStartCommand(new Intent(ACTION + "SKIP"), 0, 5);
        AudioServiceTest.idle(0);
        assertEquals("High tone", service.getCurrentItem().title);
        service.onStartCommand(new Intent(ACTION + "REWIND"), 0, 6);
        AudioServiceTest.idle(0);
        assertEquals("Low tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.onStartCommand(new Intent(ACTION + "STOP"), 0, 7);
        assertTrue(service.isStopped());
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }
}
