/*
 * Keeps the app's audio cache map, which holds a status, a cached flag, a path and a progress
 * value per URL, and coordinates the helper services that act on it. Public methods, reached
 * through the local binder or through start intents, change the map and start FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater with intents. Those helpers answer with
 * local broadcasts, which the four inner receivers turn into map updates and into this service's
 * own broadcasts. Maps are shared through a static table keyed by cache file name. Status changes
 * stamp lastChangeTime, successful saves move lastSaveTime, and the count of running downloads
 * keeps the service in the foreground until it drops to zero, when a save follows.
 */
package com.mivorio.dev794332.app934587;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance holds one current map in cacheMap, named by currentFileName, together with the
 * names of the save and load in flight, the pending download keys and the download count; the
 * receivers and the public methods all read and change these same fields.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Every action and extra below is built from this prefix, and the receivers compare actions
     * with equals, so a broadcast is handled only when its sender uses exactly these strings.
     */
    private static final String AUDIO_BROADCAST_PREFIX = "com.mivorio.dev794332.app934587";
    private static final String EXTRA_STATUS = AUDIO_BROADCAST_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILE = AUDIO_BROADCAST_PREFIX + ".extra.FILE";
    private static final String EXTRA_TO_PATH = AUDIO_BROADCAST_PREFIX + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = AUDIO_BROADCAST_PREFIX + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = AUDIO_BROADCAST_PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = AUDIO_BROADCAST_PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = AUDIO_BROADCAST_PREFIX + ".extra.KEY";
    private static final String EXTRA_PATH = AUDIO_BROADCAST_PREFIX + ".extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = AUDIO_BROADCAST_PREFIX + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = AUDIO_BROADCAST_PREFIX + ".extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = AUDIO_BROADCAST_PREFIX + ".extra.ERROR_MESSAGE";
    /**
     * Events this service sends about its own map: a status change, a download starting, a save
     * finishing.
     */
    private static final String BROADCAST_STATUS_CHANGE = AUDIO_BROADCAST_PREFIX + ".AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADING = AUDIO_BROADCAST_PREFIX + ".AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_SAVED = AUDIO_BROADCAST_PREFIX + ".AudioCache.broadcast.SAVED";
    /**
     * Broadcasts from FileDownloader, all listed in the filter the downloader receiver is
     * registered with in onCreate.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = AUDIO_BROADCAST_PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = AUDIO_BROADCAST_PREFIX + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = AUDIO_BROADCAST_PREFIX + ".FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = AUDIO_BROADCAST_PREFIX + ".FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = AUDIO_BROADCAST_PREFIX + ".FileDownloader.broadcast.ERROR";
    /**
     * Start action sent to FileDownloader by cancelDownload; the result comes back as a CANCELLED
     * downloader broadcast.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = AUDIO_BROADCAST_PREFIX + ".FileDownloader.action.CANCEL";
    /**
     * Outcomes from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
     */
    private static final String LOADER_BROADCAST_LOADED = AUDIO_BROADCAST_PREFIX + ".AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = AUDIO_BROADCAST_PREFIX + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = AUDIO_BROADCAST_PREFIX + ".AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = AUDIO_BROADCAST_PREFIX + ".AudioCacheLoader.broadcast.ERROR";
    /**
     * Outcomes from AudioCacheUpdater; SET_DOWNLOADED is the action sent to it for a download
     * whose cache file is no longer current.
     */
    private static final String UPDATER_BROADCAST_SAVED = AUDIO_BROADCAST_PREFIX + ".AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = AUDIO_BROADCAST_PREFIX + ".AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = AUDIO_BROADCAST_PREFIX + ".AudioCacheUpdater.broadcast.ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = AUDIO_BROADCAST_PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Extra recipient of status changes; statusListener calls it after its local broadcast, and
     * only when it is non-null.
     */
    private CacheStatusListener.StatusCallback listener;
    /**
     * Name of the cache file that cacheMap belongs to, empty until switchCache sets it. Save and
     * load requests without a name fall back to it, and every download request carries it so the
     * downloader receiver can tell whether a result belongs to this map.
     */
    private String currentFileName = "";
    /**
     * A load put off until the running save ends: each saver outcome starts it and empties it, and
     * startLoader empties it when it starts that same file directly.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in flight, or empty; startSaver refuses a second save under this name, and
     * saver broadcasts for any other name are ignored. It is null until onCreate sets it to empty.
     */
    private String savingFileName;

    /**
     * Name of the load in flight, or empty; startLoader will not start this name again until a
     * loader broadcast clears it.
     */
    private String loadingFileName;
    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds; isSaveNeeded is true only while
     * the last change is later than the start of the last successful save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /** When the save in flight began: a change after it still needs a save of its own. */
    private long saveStartTime;
    /**
     * A receiver field is set when onCreate registers that receiver and nulled when onDestroy
     * unregisters it, so the null checks keep each receiver to a single registration.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Attached to the maps this service owns; reports a deletion done by the map as a DELETED
     * broadcast or, on failure, as an error broadcast carrying a localised message with the path.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached as statusCallback to each map made current. A status change first stamps
     * lastChangeTime, which is what makes isSaveNeeded true, then broadcasts the key and the
     * status, and last tells listener.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the name of its enum constant, so a receiver gets a string it
            // can turn back with CacheState.valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Set in onCreate; every broadcast and every receiver registration goes through it, so none of
     * the broadcast helpers work before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads handed to FileDownloader and not yet finished. The service stays in the foreground
     * while the count is above zero, and each decrement clamps it at zero before the foreground is
     * dropped.
     */
    private int activeDownloads;

    /**
     * Static, so maps published here outlive any single service instance within the process. It is
     * created on the first putCacheMap and never replaced, and as a ConcurrentHashMap its own
     * reads and writes need no outside lock.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /** The cache file every section screen makes current; the players find their tracks in it. */
    static final String SECTION_CACHE_FILE = "audio_cache.dat";
    /**
     * Default map used before any file is current; the first setCurrentFile carries its entries
     * into the first named map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched first, because every registration below and every later broadcast uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because startDownload and deleteFromCache both consult
        // NetworkState.isAvailable.
        NetworkState.init(this);
        // The directory is a static field, so this one assignment sets the audio folder, under the
        // app's private files directory, for every map.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id "audio_cache" has to match
        // the one getNotificationBuilder passes, or the download notification has no channel
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map, or the shared EMPTY instance, is replaced so that later writes go into a
        // map this service owns.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Status changes reach statusListener only through this callback, and that listener is
        // what stamps lastChangeTime.
        cacheMap.statusCallback = statusListener;

        // Each registration is guarded by its field, so a receiver is registered once per
        // instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // An intent matches only when each of its categories is in the filter, so listing
            // CATEGORY_DEFAULT lets through intents that carry it, as this service's own
            // broadcasts do.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name, not null, means no save is running, so the equals checks in
                // startSaver and the saver receiver work.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty name means no load is running, matching the check in startLoader.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Actions accepted by onStartCommand.
     */
    private static final String ACTION_START = AUDIO_BROADCAST_PREFIX + ".AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = AUDIO_BROADCAST_PREFIX + ".AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = AUDIO_BROADCAST_PREFIX + ".AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = AUDIO_BROADCAST_PREFIX + ".AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = AUDIO_BROADCAST_PREFIX + ".AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = AUDIO_BROADCAST_PREFIX + ".AudioCache.action.DELETE";
    private static final String EXTRA_FILENAME = AUDIO_BROADCAST_PREFIX + ".extra.FILENAME";
    /**
     * Boolean extra: when true, the save runs only if isSaveNeeded.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = AUDIO_BROADCAST_PREFIX + ".extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = AUDIO_BROADCAST_PREFIX + ".extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = AUDIO_BROADCAST_PREFIX + ".extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = AUDIO_BROADCAST_PREFIX + ".extra.AUTOPLAY";
    /**
     * PendingIntent fired once an autoplay download has finished.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = AUDIO_BROADCAST_PREFIX + ".extra.AUTOPLAY_INTENT";
    /**
     * Sent by startDownload when the requested file is already on disk.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = AUDIO_BROADCAST_PREFIX + ".AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Preferences file that holds the notfound_ flags written by markNotFound and read by
     * loadAndMerge.
     */
    private static final String SHARED_PREF_NAME = "AudioCacheService";

    public AudioCacheService() {
    }

    /**
     * Every bind gets a LocalBinder wrapping this instance, so bound clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Dispatches a start intent by its action. The intent must carry an action, since getAction is
     * dereferenced at once; an action not listed does nothing, and ACTION_START and
     * ACTION_SET_ITEM only get the service created and running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to the current file; if that is empty too,
            // startSaver drops the request.
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if ((key == null || key.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when a status change came after the start of
            // the last successful save.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (isSaveNeeded()) {
                    saveFile(key);
                }
            } else {
                saveFile(key);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if ((key == null || key.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // Same fallback as for saving; startLoader ignores an empty name and a name that is
            // already loading.
            startLoader(key);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The extras map one to one onto startDownload's parameters; a missing URL makes it
            // return false and change nothing.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            // The URL extra names the entry to delete.
            deleteFromCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // Not sticky: if the process is killed, the system does not recreate the service unless
        // start requests are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFileName, but only when a change is unsaved.
     */
    private void saveCurrent() {
        if (isSaveNeeded()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves with no change check; only startSaver's own guards apply.
     */
    private void saveFile(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts the saver unless the name is empty, the map is null, or that name is already being
     * saved. Example: while "a.dat" saves, a second "a.dat" request is dropped, but a "b.dat"
     * request starts and overwrites savingFileName. The saver's later outcome for "a.dat" then
     * matches nothing and is ignored, so lastSaveTime does not move for it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
                && cacheMap != null
                && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Published first, because the saver intent carries only the file name.
            AudioCacheService.putCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            // Recorded before the start, so a change stamped while the save runs counts as later
            // than it.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service; from Android O on, the started service must then
            // call startForeground promptly or the system stops it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for a name unless the name is empty or already loading. The result
     * comes back through AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            // The waiting load for this file is now under way, so the next saver outcome must not
            // start it a second time.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Publishes or withdraws a map in the shared table: a null map removes the entry, and a null
     * or empty name is ignored. A second put under the same name replaces the earlier map.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Null for an empty name, before the first put, or when nothing is published under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /** The file of a track that the section cache holds on disk, or null. */
    static File getCachedFile(String url) {
        AudioCacheMap cache = getCacheMap(SECTION_CACHE_FILE);
        // No published section map, or an entry not marked cached, gives null.
        File file = cache != null && cache.isCached(url) ? new File(cache.getPath(url)) : null;
        // An entry can be marked cached while its file is gone, so the file must also exist to be
        // returned.
        return file != null && file.exists() ? file : null;
    }

    /**
     * Asks the loader to read another cache file and fold it into the current map. The
     * MERGE_AND_DELETE flag makes the loader receiver merge the result, delete the file and flag
     * it as not found. A file already flagged, or the current file itself, is skipped. The name
     * must be non-null.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME,
                        Context.MODE_PRIVATE);
                if (prefs != null)
                    markedNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // The flag stops repeated attempts on a file that is gone or already merged.
            if (!markedNotFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is published under the name, a new map becomes current, is published, and is
     * filled by an asynchronous load. Otherwise the published map is reused and its callbacks are
     * rewired to this instance.
     */
    private void switchCache(String filename, boolean setCurrentTransfers) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            AudioCacheMap outgoing = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = statusListener;
            // With setCurrentTransfers, the new map starts with the outgoing map's entries.
            if (setCurrentTransfers && outgoing != null)
                cacheMap.mergeFrom(outgoing);
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // The callbacks move to this instance, since onDestroy leaves a published map with
            // none.
            cache.mapListener = mapListener;
            cache.statusCallback = statusListener;
            if (setCurrentTransfers && cacheMap != null && cache != cacheMap)
                cache.mergeFrom(cacheMap);
            cacheMap = cache;
        }
        // Set in both branches, so the name always matches the map that is now current.
        currentFileName = filename;
    }

    /**
     * Makes a cache file current; the name must be non-null and the same name does nothing. With
     * no current name yet, the default map's entries carry into the new file's map. Otherwise the
     * outgoing map is republished under its own name and saved first. Example: with "a" current, a
     * call with "b" republishes and saves "a", then switches to "b" without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cacheMap);
                    saveFile(currentFileName);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            // Also reached when cacheMap is null, with nothing to carry over.
            switchCache(filename, false);
        }
    }

    /**
     * Example: a change at 1000 ms and a save that began at 1200 ms give false; a further change
     * at 1300 ms makes it true again.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * URLs handed to the downloader, or reported downloading by it, whose outcome has not arrived
     * yet. Set back to null once it empties, so null also means nothing pending.
     */
    private Set<String> pendingDownloads;

    private void markPending(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key and when no set exists.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * Plain download request with no overwrite and no autoplay.
     */
    public final boolean queueDownload(final String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused; callers change only the text and the progress before each build, so
     * the title, icon and ongoing flag stay the same.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Requests a download of fromUri into the current map's directory. Returns true when the URL
     * is already pending, already on disk (after an ALREADY_IN_CACHE broadcast), or handed to
     * FileDownloader; returns false when there is no map, the URL is empty, or NetworkState
     * reports no network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already in flight is not requested twice.
        if (isPending(fromUri))
            return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite the cache check is skipped and the file is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                // An entry marked cached whose file is missing falls through and is downloaded
                // again.
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // QUEUED is set before the downloader starts, which is also the state
                // cancelDownload looks for.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                // The directory is created first so the downloader can write to the target path.
                cacheDir.mkdirs();
                String toPath = cacheMap.buildPath(fromUri);
                // Recorded before the download, so getPath already returns where the file will be
                // written.
                cacheMap.setPath(fromUri, toPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                // Audio is asked for, and text/html replies are listed as unacceptable below.
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The file current at request time; the downloader receiver compares it with the
                // file current when the result arrives.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptableMimeTypes);
                // Only a request handed to the downloader is counted and puts the service in the
                // foreground; its completion event with the pending key lowers the count again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                // All downloads share one notification id, so progress broadcasts later update
                // this same notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Marked pending only after the hand-off, and from now on the early isPending
                // return blocks a repeat request.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only an entry that is QUEUED or DOWNLOADING gets a cancel request; any other state, unknown
     * keys included, is left alone. The outcome arrives later as a downloader broadcast.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes a cached file and unmarks its entry. Returns true once a cached entry is found,
     * although the deletion finishes later in a FileDeleteTask and reports through its callback.
     * Returns false for no map, an empty key, no network, or an entry not marked cached.
     */
    public final boolean deleteFromCache(final String key) {
        if (cacheMap != null && key != null && key.length() > 0
                && NetworkState.isAvailable()
                && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in a task, and the map is changed only in its callback, once
                    // the outcome is known.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone: the entry is unmarked without any DELETED
                    // broadcast.
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            // True also for an empty path, where nothing is changed.
            return true;
        }
        return false;
    }

    /**
     * Without a map, CacheItem.empty() stands in so callers need no null check.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Tracked means the map has an entry for the URL; cached means the entry is marked as held on
     * disk.
     */
    public final boolean isTracked(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    public final void setCached(String fromUri, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(fromUri, cached);
    }

    /**
     * Writes the entry's progress value, the same field setPlaybackPosition stores into.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * Stores the track's playback position, in milliseconds, in its cache entry.
     */
    public final void setPlaybackPosition(String url, int ms) {
        setProgress(url, ms);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Empty string when there is no map.
     */
    public final String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    /**
     * Returning true makes the platform call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Tears down in order: receivers first, so no helper broadcast reaches a map being detached;
     * then a last save; then the map's callbacks are cut.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Emptied so the final saveCurrent is not blocked by a save still marked as in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs only when a change is unsaved; its outcome broadcast no longer reaches this
        // instance, whose saver receiver is already unregistered.
        saveCurrent();
        if (cacheMap != null) {
            // The map may stay published in the static table, so its callbacks are cleared to stop
            // it calling into this destroyed instance.
            cacheMap.statusCallback = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    private static final String EXTRA_TIMESTAMP = AUDIO_BROADCAST_PREFIX + ".extra.TIMESTAMP";

    private static final String BROADCAST_DOWNLOADED =
            AUDIO_BROADCAST_PREFIX + ".AudioCache.broadcast.DOWNLOADED";

    /**
     * Tells listeners that a URL's file is at toPath.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String BROADCAST_LOADED =
            AUDIO_BROADCAST_PREFIX + ".AudioCache.broadcast.LOADED";

    /**
     * Tells listeners that a named cache file finished loading.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String BROADCAST_CANCELLED =
            AUDIO_BROADCAST_PREFIX + ".AudioCache.broadcast.CANCELLED";

    /**
     * Sent for a cancelled save or load of the named file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String BROADCAST_DELETED =
            AUDIO_BROADCAST_PREFIX + ".AudioCache.broadcast.DELETED";

    private static final String BROADCAST_ERROR =
            AUDIO_BROADCAST_PREFIX + ".AudioCache.broadcast.ERROR";

    /**
     * Tells listeners the file for a URL was deleted from path.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file name and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error naming the affected file or URL, with a readable message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheSaver outcomes. Only an outcome for the name in savingFileName counts;
     * each such outcome clears it and starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, to when that save began, so a
                    // change made while it ran still counts as unsaved. After a cancel or an error,
                    // isSaveNeeded stays true, so the next save request writes again.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction(BROADCAST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    // The waiting load starts only now that the save of the outgoing map has
                    // ended.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancel is passed on with the file name; an error below goes out as the
                    // generic error, without one.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private static final String SAVER_BROADCAST_SAVED =
            AUDIO_BROADCAST_PREFIX + ".AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED =
            AUDIO_BROADCAST_PREFIX + ".AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR =
            AUDIO_BROADCAST_PREFIX + ".AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_MERGE_AND_DELETE =
            AUDIO_BROADCAST_PREFIX + ".extra.MERGE_AND_DELETE";

    /**
     * Handles AudioCacheLoader outcomes. A result flagged MERGE_AND_DELETE comes from
     * loadAndMerge; any other is a plain load started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Example: with "a" current, loadAndMerge("b") ends here. The map published as
                    // "b" gets this instance's callbacks, has mergeFrom called with the current
                    // map, becomes current and is republished as "a"; the "b" file is then
                    // deleted, flagged not found and withdrawn from the table.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean loaded = false;
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFileName)) {
                            // Nothing published under the name means nothing to merge, and no
                            // LOADED broadcast follows.
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.mapListener = mapListener;
                                    loadedMap.statusCallback = statusListener;
                                    if (loadedMap != cacheMap && cacheMap != null)
                                        loadedMap.mergeFrom(cacheMap);
                                    cacheMap = loadedMap;
                                    AudioCacheService.putCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // nothing to do
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagged so loadAndMerge does not ask for this file again.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis(); // marks the merged map as needing a save
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // loadingFileName still holds this name here, so if switchCache finds
                        // nothing published and makes a new map, its startLoader call skips the
                        // name; loadingFileName is cleared only afterwards.
                        switchCache(filename, true);
                        // The waiting load is done, so a later saver outcome must not start it
                        // again.
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis(); // marks the cache as needing a save
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // A file switched away from meanwhile may be loaded again later.
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                // Only the load this instance is waiting for is reported as cancelled.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is flagged so it is not tried again; a missing plain load
                // is reported as the generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge loads are not reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Writes notfound_ plus the file name as true, the key loadAndMerge reads; apply writes it
     * asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that finished while another cache file was
     * current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay fires first; a PendingIntent that was already cancelled is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending key counts against activeDownloads; a key that is not pending
                    // is still announced but leaves the count alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // When the last download ends, the map is saved if it changed and the
                        // foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only releases the pending key and the count,
                    // with no broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result counts for this instance when it was requested
     * while the same file was current, or when the current map already has an entry for its URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String requestedForFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the request carried no file name, or a different one from the file
            // current now.
            final boolean sameMap = requestedForFilename != null && requestedForFilename.equals(currentFileName);
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (sameMap || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Marked pending here as well, so the key stays pending until its outcome
                        // arrives even if it was not marked before.
                        markPending(key);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_DOWNLOADING);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FROM_URI, key);
                        i.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (sameMap || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed below, since isPending would be false
                        // afterwards; sameMap alone also counts as pending.
                        boolean wasPending = sameMap || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file; AudioCacheUpdater records it there.
                    if (!sameMap) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (requestedForFilename != null && !requestedForFilename.isEmpty()) {
                            if (key != null && !key.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent i = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    // All downloader extras are copied, the autoplay flag and
                                    // intent among them; the file name, key and path are then set
                                    // explicitly.
                                    if (intent != null)
                                        i.putExtras(intent.getExtras());
                                    i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, requestedForFilename);
                                    i.putExtra(EXTRA_KEY, key);
                                    i.putExtra(EXTRA_PATH, path);
                                    // Started in the foreground, so from Android O on the updater
                                    // must call startForeground promptly.
                                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (sameMap || cacheMap.contains(key)) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        // Only the last path segment is shown. Example: "/files/audio/track.mp3"
                        // gives "track.mp3"; a path with only backslashes is cut at the last one;
                        // a path with neither separator is shown whole.
                        if (path != null) {
                            int i = path.lastIndexOf('/');
                            if (i < 0)
                                i = path.lastIndexOf('\\');
                            if (i >= 0)
                                filename = path.substring(i + 1);
                            else
                                filename = path;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The same id as the foreground notification, so this replaces that
                        // notification's content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (sameMap || cacheMap.contains(key)) {
                        // The entry is marked CANCELLED whether or not it counts as pending.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = sameMap || isPending(key);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (sameMap || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        // A non-empty message goes out on its own, without the file name.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message is sent under EXTRA_ERROR_MESSAGE. Without
                            // one, the generic error with an empty file name is sent instead.
                            i.putExtra(EXTRA_ERROR_MESSAGE, message);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = sameMap || isPending(key);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
