/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through in-process local broadcasts. onStartCommand handles CANCEL on the main thread, while
 * onHandleIntent dispatches LOAD to loadPlaylist, EXPAND to a PlaylistBuilder fed from
 * string-array resources, and SAVE to savePlaylist. The static currentPlaylist is shared across
 * intents and service instances: a successful load or expand replaces it, and EXPAND and SAVE act
 * on it, so it must be set first or they report an error. Every status change goes through
 * setStatus, which also persists it so the static getStatus helpers can read it from other
 * components.
 */
package com.mivorio.dev794332.app934587;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev794332.app934587.Playlist.PlaylistBuilder;
import com.mivorio.dev794332.app934587.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio526437_PlaylistManager extends IntentService {

    /**
     * Request actions; like the broadcast actions below, they begin with the string returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, without the Audio526437 segment, so they
     * do not start with getActionPrefix.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev794332.app934587.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Any value of zero or less makes loadPlaylist skip the age check entirely.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev794332.app934587.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev794332.app934587.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev794332.app934587.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev794332.app934587.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev794332.app934587.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev794332.app934587.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev794332.app934587.PlaylistManager.extra.STATUS";

    /**
     * Preferences file shared by setStatus and getStatus.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate, so every broadcast relies on onCreate having run.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile playlistStore;
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Only ever set to true, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other classes in the package seed the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio526437_PlaylistManager() {
        // The string becomes the name of the IntentService worker thread.
        super("Audio526437_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load as cancelled, but leaves the store alone while status is SAVING so
        // a save in progress is not marked.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a CANCEL takes effect
            // while another request is still being handled on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and it reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours
                Playlist playlist = null;
                // A missing or empty name yields ERROR_LOADING, and the error broadcast carries no
                // filename extra when the name is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Checked after the synchronous load, because a CANCEL from the main thread
                    // can flip these flags meanwhile; playlistBuilder may still be left over from
                    // an earlier EXPAND.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
                // playlist midway through expansion.
                final Playlist currentPlaylist =
                        Audio526437_PlaylistManager.currentPlaylist;
                final String playlistId;
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    playlistId = currentPlaylist.id;
                    Resources res = null;
                    // All four ids must name string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and the default 0
                    // is never a valid id.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand =
                            !"".equals(fileName) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null
                            && (res = getResources()) != null) {
                        // The builder reuses the current playlist's id and title and copies its
                        // description, images and source class name, so the expanded playlist
                        // takes the same id.
                        playlistBuilder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistBuilder.description = currentPlaylist.description;
                            playlistBuilder.image = currentPlaylist.image;
                            playlistBuilder.sourceClassName = currentPlaylist.sourceClassName;
                            playlistBuilder.fileImage = currentPlaylist.fileImage;
                            playlistBuilder.androidResourceImage = currentPlaylist.androidResourceImage;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The builder can be cancelled from onStartCommand or onDestroy while
                    // addTracks and build run.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio526437_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // if save file is specified, save the expanded playlist
                        if (saveAfterExpand) {
                            // The save comes after the EXPANDED broadcast, so status then moves on
                            // through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist, so onDestroy will not mark this store as
                // cancelled.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist =
                        Audio526437_PlaylistManager.currentPlaylist;
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled by onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh, and sets a status on every path:
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so that onStartCommand and onDestroy can cancel it
        // while load runs.
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
                // Taken before loading, so the time the load takes does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled()
                        && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A timestamp in the future (negative age) is also treated as stale. With the
                    // default max age, a file saved 25 hours ago is stale. toPlaylist is then not
                    // called and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // onHandleIntent reports a cancelled load as CANCELLED_LOADING instead.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; otherwise a missing file
                // would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist currentPlaylist, String fileName) {
        // Replaces playlistStore with a store that wraps the given playlist; a null playlist or a
        // missing or empty name reports ERROR_SAVING without touching the store.
        if (currentPlaylist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistFile(currentPlaylist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status used by broadcasts and onDestroy, then persists its name with a
     * blocking commit on the worker thread so readers in other components see it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // persisted so that getStatus() can read it
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as busy loading as well as LOADING.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also counts EXPANDING, since an expand request can end by saving the result.
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 fails the maxAge > 0 test in loadPlaylist, so a file of any age, even one
     * with a future timestamp, loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio526437_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // specifying max age = 0 means open regardless of age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Carries the current status name, so a receiver can tell the error and cancel statuses apart;
     * null arguments are simply left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the start of every action and broadcast string above, so a receiver can filter on
     * it; the extra keys and the preferences name do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app934587.Audio526437.PlaylistManager.";
    }
}
