/*
 * Plays soundboard sounds on top of AudioService, turning intent actions into the inherited play,
 * pause, skip, stop, rewind and URL-loading operations. While the service exists, a receiver on
 * the application context turns the audio-becoming-noisy broadcast into a pause command passed
 * back through onStartCommand. Audio focus goes through audioFocusHelper, using a cached
 * AudioFocusRequest on Android O and later and the stream-based call before that, and focusState
 * records each success. onPrepared marks playback as playing and refreshes the notification.
 */
package com.mivorio.dev794332.app934587;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    // AudioFocusRequest
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                // Pause the mediaplayer
                Intent pause = new Intent(getPauseAction(), null, context, AudioService.class);
                pause.putExtra("com.mivorio.dev794332.app934587.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pause, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration failures are swallowed; the service then runs without pausing on
        // noisy-output events.
        try {
            this.getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that was never registered throws, which the empty catch
        // absorbs.
        try {
            this.getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown or missing actions fall through and do nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app934587.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev794332.app934587.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev794332.app934587.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev794332.app934587.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev794332.app934587.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev794332.app934587.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.mivorio.dev794332.app934587.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev794332.app934587.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getStreamingPlayerType() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(final String source) {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackComplete() {

    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onPlaybackPrepare() {
    }

    /**
     * Runs once the player is ready. The notification text becomes the title followed by the
     * localized playing label in parentheses.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // MediaPlayer is prepared
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    protected final void onMediaProgress(final String source, long position) {
    }

    /**
     * These strings match the ones compared in onStartCommand, so intents built from these getters
     * are routed back to the right branch.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev794332.app934587.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev794332.app934587.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev794332.app934587.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev794332.app934587.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev794332.app934587.soundboard.action.REWIND";
    }

    @Override
    final void play(final Intent intent) {
        // Playing while already playing restarts the sound from 0 before the base class handles
        // the intent, as long as the player supports seeking.
        if (playbackState == PlaybackState.Playing) {
            if (playerCommands != null && playerCommands.supports(PlayerCommands.PlayerCommand.SEEK_TO)) {
                playerCommands.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // Requests full gain, accepts a delayed grant, and pauses instead of lowering volume
            // when ducked; focus changes are reported to audioFocusHelper.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from Android O, so older versions request focus by stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat request while focused is skipped. A refused request leaves focusState
            // unchanged, so the next call tries again.
            if ((focusState != FocusState.Focused) && (audioFocusHelper != null)) {
                if (audioFocusHelper.requestFocus(buildFocusRequest())) {
                    focusState = FocusState.Focused;
                    return;
                }
            }
        } else {
            if ((focusState != FocusState.Focused) && (audioFocusHelper != null)) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    focusState = FocusState.Focused;
                    return;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons only when focused; if the helper reports failure, focusState stays Focused.
            if ((focusState == FocusState.Focused) && (audioFocusHelper != null)) {
                if (audioFocusHelper.abandonFocus(buildFocusRequest())) {
                    focusState = FocusState.NoFocus;
                    return;
                }
            }
        } else {
            if ((focusState == FocusState.Focused) && (audioFocusHelper != null)) {
                if (audioFocusHelper.abandonFocus()) {
                    focusState = FocusState.NoFocus;
                    return;
                }
            }
        }
    }
}
