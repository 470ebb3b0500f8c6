/*
 * Runs playback on the main thread, both as a started service and as a bound one. Intents in
 * onStartCommand become play, pause, stop, skip or rewind. playTrack builds a new MediaPlayer for
 * each track and prepares it asynchronously. The player's callbacks then drive setPlaybackState,
 * which starts the player, takes audio focus, ticks position broadcasts and informs the screens.
 * Positions go into the section cache map that AudioCacheService publishes, and a cached download
 * replaces a remote URL as the source. Playlist managers on other threads reach the service
 * through running, and takeUp moves their work onto the main thread.
 */
package com.mivorio.dev794332.app934587;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service. It plays the tracks of its playlist with MediaPlayer (assets of the
 * playlist's folder, files and remote URLs, these from their file once the offline cache holds
 * it), advances through them by the playlist's repeat and play modes, keeps a track's position in
 * its cache entry, holds audio focus while it plays and shows a notification. Screens bind it,
 * send it the actions it names and follow its local broadcasts. It also takes up a newer copy of
 * its playlist when a playlist manager loads or expands one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { Focused, NoFocus }

    private static final String PREFIX = "com.mivorio.dev794332.app934587.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running service, reached by the playlist managers' worker threads. */
    private static volatile AudioService running;

    /**
     * Tied to the main looper, so progress ticks and takeUp's work run on the same thread as the
     * service's commands and lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;

    /**
     * Stopped until a track is prepared; the is* queries and the position getters are all derived
     * from this field.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /** The commands of the current player; null while there is none. */
    PlayerCommands playerCommands;
    /** Where the next prepared track starts, in ms. That track spends it. */
    public int startPosition;

    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * The path or URL handed to the player for the current track. isStreaming compares it with the
     * track's URL to tell streaming from cached playback.
     */
    private String source;
    private boolean resumeEnabled = true;
    /**
     * True only after a pause from a focus change that does not end focus. A user pause clears it,
     * and a focus gain clears it whether it was used or not.
     */
    private boolean resumeOnFocusGain;
    private AudioFocusRequest audioFocusRequest;
    private String notificationText = "";
    /**
     * updateNotification re-posts only while this is true, so a stopped service does not bring its
     * notification back by updating the text.
     */
    private boolean notificationShown;
    /** A PLAY that waits for its playlist's manager to load that playlist. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingIndex;

    /**
     * Each tick reposts itself one second later. setPlaybackState removes it on every change and
     * posts it again only for Playing, so one chain runs while playing and none otherwise.
     */
    private final Runnable progressReporter = new Runnable() {
        @Override
        public void run() {
            onMediaProgress(source, getCurrentPosition());
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so a playlist manager can reach the service as soon as it exists; onDestroy
        // clears it before releasing anything.
        running = this;
        audioFocusHelper = new AudioFocusHelper();
        // Notification channels exist only from Android O, so earlier versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so takeUp stops posting new work to a service that is going away.
        running = null;
        handler.removeCallbacks(progressReporter);
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // After the process is killed, the system does not restart the service unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    /** The next track. */
    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    /** The previous track. */
    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** The player type this service reports with its state. */
    int getPlayerType() {
        return 0;
    }

    /** The player type it reports while it streams a remote track. */
    int getStreamingPlayerType() {
        return getPlayerType();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /** The track the player holds or last held. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A prepared track, playing or paused. */
    public boolean isTrackLoaded() {
        return isPlaying() || isPaused();
    }

    /** A remote track played from its URL, not from its cached file. */
    public boolean isStreaming() {
        // A remote track whose download is in the cache plays from its file, so source differs
        // from the URL and this returns false.
        return !isStopped() && currentItem != null && currentItem.isRemote() && currentItem.url.equals(source);
    }

    /** In ms; -1 when no track is loaded. */
    public int getDuration() {
        // The state check keeps the player from being asked while it is Preparing or absent; those
        // cases give -1 without touching it.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** In ms; -1 when no track is loaded. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Without a player, or for a track with no known length, the seek is silently ignored.
        if (playerCommands != null && playerCommands.supports(PlayerCommands.PlayerCommand.SEEK_TO)) {
            playerCommands.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    /**
     * Whether the next PLAY of the track the player is playing carries on with it. Off, that PLAY
     * starts the track anew; a paused track is resumed either way. Each PLAY switches it back on.
     */
    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    /** The title of the track the player holds, or its URL when it has none. */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    /** What the screens show as playing: the track's title, or nothing while stopped. */
    public String getNowPlayingText() {
        return isStopped() ? "" : getTitle();
    }

    /**
     * Plays track TRACK_INDEX of the playlist, or its current track (the first when none is
     * current), and resumes that track when it is paused. A track started anew comes first in a new
     * shuffle order, and starts where it was left when resuming is on. A PLAY that names another
     * playlist (PLAYLIST_ID) with the PendingIntent that loads it (PLAYLIST_LOAD_INTENT) waits for
     * that playlist's manager to hand it over through onPlaylistLoaded.
     */
    void play(final Intent intent) {
        // -1 means no index was given; it is resolved further down to the playlist's current
        // track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The flag is read and at once switched back on, so setResumeEnabled(false) affects only
        // this one PLAY.
        boolean resume = resumeEnabled;
        resumeEnabled = true;
        // Any older waiting PLAY is dropped, so only the latest request for a loading playlist
        // gets played.
        pendingPlaylistId = null;
        // Only a request for another playlist than the one held waits; a request for the held id
        // plays at once from the held copy. If the PendingIntent was canceled, nothing waits and
        // nothing plays.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            try {
                loadIntent.send();
                pendingPlaylistId = playlistId;
                pendingIndex = index;
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            return;
        }
        // With no playlist and nothing to load, a PLAY does nothing.
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // A negative current index falls back to the first track, e.g. -1 becomes 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // With resuming off, a playing track fails this test and is started again from the
        // beginning below. A paused track that is the same item passes either way and resumes.
        if ((resume || isPaused()) && !isStopped() && AudioItem.equal(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (isPaused()) {
                startPlaying();
            }
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            // The index is set before shuffling, so the new order is built around the chosen
            // track.
            if (playlist.playMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            // The stored progress waits in startPosition until onPrepared seeks to it. A track
            // stored as finished or live has 0 and starts from the beginning.
            if (resume && sectionCache() != null) {
                startPosition = sectionCache().getItem(playlist.getItem(index).url).progress;
            }
            playTrack(index);
        }
    }

    /** Pauses a playing track. Unless stayPaused, it plays on when audio focus comes back. */
    void pause(boolean stayPaused) {
        if (isPlaying()) {
            // The position is saved while the state and the player both still read as playing, so
            // savePosition stores the real position rather than 0 for an ended track.
            savePosition();
            player.pause();
            resumeOnFocusGain = !stayPaused;
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
    }

    void stop() {
        if (sectionCache() != null && isTrackLoaded()) {
            // The screens' cache passes leave the row of a track neither playing nor paused as it is.
            sectionCache().setStatus(currentItem.url, CacheItem.CacheState.STOPPED);
        }
        // The position must be saved before releasePlayer, because it is read from the player.
        savePosition();
        // A stop also drops a PLAY that is still waiting for its playlist.
        pendingPlaylistId = null;
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        // stopForeground(true) also removes the notification, so notificationShown is cleared to
        // match.
        stopForeground(true);
        notificationShown = false;
    }

    /** Plays the next track in play order, wrapping unless the repeat mode is OFF. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the previous track in play order, wrapping unless the repeat mode is OFF. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the URL in the intent's data as a list of its own. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            List<AudioItem> items = new ArrayList<>();
            // The item gets a null title, so getTitle falls back to the URL in the notification
            // and error text.
            items.add(new AudioItem(url, null, null, AudioItem.TrackType.AUDIO));
            playlist = new Playlist(items);
            playTrack(0);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Loads track index of the playlist into a new player and prepares it; onPrepared plays it. */
    private void playTrack(int index) {
        // The old player is released before the new one is made, which also clears playerCommands
        // until new ones replace them.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        releasePlayer();
        player = new MediaPlayer();
        playerCommands = new PlayerCommands(this, player);
        player.setAudioAttributes(getAudioAttributes());
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        File cached = AudioCacheService.getCachedFile(currentItem.url);
        // The asset comes first, then a cached download, then the URL itself. For example, "a.mp3"
        // in folder "rock" reads asset "rock/a.mp3", while a remote URL with a cached file plays
        // that file.
        source = currentItem.isAsset() ? playlist.folder + "/" + currentItem.url : cached != null ? cached.getPath() : currentItem.url;
        // Preparing is broadcast before the track change, so screens see the new state before the
        // new index and text.
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(source);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(source);
                try {
                    // The player keeps what it needs from the descriptor, so it can be closed as
                    // soon as setDataSource returns.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(source);
            }
            onPlaybackPrepare();
            // prepareAsync returns at once; onPrepared or onError follows later on this thread.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be opened takes the same path as a player error: stop, then an
            // ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Keeps where the loaded track stands in its entry of the section cache, for the next PLAY
     * with resuming on and the screens' "Play from the start": 0 once it has played to its end,
     * and for a live stream, which has no length to seek in.
     */
    private void savePosition() {
        if (sectionCache() != null && isTrackLoaded()) {
            // True only inside onCompletion: the state still says Playing while the player has
            // stopped.
            boolean ended = isPlaying() && !player.isPlaying();
            boolean seekable = playerCommands.supports(PlayerCommands.PlayerCommand.SEEK_TO);
            // For example, a pause 42 s into a three-minute track stores 42000. The same pause in
            // a live stream, whose duration is not positive, stores 0.
            sectionCache().setProgress(currentItem.url, ended || !seekable ? 0 : player.getCurrentPosition());
        }
    }

    /** The cache entries of the section screens' tracks; null until a screen sets them up. */
    private static AudioCacheMap sectionCache() {
        return AudioCacheService.getCacheMap(AudioCacheService.SECTION_CACHE_FILE);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            playerCommands = null;
            // Runs only when a player was actually released, so a stop with no player does not
            // call the hook.
            onPlaybackReset();
        }
    }

    private void startPlaying() {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            // Seeking before start makes playback begin at the saved place. startPosition is then
            // cleared, so the next track starts at 0 unless a new value is set.
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        startPlaying();
    }

    /** When nothing follows the finished track, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // savePosition runs while the state still reads Playing, which stores 0 for the finished
        // track.
        savePosition();
        onPlaybackComplete();
        // If onPlaybackComplete started the next track, the state is now Preparing and nothing is
        // stopped. Only when nothing followed does the state still read Playing.
        if (isPlaying()) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The service stops before the ERROR broadcast, and getTitle still works then because
        // currentItem is kept. Returning true tells MediaPlayer the error is handled, so it does
        // not also call onCompletion.
        stop();
        onPlaybackError();
        return true;
    }

    /**
     * Records the state and reports it (STATE_CHANGED). Playing starts the prepared player under
     * audio focus and reports its position each second.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        handler.removeCallbacks(progressReporter);
        if (state == PlaybackState.Playing) {
            requestAudioFocus();
            // The isPlaying check means a second switch to Playing, such as a resume from a focus
            // gain, does not restart the player.
            if (player != null && !player.isPlaying()) {
                player.start();
            }
            handler.post(progressReporter);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // isStreaming is read after the new state is stored, so Stopped always reports the plain
        // player type.
        intent.putExtra(EXTRA_PLAYER_TYPE, isStreaming() ? getStreamingPlayerType() : getPlayerType());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** A new track is being loaded from source. */
    protected void onSourceChanged(String source) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both broadcasts read the playlist and currentItem that playTrack has just set.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    /** The player was released. */
    protected void onPlaybackReset() {
    }

    /** The track played to its end: the next one by the repeat and play modes follows. */
    protected void onPlaybackComplete() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** The track could not be played. */
    protected void onPlaybackError() {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getTitle()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The track's data source is set and it is about to be prepared. */
    protected void onPlaybackPrepare() {
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_preparing) + ")");
        showNotification();
    }

    /** Each second while playing. */
    protected void onMediaProgress(String source, long position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // getCurrentPosition is an int to begin with, so narrowing the long back to int loses
        // nothing.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once and kept, so the same request object is used to abandon focus on Android O
        // and later.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Focus is asked for only when it is not already held, and the state changes only when the
        // request is granted. Before O the stream-type request is used.
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(buildFocusRequest()) : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        // Focus is given up only when it is held, and the state drops to NoFocus only when the
        // release is granted.
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(buildFocusRequest()) : audioFocusHelper.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    /** Sets the notification's text, and shows it again when it is shown. */
    void updateNotification(String text) {
        notificationText = text;
        // The text is always stored, so the next showNotification builds from the latest one even
        // while nothing is shown.
        if (notificationShown) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, buildNotification());
        }
    }

    /** Shows the notification and keeps the service in the foreground until it stops. */
    void showNotification() {
        // Called again for each preparing and playing track, this re-posts the notification with
        // the same id instead of adding a second one.
        startForeground(R.id.audio_playback_notification, buildNotification());
        notificationShown = true;
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.sourceClassName != null) {
            // A tap opens the playlist's source screen with fromNotification set. Request code 0
            // with FLAG_UPDATE_CURRENT makes each new screen intent replace the extras of the
            // earlier one.
            Intent screen = new Intent().setClassName(this, playlist.sourceClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** Requests and abandons audio focus, and pauses and resumes playback as focus goes and comes. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // A permanent LOSS pauses for good. Any other change, such as a transient loss or
            // ducking, pauses with resumeOnFocusGain set, so the next GAIN plays on. pause acts
            // only on a playing track, so these do nothing while paused or stopped.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeOnFocusGain && isPaused()) {
                    startPlaying();
                }
                resumeOnFocusGain = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NoFocus;
                pause(true);
            } else {
                pause(false);
            }
        }
    }

    /** The commands the player takes in its present state. */
    static class PlayerCommands {
        enum PlayerCommand { SEEK_TO }

        private final AudioService service;
        private final MediaPlayer player;

        PlayerCommands(AudioService service, MediaPlayer player) {
            this.service = service;
            this.player = player;
        }

        /** Seeking needs a prepared track of known length; a live stream has none. */
        boolean supports(PlayerCommand command) {
            return command == PlayerCommand.SEEK_TO && service.isTrackLoaded() && player.getDuration() > 0;
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }

    static void onPlaylistLoaded(Playlist playlist) {
        takeUp(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takeUp(playlist);
    }

    /**
     * On the main thread, a PLAY waiting for this playlist plays it. Otherwise a running service
     * that plays the same playlist switches to the new copy and keeps its current track there,
     * found by item and then by URL.
     */
    private static void takeUp(final Playlist newer) {
        // The volatile field is read once, so the same service object is used both to post the
        // work and inside it.
        final AudioService service = running;
        if (service == null || newer == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Playlist playing = service.playlist;
                // A waiting PLAY takes the newer copy only when the ids match and its index is
                // valid there. Otherwise it keeps waiting, and the branch below may still apply.
                if (newer.id != null && newer.id.equals(service.pendingPlaylistId) && newer.isValidIndex(service.pendingIndex)) {
                    service.pendingPlaylistId = null;
                    service.playlist = newer;
                    service.playTrack(service.pendingIndex);
                } else if (playing != null && playing != newer && playing.isSamePlaylist(newer)) {
                    AudioItem current = playing.getCurrentItem();
                    if (current != null) {
                        // The current track keeps its place even if the newer copy orders tracks
                        // differently. The player and its source are left as they are.
                        int index = newer.indexOf(current);
                        newer.setCurrentIndex(index != -1 ? index : newer.indexOfUrl(current.url));
                    }
                    service.playlist = newer;
                }
            }
        });
    }
}
