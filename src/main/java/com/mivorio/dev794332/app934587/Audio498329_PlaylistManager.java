/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. A load reads a file, rejects it if too old and stores it as
 * the static current playlist; an expand rebuilds that playlist from four string-array resources
 * and may save it; a save writes it out. Each step records its state through updateStatus in a
 * field and in shared preferences, which the static helpers read. A cancel caught on the main
 * thread in onStartCommand flags the loader or builder in flight, and the worker checks that flag
 * when the step returns.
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

public class Audio498329_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app934587.Audio498329.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras use a prefix without the activity name
	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app934587.PlaylistManager.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Only EXPAND reads this, and it then saves the expanded playlist under EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Same text as ACTION_PREFIX without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread touch these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Hold the loader or builder of the current step so a cancel from the main thread can reach
	 * it; they keep the last object after the step ends.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances and static callers; a successful load or expand replaces it, and
	 * SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	public Audio498329_PlaylistManager() {
		super("Audio498329_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio498329_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio498329_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while the status is SAVING, so destroying
		// the service does not stop a save; a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because IntentService queues intents and would reach
		// onHandleIntent with CANCEL only after the current work finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Once set, the flag stays set for the life of this instance.
			this.cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
			// Checked after the load returns because a cancel can arrive mid-load; it turns the
			// ERROR_LOADING that loadPlaylist set for a cancelled loader into CANCELLED_LOADING.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			if (playlist != null) {
				// Notify playlist loaded
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so receivers can fetch the playlist through
					// getCurrentPlaylist; the broadcast itself carries only the file name and id.
					Audio498329_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(Audio498329_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Audio498329_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Notify error
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Expands whatever a previous load or setCurrentPlaylist left; with none the step
			// fails as ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// All four array ids must be supplied; a missing extra gives 0, which is not a
			// resource id, and getStringArray throws for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes the empty check, and savePlaylist later rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Do it
			final Playlist expandedPlaylist;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else if (playlist == null) {
				expandedPlaylist = null;
			} else {
				final Resources rs = getResources();
				if (rs == null) {
					expandedPlaylist = null;
				} else {
					// The builder keeps the current playlist's id and title, and the fields copied
					// below keep its other metadata, so only the tracks change.
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (playlistExpander == null) {
						expandedPlaylist = null;
					} else {
						final String[] fileNames = rs.getStringArray(filesResId);
						final String[] titles = rs.getStringArray(titlesResId);
						final String[] descriptions = rs.getStringArray(descriptionsResId);
						final String[] trackTypes = rs.getStringArray(trackTypesResId);
						playlistExpander.description = playlist.description;
						playlistExpander.image = playlist.image;
						playlistExpander.sourceClassName = playlist.sourceClassName;
						playlistExpander.author = playlist.author;
						playlistExpander.category = playlist.category;
						expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during addTracks or build is caught here and reported with the id captured
			// before expanding.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);

				// The audio service learns of the new playlist before the broadcast goes out and
				// before the static is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Notify expanded
				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Save
				if (saveAfterExpanding) {
					// Runs on the same worker thread right after the broadcast, moving the status
					// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Notify error
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable, and the
	 * status records which. A cancel or failure is recorded as ERROR_LOADING, and onHandleIntent
	 * then reports a cancel as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time the load takes does not add to the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long ageMillisec = now - playlistLoader.timestamp;
					// With the default limit, a file written one hour ago (3,600,000 ms) is fresh,
					// one written two days ago is STALE, and a timestamp later than now gives a
					// negative age that also counts as STALE.
					if (maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only once the playlist is built, and the audio service
						// hears of it before onHandleIntent broadcasts.
						result = playlistLoader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty name writes nothing and reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Stored in playlistLoader so onDestroy sees it and, with the status SAVING, leaves this
		// save running.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			// Notify saved
			updateStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * The field feeds this instance's broadcasts; the preference, written synchronously with
	 * commit, lets the static readers see the state from any Context.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// Without a stored status the result is UNKNOWN; stored text that names no
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * These helpers read only the persisted status, so they need no running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 skips the staleness check, so any readable file loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio498329_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Always carries the current status name, which tells receivers an error from a cancel; the
	 * file name and id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
