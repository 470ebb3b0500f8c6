/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * to the rest of the app through local broadcasts. LOAD reads a saved playlist file and rejects it
 * if it is older than a maximum age, EXPAND rebuilds the current playlist with tracks taken from
 * string-array resources, and SAVE writes the current playlist to a named file. The loaded or
 * expanded playlist is kept in a static field that outlives the service, so a later EXPAND or SAVE
 * works on it. Every status change is also written to shared preferences, so other components can
 * ask what the service is doing through the static query methods. A CANCEL request is acted on at
 * once on the main thread by setting flags that the running job checks when its work returns.
 */
package com.mivorio.dev794332.app934587;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio498333_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action and broadcast names below; the nested classes call it while
     * their constants are initialised.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.";
    }
    /**
     * Request actions; CANCEL is acted on in onStartCommand rather than waiting in the worker
     * queue.
     */
    private static final class Action {
        public static final String LOAD = getActionPrefix() + "action.LOAD";
        public static final String EXPAND = getActionPrefix() + "action.EXPAND";
        public static final String SAVE = getActionPrefix() + "action.SAVE";
        public static final String CANCEL = getActionPrefix() + "action.CANCEL";
    }

    /**
     * Local broadcast actions sent by this service; each one carries CATEGORY_DEFAULT.
     */
    private static final class Broadcast {
        public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    }


    /**
     * Extra keys used both on incoming requests and on outgoing broadcasts; STATUS and PLAYLIST_ID
     * are only put on broadcasts.
     */
    private static final class Extra {
        public static final String FILENAME = "com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME";
        public static final String FILES_RES_ID = "com.mivorio.dev794332.app934587.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.mivorio.dev794332.app934587.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app934587.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app934587.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String MAX_AGE_MILLISECS = "com.mivorio.dev794332.app934587.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app934587.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        public static final String STATUS = "com.mivorio.dev794332.app934587.PlaylistManager.extra.STATUS";
        public static final String PLAYLIST_ID = "com.mivorio.dev794332.app934587.PlaylistManager.extra.PLAYLIST_ID";
    }

    /**
     * Preferences file in which setStatus stores the latest status under the key "STATUS" for
     * getStatus to read.
     */
    private static final String PREFS_NAME = "com.mivorio.dev794332.app934587.Audio498333.PlaylistManager";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it survives the service being destroyed; LOAD and EXPAND replace it only on
     * success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because CANCEL writes to these on the main thread while the worker thread is using
     * them; playlistLoader is also reused by savePlaylist for writing.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL request; LOAD checks it after loading and EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio498333_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio498333_PlaylistManager.currentPlaylist;
    }

    public Audio498333_PlaylistManager() {
        super("Audio498333_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, because every outcome is reported through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If saving, let complete

        if (status != PlaylistStatus.SAVING) {
            // A load is cancelled by writing its state directly, and only while it is still
            // pending or running.
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, even while a save is in progress.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because queued intents are processed one at a time, so a CANCEL placed
            // in the queue would only run after the job it is meant to stop.
            if (Action.CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                // Recorded before the work starts, so isLoading reports true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra(Extra.FILENAME);
                // Defaults to 24 hours (1000 × 60 × 60 × 24 = 86,400,000 ms) when the extra is
                // absent; createLoadIntent sends 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (playlistName != null && !"".equals(playlistName)) {
                    Playlist playlist = loadPlaylist(playlistName, maxAgeMillis);
                    // Any of the three cancellation signals wins over the load result, even if a
                    // playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                    } else {
                        if (playlist != null) {
                            // currentPlaylist is replaced only here, after a successful load.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(Extra.FILENAME, playlistName);
                                broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Extra.STATUS, status.name());
                            broadcastIntent.putExtra(Extra.FILENAME, playlistName);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename; nothing is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                }
            } else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so later reads in this branch use the same
                // playlist even if it is replaced elsewhere.
                Playlist toExpand = Audio498333_PlaylistManager.currentPlaylist;
                if (toExpand != null) {
                    String expandingId = toExpand.id;
                    // Each id defaults to 0 when its extra is absent and is passed to
                    // getStringArray as a string-array resource id.
                    final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(Extra.FILENAME);
                    // Saving needs the flag and a filename that isn't the empty string; a missing
                    // (null) filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that arrives before building starts ends the job early with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else {
                        if (toExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new builder keeps the playlist's id and title, copies its
                                // other settings below, and takes its tracks from the four
                                // resource arrays. It is stored in the field so that CANCEL and
                                // onDestroy can reach it.
                                playlistExpander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder expander = playlistExpander;
                                    expander.soundType = toExpand.soundType;
                                    expander.folder = toExpand.folder;
                                    expander.androidResourceImage = toExpand.androidResourceImage;
                                    expander.playMode = toExpand.playMode;
                                    expander.sourceClassName = toExpand.sourceClassName;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Builder cancellation is checked before the result, so a playlist built after
                    // a cancel is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the expanded
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread, moving status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingId);
                    }
                } else {
                    // No current playlist to expand, so neither a filename nor an id can be
                    // reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Action.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistName = intent.getStringExtra(Extra.FILENAME);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio498333_PlaylistManager.currentPlaylist, playlistName);
            } else if (Action.CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh; otherwise it returns null with status set to
     * STALE, NOT_FOUND or ERROR_LOADING, which onHandleIntent sends on the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {

        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A maxAgeMillis of 0 or less disables the check. A negative age, meaning a
                    // timestamp in the future, also counts as stale. For example, a limit of
                    // 86,400,000 and an age of 90,000,000 gives STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // onHandleIntent reports a cancelled load as CANCELLED_LOADING instead.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException because FileNotFoundException is its subclass, which
                // lets a missing file report NOT_FOUND instead of a generic error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Checks the playlist and name, wraps the playlist in a PlaylistFile and writes it; success
     * sends PLAYLIST_SAVED with the filename, and any failure sends an error broadcast with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistName) {
        if (playlist != null && playlistName != null && !"".equals(playlistName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistLoader while status is SAVING, so onDestroy leaves this write
            // alone.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, playlistName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extra.FILENAME, playlistName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a getStatus
     * call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so callers waiting for a load also wait out an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(Action.LOAD, null, context, Audio498333_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, playlistName);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The broadcast takes its STATUS from the field, so callers set the status first; the filename
     * and id are added only when known.
     */
    private void broadcastError(String playlistName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Extra.STATUS, status.name());
        if (playlistName != null) {
            broadcastIntent.putExtra(Extra.FILENAME, playlistName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
