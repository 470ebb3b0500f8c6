/*
 * Shows one fixed set of audio tracks as a list, with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and time labels, and controls playback through a bound AudioService
 * and download state through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio526423_PlaylistManager, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. Player broadcasts reach
 * AudioServiceReceiver, which updates the controls and then reruns CacheStateUpdateTask to bring
 * each row's cache state in line. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so broadcasts reach the screen only between those two calls.
 */
package com.mivorio.dev794332.app934587;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio526423 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first bind
     * completes, so every caller checks it before use.
     */
    private AudioService audioService;
    /**
     * At most one reconciliation run is referenced at a time. updateCacheStates cancels the
     * previous run before starting a new one, and onStop cancels it and clears the field.
     */
    private Audio526423.CacheStateUpdateTask stateUpdateTask;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Static, so all instances of this screen share one helper. isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    private static boolean shouldRestore = true;

    /**
     * Turns the result broadcasts of SetRingtoneService into toasts: a short one for success and a
     * long one for an error. It is registered with the local broadcast manager in onStart and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app934587.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, R.string.sound_set, Toast.LENGTH_SHORT).show();
            } else if ("com.mivorio.dev794332.app934587.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Mirrors player broadcasts on the controls. Every broadcast is ignored while the service
     * holds a different playlist, so another screen's playback cannot change this screen's title,
     * buttons or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio526423.this.isCurrentPlaylist()) {
                return;
            }
            // The state arrives as an enum constant name. valueOf throws on a name that is not a
            // PlaybackState constant, and on a missing extra it throws NullPointerException.
            if ("com.mivorio.dev794332.app934587.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app934587.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown, any blink ends, and the bar and time return to 0:00.
                    case Preparing:
                        if (Audio526423.this.audioService != null) {
                            Audio526423.this.setTitle(Audio526423.this.audioService.getNowPlayingText());
                        }
                        Audio526423.this.updatePlayButtons(true);
                        Audio526423.this.stopBlink();
                        if (Audio526423.this.seekBar != null) {
                            Audio526423.this.seekBar.setProgress(0);
                        }
                        Audio526423.this.setCurrentTime("0:00");
                        break;
                    // The title is blanked only when it shows something other than the no-track
                    // text. A now-playing title or an error message is cleared, and the no-track
                    // label stays.
                    case Stopped:
                        Audio526423.this.resetProgress();
                        Audio526423.this.updatePlayButtons(false);
                        Audio526423.this.stopBlink();
                        if (Audio526423.this.statusText != null
                                && !Audio526423.this.statusText.equals(Audio526423.this.getString(R.string.no_track))) {
                            Audio526423.this.setTitle("");
                        }
                        break;
                    // updateSeekBar reads the duration and position again and restarts the
                    // once-a-second progress polling.
                    case Playing:
                        Audio526423.this.updateSeekBar();
                        Audio526423.this.updatePlayButtons(true);
                        Audio526423.this.stopBlink();
                        break;
                    // Paused: the play button is shown again, and the current-time label blinks
                    // until the next state change calls stopBlink.
                    case Paused:
                        Audio526423.this.updatePlayButtons(false);
                        Audio526423.this.startBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn and the cache states are reconciled,
                // so the row of the current track moves to PLAYING, STREAMING or PAUSED and the
                // other rows lose those states.
                RecyclerView.Adapter adapter = Audio526423.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio526423.this.updateCacheStates();
            } else if ("com.mivorio.dev794332.app934587.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio526423.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app934587.extra.SEEK_POSITION", 0);
                    Audio526423.this.seekBar.setProgress(position);
                    Audio526423.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev794332.app934587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app934587.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio526423.this.getString(R.string.no_track);
                } else if (Audio526423.this.audioService != null
                        && Audio526423.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio526423.this.statusText != null
                        && !Audio526423.this.statusText.equals(Audio526423.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio526423.this.setTitle(nowPlayingText);
            } else if (!"com.mivorio.dev794332.app934587.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev794332.app934587.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app934587.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio526423.this.setTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from Audio526423_PlaylistManager. A result playlist is not carried in the
     * intent: it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // setOnService is decided before this.playlist is replaced. It is true when the
                // service is bound and either has no playlist or holds the same playlist as this
                // screen. If the service is playing another screen's playlist, it stays false and
                // the load does not take over the player.
                boolean setOnService = true;
                if (Audio526423.this.audioService == null || (Audio526423.this.audioService.getPlaylist() != null
                        && !Audio526423.this.audioService.getPlaylist().isSamePlaylist(Audio526423.this.playlist))) {
                    setOnService = false;
                }
                // The modes are read before the replacement because getRepeatMode and getPlayMode
                // can fall back to this.playlist. The saved preferences then override the modes
                // stored in the loaded playlist.
                Playlist.RepeatMode repeatMode = Audio526423.this.getRepeatMode();
                Playlist.PlayMode playMode = Audio526423.this.getPlayMode();
                Playlist currentPlaylist = Audio526423_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio526423.this.playlist = currentPlaylist;
                    Audio526423.this.playlist.repeatMode = repeatMode;
                    Audio526423.this.playlist.playMode = playMode;
                    // syncWithService runs before the list is redrawn, so the adapter already
                    // shows the player's current index and state.
                    Audio526423.this.syncWithService(Audio526423.this.playlist);
                    Audio526423.this.updateTrackList();
                    Audio526423.this.updateIndicators();
                    // After a load the playlist is saved back. The expanded branch below skips
                    // this step because expandPlaylist asks the manager to save after expanding.
                    Audio526423.this.savePlaylist();
                    // When setOnService is true, audioService was non-null at the check above, so
                    // the service can be dereferenced here.
                    if (setOnService) {
                        Audio526423.this.audioService.setPlaylist(Audio526423.this.playlist);
                        Audio526423.this.audioService.startPosition = 0;
                    }
                    // Because the service now holds this playlist, updateSeekBar can treat it as
                    // current and show the real position. A paused player makes the time label
                    // blink again.
                    Audio526423.this.updateSeekBar();
                    if (Audio526423.this.audioService != null && Audio526423.this.isCurrentPlaylist()
                            && Audio526423.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio526423.this.startBlink();
                    }
                }
            } else if ("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio526423.this.expandPlaylist();
            } else if ("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setOnService = true;
                if (Audio526423.this.audioService == null || (Audio526423.this.audioService.getPlaylist() != null
                        && !Audio526423.this.audioService.getPlaylist().isSamePlaylist(Audio526423.this.playlist))) {
                    setOnService = false;
                }
                Playlist.RepeatMode repeatMode = Audio526423.this.getRepeatMode();
                Playlist.PlayMode playMode = Audio526423.this.getPlayMode();
                Playlist currentPlaylist = Audio526423_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio526423.this.playlist = currentPlaylist;
                    Audio526423.this.playlist.repeatMode = repeatMode;
                    Audio526423.this.playlist.playMode = playMode;
                    Audio526423.this.syncWithService(Audio526423.this.playlist);
                    Audio526423.this.updateTrackList();
                    Audio526423.this.updateIndicators();
                    if (setOnService) {
                        Audio526423.this.audioService.setPlaylist(Audio526423.this.playlist);
                        Audio526423.this.audioService.startPosition = 0;
                    }
                }
                Audio526423.this.stopRefreshProgress();
            } else if (!"com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only a failed or cancelled expand stops the spinner. Save and load errors end
                    // here with no visible change.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                        case CANCELLED_EXPANDING:
                            Audio526423.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Reconciles the cache state of each playlist item with the player and the files on disk. */
    final class CacheStateUpdateTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute, which updateCacheStates does. The background step reads the
         * playlist and both services through this reference.
         */
        Audio526423 activity;

        /**
         * Runs on the UI thread. The list is redrawn only when the background step reported a
         * change and the run was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns false without any work when there is no playlist or no cache service, for
         * example before the cache connection completes; cacheConnection starts a new run once it
         * has the service. With the player bound, both file checks and playback states are
         * reconciled. Without it, only file checks are done.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // When storage is unavailable, each cached entry is demoted even if its file still
                // exists, because cacheFileExists is only consulted with cacheEnabled true.
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isAvailable();
                if (this.activity.audioService != null) {
                    // If the service holds another playlist, currentItem is AudioItem.empty(), so
                    // no row matches it and no row here can keep a playing state.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass so that a newer run's cancel(true) stops
                    // this loop early. Rows before that point may already have been updated.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // Marked cached but its file is gone or storage is off: the flag
                                // is dropped. Example: cached, with a fileName that no longer
                                // exists on disk, gives setCached(url, false) and changed = true.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are handed to the download queue again while the
                                // network is available, but only for remote items that are not
                                // live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLive()) {
                                        this.activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets its state from the player even when the cache
                            // does not track it: STREAMING or PLAYING while playing, PAUSED while
                            // paused. In any other player state the row is left alone and changed
                            // is not set.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player bound: only the file checks above are made, and playback states
                    // stay as they are.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Reconciles the rows' cache states again, replacing a run that has not finished.
     */
    void updateCacheStates() {
        if (this.stateUpdateTask != null) {
            // cancel(true) may interrupt the old run. A cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so a stale result never redraws the list.
            this.stateUpdateTask.cancel(true);
        }
        // A new task object is needed each time because an AsyncTask instance can be executed only
        // once.
        this.stateUpdateTask = new CacheStateUpdateTask();
        this.stateUpdateTask.activity = this;
        this.stateUpdateTask.execute();
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526423_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * color -1 means taking the primary color of the toolbar theme. If that theme attribute
     * resolves to 0, accentColor keeps its previous value. tintColor is the theme's secondary
     * color derived from the accent, or the accent itself when there is no theme. Transport
     * buttons and time labels get the accent, while the shuffle and repeat indicators get the
     * tint, which updateShuffleIndicator and updateRepeatIndicator also use for their off state.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.accentColor = color;
        }
        this.tintColor = this.accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.accentColor);
        }
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls' background unchanged. accentColor is passed on as
     * is, so -1 there makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    protected RecyclerView recyclerView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved with the instance state,
     * restored through a post in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo, saved and restored through the bundle,
     * and shown by onPrepareDialog. An empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so a recreated screen knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    private Playlist playlist;
    /**
     * True while info dialog 2 is shown. The dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    TrackInfoTask infoTask;
    /**
     * isNewUrl compares item URLs against this value. It is kept across recreation under the
     * LastBad7Html key.
     */
    volatile String failedStreamUrl;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the options menu exists or when the refresh action was removed.
     * startRefreshProgress and stopRefreshProgress go through it.
     */
    private MenuItem refreshItem;
    private CacheStatusListener cacheStatusListener;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * The last text given to setTitle. It is saved in the bundle and compared with the no-track
     * string in several places.
     */
    private String statusText;
    private int toolbarColor;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the application name resource.
     */
    int appNameId = -1;
    /**
     * pendingRequest holds the context group (1 to 3) and pendingIndex the playlist index of a
     * ringtone action waiting for a permission. Both are -1 when nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * audioBound is true between onServiceConnected and unbind or disconnect. bindRequested is
     * true from bindService until onStop unbinds.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * The visibility the next blink tick applies: VISIBLE when true, INVISIBLE when false. Each
     * tick flips it.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Index from the launch intent's AutoPlayTrack extra, or -1. It is used once, by
     * onServiceConnected or updateTrackList, whichever runs first with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it,
     * and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Asks for track 0 to start once the service connects. No track is chosen by autoPlayTrack in
     * that case.
     */
    private boolean playFirstPending;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is the service's LocalBinder, and the service instance is read through
            // its serviceReference.
            Audio526423.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            Audio526423.this.audioBound = true;
            Audio526423.this.updateSeekBar();
            if (Audio526423.this.audioService != null && Audio526423.this.isCurrentPlaylist()
                    && Audio526423.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio526423.this.startBlink();
            }
            // If the service already holds a non-empty copy of this same playlist, the screen
            // adopts that instance, so both share one current index and state. If the service is
            // empty, it is given this playlist, starting at position 0 with resume off. A service
            // holding a different non-empty playlist is left untouched.
            if (Audio526423.this.playlist != null && Audio526423.this.audioService != null) {
                Playlist servicePlaylist = Audio526423.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio526423.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio526423.this.playlist = servicePlaylist;
                        Audio526423.this.audioService.startPosition = 0;
                        Audio526423.this.audioService.setResumeEnabled(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio526423.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio526423.this.audioService.setPlaylist(Audio526423.this.playlist);
                    Audio526423.this.audioService.startPosition = 0;
                    Audio526423.this.audioService.setResumeEnabled(false);
                }
                // A launch index takes priority over the play-first request, and both are cleared,
                // so neither fires again on a later reconnect.
                if (Audio526423.this.autoPlayTrack >= 0) {
                    Audio526423.this.playTrack(Audio526423.this.autoPlayTrack);
                    Audio526423.this.autoPlayTrack = -1;
                    Audio526423.this.playFirstPending = false;
                } else if (Audio526423.this.playFirstPending) {
                    Audio526423.this.playTrack(0);
                    Audio526423.this.playFirstPending = false;
                }
            }
            Audio526423.this.updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Audio526423.this.audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache file is named first, then entries from the screen's own cache file are
            // merged in, and then the rows are reconciled. The run before the bind returned early
            // because cacheService was still null.
            Audio526423.this.cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            Audio526423.this.cacheBound = true;
            Audio526423.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio526423.this.cacheService.loadAndMerge("Audio526423_cache.dat");
            Audio526423.this.updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheService itself keeps its last reference.
            Audio526423.this.cacheBound = false;
            Audio526423.this.cacheStatusListener = null;
        }
    };
    /**
     * Toggles the current-time label on each tick. INVISIBLE rather than GONE keeps the
     * label's space, so the controls row does not shift while blinking.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio526423.this.currentTimeView != null) {
                if (Audio526423.this.blinkOn) {
                    Audio526423.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio526423.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio526423.this.blinkOn = !Audio526423.this.blinkOn;
            }
        }
    });

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers the broadcast receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio526423_activity_title);
        // The stub is replaced by the music_controls layout. With View.NO_ID as the inflated
        // id, the inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already cached. updatePlayButtons uses the same
        // lazy lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is required: it is dereferenced without a null check here and in several
        // handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        // A restored screen had track info pending if dialog 2 was showing or an info fetch was
        // still running, which is shown by a saved item.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.failedStreamUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once both the playlist and the service are ready, or -1.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // Only when the playlist manager is idle is a new load or build started. An expandable
        // playlist is loaded with a maximum age of 86400000 ms (24 hours), or with 0 when track
        // info state is being restored. Otherwise the playlist is built right away from the four
        // resource arrays and shown.
        if (!Audio526423_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio526423_track_types, R.array.Audio526423_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio526423/playlist_934587_794332_526423";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio526423_track_files, R.array.Audio526423_track_titles, R.array.Audio526423_track_descriptions, R.array.Audio526423_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.playMode = getPlayMode();
                tracks.repeatMode = getRepeatMode();
                tracks.sourceClassName = getClass().getName();
                this.playlist = tracks.build();
                updateTrackList();
            }
        } else {
            // The manager is already loading or expanding, and its result arrives later as a
            // broadcast. On a fresh start the expandable flag is computed again, while a recreated
            // screen keeps its saved values. An expansion in progress shows the spinner.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio526423_track_types, R.array.Audio526423_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio526423_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 starts with the theme colors until onToolbarSwatchReady supplies new ones.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        // bindRequested stops a second bind in the window between bindService and
        // onServiceConnected. BIND_AUTO_CREATE starts the service if needed.
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev794332.app934587.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered at most once per start. The null checks pair with onStop,
        // which unregisters each one and clears its field.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app934587.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app934587.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app934587.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app934587.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app934587.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev794332.app934587.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev794332.app934587.SetRingtoneService.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
        // The service is usually not bound yet, so this first shows the no-track state.
        // onServiceConnected calls it again once the service is available.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status makes the screen expand again with
        // the spinner, a SAVED status reloads with the 24-hour maximum age, and any other status
        // does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio526423_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the playlist's current track before the screen may
        // be stopped.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The current playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio526423_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A reconciliation run still in flight is cancelled, because the services it reads are
        // about to be unbound.
        if (this.stateUpdateTask != null) {
            this.stateUpdateTask.cancel(true);
            this.stateUpdateTask = null;
        }
        // Clearing bindRequested together with the unbind lets the next onStart bind again. Both
        // bindings are released once asked for, even while a connection is still pending.
        if (this.bindRequested) {
            unbindService(this.audioConnection);
            unbindService(this.cacheConnection);
            this.audioBound = false;
            this.cacheBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cleared so that the next updateSeekBar or setTitle looks them up again. updateSeekBar
        // refreshes the title when titleView is null.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A blink still running would keep ticking, and holding this screen, after it is gone.
        this.progressBlinker.stop();
        // The info fetch is cancelled and its item dropped together with the service reference.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. onPause clears
        // the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys must match those read in onCreate. A missing GettingTrackInfo entry makes
        // getParcelable return null there.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.failedStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing. Otherwise no offset is stored,
        // and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // The manager's static current playlist is seeded with an empty playlist that carries the
        // id, the modes and this class name. The intent then names the four resource arrays, the
        // save file and save-after-expanding. The result comes back as PLAYLIST_EXPANDED, or as
        // ERROR with an expanding status, and both stop the spinner started here.
        Intent intent = new Intent("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526423_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio526423/playlist_934587_794332_526423";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = getPlayMode();
        builder.repeatMode = getRepeatMode();
        builder.sourceClassName = getClass().getName();
        Audio526423_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526423_track_files);
        intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526423_track_titles);
        intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526423_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526423_track_types);
        intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", "Audio526423_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The adapter is created once and later only given the new playlist. The scroll position saved
     * by savePlaylistState is then restored. A pending auto-play starts only when the player is
     * stopped, or paused on another playlist. Example: autoPlayTrack 2 with the player paused on
     * this same playlist starts nothing, and the index is still cleared.
     */
    private void updateTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio526423));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing pending: return early. playFirstPending is already false on this path.
                if (!this.playFirstPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts the track at index. The local current index is moved even if the service is unbound
     * or the adapter has no item at index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            // The service is handed this playlist with start position 0 and resume off, so
            // playback begins at the start of that track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeEnabled(false);
            // The service supplies its own play action. TRACK_INDEX picks the track within the
            // playlist just handed to it.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateSeekBar set the title again from the service.
            this.titleView = null;
            // If the service is not bound yet, it is bound with the same intent. The seek bar is
            // then updated from onServiceConnected instead of here.
            if (!this.audioBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasCallingCapability()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes. It is separate from
        // getPreferences, which holds the scroll position and current track.
        return getSharedPreferences("com.mivorio.dev794332.app934587.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, the local playlist, the indicator and the preferences.
     * commit writes synchronously, so a later getRepeatMode reads the new value. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message == null || message.length() <= 0) {
            return;
        }
        showToast(message);
    }

    /**
     * Switching to SHUFFLE shuffles the local playlist. The service's copy is also shuffled when
     * there is no local playlist or hasSameOrder reports that its order differs from the local
     * one. The mode is then stored like the repeat mode.
     */
    private void setPlayMode(Playlist.PlayMode playMode, String message) {
        if (this.playlist != null) {
            this.playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (message == null || message.length() <= 0) {
            return;
        }
        showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Whenever preferences are available, the stored name is used, with OFF as the default.
        // valueOf throws on a stored name that is not a constant. The playlist, service and OFF
        // fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlayMode getPlayMode() {
        SharedPreferences prefs = getPrefs();
        // Same rule as getRepeatMode, with SEQUENTIAL as the default and the last fallback.
        Playlist.PlayMode playMode = prefs != null ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name())) : null;
        if (playMode == null) {
            if (this.playlist != null) {
                playMode = this.playlist.playMode;
            } else if (this.audioService != null) {
                playMode = this.audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private void savePlaylistState() {
        // Saves the first fully visible row, which updateTrackList scrolls back to, along with the
        // playlist's state name and current index. Everything goes into the activity's own
        // preferences.
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no completely visible row, for example an empty list) is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays on the toolbar instead of the overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // Keeping the refresh item lets a spinner requested before the menu existed be shown
            // now.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus are checked from the saved modes each time the menu is
        // prepared. For repeat, OFF and any other value map to repeat_mode_off.
        SubMenu shuffleMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && (shuffleMenu = shuffleItem.getSubMenu()) != null) {
            MenuItem shuffleChoice = shuffleMenu.findItem(getPlayMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleChoice != null) {
                shuffleChoice.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it.
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat choices act only when a playlist exists. Without one, the item goes
                // on to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // While a track is loaded, the text is the listening-to string around the
                // now-playing text, with the item's URL appended for remote items. Otherwise the
                // playlist's current item is formatted by getListeningTo. If nothing is found, the
                // text names the application instead.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getListeningTo(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices leave handled false, so after the mode change the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    private boolean isCurrentPlaylist() {
        // True only while bound and while the service holds the same playlist as this screen. The
        // receiver, the seek bar and the transport buttons all check it.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The item id is the playlist position. -1 goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Writing system
            // settings comes first (always allowed before API 23). Storage permission is then
            // checked in checkWritePermission, which does the work.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkWritePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        checkWritePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        checkWritePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the formatted item text, or the application name when that text is empty.
                // A missing item or playlist gives a toast instead.
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String listeningTo = getListeningTo(item);
                            String text = listeningTo.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : listeningTo;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog
                // starts the info fetch.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.trackType.isLive();
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Group 11 downloads a remote, non-live track and plays it afterwards. A play
                // intent and a playlist load intent are wrapped in PendingIntents with separate
                // ids from IdGenerator, so the two do not share a request code. The play one is
                // handed to the bound cache service or, without it, sent in a DOWNLOAD intent.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.trackType.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev794332.app934587.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_MANAGER_PREFIX", Audio526423_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev794332.app934587.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio526423_PlaylistManager.createLoadIntent(this, "Audio526423_playlist.json");
                        playIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app934587.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Group 12 only queues the download, with no auto-play.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.trackType.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(item.url);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev794332.app934587.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download, and only through the bound cache service.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.url);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start the selected track.
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 pause or stop, and only when the selected row is the player's
                // current track of this playlist. Start position 0 and resume off are set first.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Group 18 rewinds the track to 0. For the current track the player also seeks.
                // For any other row only the stored position is reset, which needs the cache
                // service. The list is redrawn only if something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
                        }
                        reset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached file, either directly or through a DELETE intent
                // when the cache service is not bound.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFromCache(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev794332.app934587.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev794332.app934587.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * group is the context group (1 to 3) and index the playlist index. Both are kept because a
     * permission result arrives later. The group doubles as the permission request code.
     */
    private void checkWritePermission(int group, int index) {
        this.pendingRequest = group;
        this.pendingIndex = index;
        // Permission already granted: the sound is set now and the pending values are cleared.
        // When a rationale is due, a dialog explains first, and its OK requests the permission
        // with pendingRequest as the request code. Otherwise the permission is requested directly,
        // and onRequestPermissionsResult continues.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio526423.this.pendingRequest = -1;
                                Audio526423.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio526423.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio526423.this.pendingRequest);
                                return;
                            default:
                                Audio526423.this.pendingRequest = -1;
                                Audio526423.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio526423.this.pendingRequest = -1;
                        Audio526423.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            switch (group) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequest = -1;
            this.pendingIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context group. An empty result array means the prompt was
        // interrupted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every request code, including codes passed on to the
        // superclass.
        this.pendingRequest = -1;
        this.pendingIndex = -1;
    }

    /**
     * Opens the system screen for this package's write-settings permission with request code 50.
     * onActivityResult checks the permission again and continues with the stored group and index.
     */
    private void requestWriteSettings(int group, int index) {
        this.pendingRequest = group;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio526423.this.pendingRequest = -1;
                        Audio526423.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app934587"));
                        Audio526423.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio526423.this.pendingRequest = -1;
                        Audio526423.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio526423.this.pendingRequest = -1;
                Audio526423.this.pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings check, so the result is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isNewUrl(String url) {
        // False for null, and for the URL stored in failedStreamUrl.
        return url != null && !url.equals(this.failedStreamUrl);
    }

    void onTrackInfoLoaded(final AudioItem audioItem, final StreamInfo streamInfo) {
        // The in-flight fetch state is cleared at once. Posting then moves the dialog swap onto
        // the thread the handler was created on: progress dialog 3 is removed, fillTrackInfo
        // stores the fields, the scroll is reset to the top, and info dialog 2 is shown.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio526423.this.removeDialog(3);
                    Audio526423.this.fillTrackInfo(audioItem, streamInfo);
                    Audio526423.this.trackInfoScrollY = 0;
                    Audio526423.this.showingTrackInfo = true;
                    Audio526423.this.showDialog(2);
                    Audio526423.this.isNewUrl(audioItem.url);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio526423.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio526423.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Cancelling the spinner cancels the running fetch and removes the dialog, so the
                // next showing creates it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio526423.this.infoTask != null) {
                            Audio526423.this.infoTask.cancel(true);
                            Audio526423.this.infoTask = null;
                            Audio526423.this.trackInfoItem = null;
                            Audio526423.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the fields stored by fillTrackInfo. Each empty field hides its heading,
        // separator and text (GONE).
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // The title section is always shown, with a fallback string when the title is
                // empty.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a post because the description's
                    // height is not measured yet at this point.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio526423.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                // Returning here skips the hiding steps for the description below.
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // The fetch starts each time dialog 3 is prepared. Live streams go through
            // MetadataTask, assets through AssetMetadataTask on an opened asset descriptor, and
            // any other track through FileMetadataTask on its URL.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLive()) {
                    // A URL equal to failedStreamUrl is not fetched again. The dialog goes straight to
                    // empty info.
                    if (isNewUrl(audioItem.url)) {
                        this.trackInfoItem = audioItem;
                        MetadataTask.LoadCallback metadataCallback = new Audio526423ItemListener(this, audioItem);
                        MetadataTask metadataLoadTask = new MetadataTask(metadataCallback);
                        this.infoTask = metadataLoadTask;
                        metadataLoadTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    onTrackInfoLoaded(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                InfoCallback trackInfoCallback = new Audio526423TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask trackInfoLoadTask = new AssetMetadataTask(trackInfoCallback);
                    this.infoTask = trackInfoLoadTask;
                    try {
                        String url = audioItem.url;
                        String folder = this.playlist.folder;
                        // A null or empty folder means the asset is opened by its URL alone.
                        // Example: folder "audio" and URL "a.mp3" give "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        trackInfoLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio526423.this.removeDialog(3);
                                    Toast.makeText(Audio526423.this, R.string.unsupported_track_type, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask trackLoadTask = new FileMetadataTask(trackInfoCallback);
                this.infoTask = trackLoadTask;
                trackLoadTask.execute(new String[]{audioItem.url});
                return;
            }
            // No item to fetch: the spinner is dismissed and a toast is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio526423.this.removeDialog(3);
                        Toast.makeText(Audio526423.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If permission was granted and a request is
        // pending, the storage check continues. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequest != -1 && this.pendingIndex != -1) {
                    checkWritePermission(this.pendingRequest, this.pendingIndex);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasCallingCapability() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, as on devices
        // without voice, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * index is a playlist index and type a RingtoneManager type (1, 2 or 4). External storage must
     * be mounted. Live streams are refused, and the ringtone type is refused on devices that cannot
     * take calls.
     */
    private void setAsRingtone(int index, int type) {
        AudioItem item;
        // The checks run in order: storage, playlist, index, live stream, calling. Example: an
        // out-of-range index gives a null item and the could-not-get-selected-item toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (!this.playlist.isValidIndex(index)) {
                    item = null;
                } else {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasCallingCapability() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService. Its
                        // outcome comes back as a broadcast handled by SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app934587.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app934587.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app934587.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getTypeName(int type) {
        // Only the ringtone, notification and alarm types are valid. Any other type throws
        // IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private String getListeningTo(AudioItem audioItem) {
        // Builds the title followed by a bracketed list of album, artist and year, joined by
        // commas and leaving out empty parts. Remote items add their URL, and an item with no
        // title gives its URL alone. Example: title "T", album "A", no artist and year "Y" gives
        // "T (A, Y)". The result is always wrapped in the listening-to string.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and starts its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise they just move the local current index and redraw the list, without
            // starting playback.
            if (isCurrentPlaylist()) {
                startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
                setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS to OFF. Each step shows its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void startRefreshProgress() {
        // Before the menu exists, the request is only remembered, and onCreateOptionsMenu replays
        // it.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            // Removing the action view brings back the refresh icon. The remembered request is
            // dropped as well.
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The bar is looked up again on each call, because onStop clears it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // No service, or another playlist playing: the controls are reset to the no-track state
        // and the bar is disabled.
        if (this.audioService == null || !isCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.isTrackLoaded()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is set from the service only when the title view is not cached yet or the
            // status is missing or no-track, so an error message already shown stays.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                setTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getCurrentPosition();
            // -1 stands for an unknown position or duration. It is shown as 0:00.
            if (position != -1) {
                this.seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                this.seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = this.audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormat.format(duration));
            } else {
                setTotalTime("0:00");
            }
            // While playing, polling starts one second later. progressUpdater then schedules
            // itself again.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the player holds this playlist. The time
                // label follows the drag in any case.
                if (fromUser && Audio526423.this.audioService != null) {
                    if (Audio526423.this.isCurrentPlaylist()) {
                        Audio526423.this.audioService.seekTo(progress);
                    }
                    Audio526423.this.setCurrentTime(TimeFormat.format(progress));
                }
            }
        });
        updatePlayButtons(this.audioService.isPlaying());
    }

    /**
     * Polls the position once a second. It stops rescheduling when the player is no longer
     * playing, or once onStop has cleared the seek bar or onDestroy the service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio526423.this.audioService == null || Audio526423.this.seekBar == null) {
                return;
            }
            int position = Audio526423.this.audioService.getCurrentPosition();
            if (position != -1) {
                Audio526423.this.seekBar.setProgress(position);
                Audio526423.this.setCurrentTime(TimeFormat.format(position));
            } else {
                Audio526423.this.seekBar.setProgress(position);
                Audio526423.this.setCurrentTime("0:00");
            }
            if (Audio526423.this.audioService.isPlaying()) {
                Audio526423.this.seekBar.postDelayed(Audio526423.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the manager.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // screen expand instead.
        Intent intent = new Intent("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.action.LOAD", null, this, Audio526423_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", "Audio526423_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app934587.Audio526423.PlaylistManager.action.SAVE", null, this, Audio526423_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", "Audio526423_playlist.json");
        // The static handoff is set before the service starts, so the manager saves this instance.
        Audio526423_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only while playing this screen's playlist. In every other case play is
        // shown, and only one of the two is ever visible.
        boolean playing = isPlaying && isCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlayMode playMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and only switches to the accent color. SEQUENTIAL
            // and any other mode reset the icon and use the tint.
            switch (playMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the accent
            // color. OFF uses the plain icon in the tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // One Toast is reused, so quick taps replace its text instead of queuing separate toasts.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private void setTotalTime(String text) {
        // The label is looked up lazily. Nothing is shown if the layout lacks it.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state and the no-track
        // comparisons still see the text.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void stopBlink() {
        // After stopping the timer the label is made visible, because a blink may have left it
        // INVISIBLE. Nothing happens before the label has been looked up.
        if (this.progressBlinker == null || this.currentTimeView == null) {
            return;
        }
        this.progressBlinker.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    private boolean cacheFileExists(String path) {
        // False when the cache service is not bound, when the path is null or empty, or when no
        // file exists at that path.
        return this.cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // A stream result adds the song title after two line breaks and builds a status block:
        // offline when status is 0, online otherwise, followed by listener counts and bitrate.
        // Without a result, only the item title remains. Artist, album and year are always
        // cleared, so dialog 2 hides those sections.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, streamInfo.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private void resetProgress() {
        // Used on Stopped: the bar and the time go back to 0 and 0:00.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        // Starts the timer that toggles the current-time label, described at progressBlinker.
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /* Carries the player's current track and state over to a freshly loaded copy of its playlist. */
    private void syncWithService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist isEqual to this one, no index search is made. A
                // different playlist returns early, and the service keeps its own. Otherwise the
                // service's current index is used if it points at the service's current item, and
                // if not, that item is looked up in the new playlist, first by equality and then
                // by URL. Example: the playing item moved from index 3 to 5 on reload, so indexOf
                // gives 5.
                if (!servicePlaylist.isEqual(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.equal(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied, so the rows show playing or paused at once.
                playlist.state = this.audioService.getState();
            }
            // Reached when the service holds this playlist or none at all. Either way it is given
            // the new instance with start position 0.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private void updateIndicators() {
        // Both indicators are drawn from the saved modes, not from the playlist.
        updateShuffleIndicator(getPlayMode());
        updateRepeatIndicator(getRepeatMode());
    }
}
