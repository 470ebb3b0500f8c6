/*
 * Runs playlist jobs (loading from a file, expanding with tracks from string-array resources,
 * saving to a file) on a worker thread, one queued intent at a time, and reports each outcome
 * through local broadcasts. The intent's action picks the job in onHandleIntent. A cancel request
 * is caught earlier in onStartCommand, so it can reach a job that is still running. The playlist
 * most recently loaded or expanded is kept in a static field, so expand and save act on whatever
 * the last load or expand produced. Every status change is stored in a field and in shared
 * preferences, where the static getStatus helpers read it back.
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
public class Audio498331_PlaylistManager extends IntentService {
	/**
	 * Request actions start with this prefix, and reply broadcasts extend it with "broadcast.", so
	 * a receiver can tell requests from replies.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev794332.app934587.Audio498331.PlaylistManager.";
	public static final String BROADCAST_ACTION_PREFIX =
			ACTION_PREFIX + "broadcast.";

	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
			+ "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX
			+ "action.SAVE";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX
			+ "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Replies go through LocalBroadcastManager, so only receivers registered inside this app's
	 * process get them.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Sent when a load ends without a playlist, with EXTRA_STATUS naming the reason.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Sent when any job fails or is cancelled; it carries EXTRA_STATUS, plus the filename or the
	 * original playlist id when the caller has one.
	 */
	public static final String BROADCAST_ACTION_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";

	// Extras use a prefix without the "Audio498331." part of the action prefix
	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app934587.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";
	/**
	 * When a load request leaves this out, the limit is one day (86,400000 ms); a value of zero or
	 * less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";

	/**
	 * These int extras hold the ids of the string-array resources that an expand reads; a missing
	 * extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
			"extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
			"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * setStatus writes the status under the key "STATUS" in this preferences file, and getStatus
	 * reads it from there.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev794332.app934587.Audio498331.PlaylistManager";

	/**
	 * Static, so it outlives each service instance; load and expand set it, while expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread, and all of them touch these fields.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel request and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio498331_PlaylistManager() {
		super("Audio498331_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audio498331_PlaylistManager.currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return Audio498331_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because every job and every error report sends through this broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() { 
		// A running or pending load store is marked cancelled, except when the status is SAVING,
		// so a save under way is left alone.
		if ((status != PlaylistStatus.SAVING) &&
				(playlistStore != null) &&
				(playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if ((playlistBuilder != null) &&
				(playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a job that
	 * onHandleIntent is running; the cancel intent is still queued afterwards and does nothing
	 * there.
	 */
	@Override
	public int onStartCommand(Intent intent, 
			int flags, int startId) {
		if (intent != null) {
			String intentAction = intent.getAction();
			if (intentAction != null) {
				if (ACTION_CANCEL.equals(intentAction)) {
						cancelled = true;
						if (playlistStore != null)
							playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
						if (playlistBuilder != null)
							playlistBuilder.cancel();
						this.stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loadPlaylist returns because a cancel may arrive while it runs; a
				// cancel wins over whatever status the load set.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistBuilder != null &&
							playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}

				if (pl == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}

				// Let anyone who needed this playlist know it's been loaded.
				if (pl != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
					// gets the new playlist.
					setCurrentPlaylist(pl);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Use the currently 'selected' playlist
				Playlist plToExpand = getCurrentPlaylist();
				if (plToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}

				// Kept so that error broadcasts can name the playlist that was asked for.
				String originalPlaylistId = plToExpand.id;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;

				int tracksetResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The save flag is read only when the filename extra is not the empty string.
				if (!"".equals(saveAfterFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, plToExpand.id);
					return;
				} else if (plToExpand != null) {
					// Create builder and use it to expand the playlist
					Resources res = getResources();
					if (res != null) {
						// Stored in the field, not a local, so onStartCommand and onDestroy can
						// cancel it from the main thread.
						playlistBuilder = new Playlist.PlaylistBuilder(
								plToExpand.id, plToExpand.title);

						if (playlistBuilder != null) {
							String tracksetArray[] = res.getStringArray(
									tracksetResId);
							String typesArray[] = res.getStringArray(
									typesResId);
							String titlesArray[] = res.getStringArray(
									titlesResId);
							String descriptionArray[] = res.getStringArray(
									descResId);

							// Copies the current playlist's metadata so the expanded playlist
							// keeps it; addTracks then takes the four resource arrays.
							playlistBuilder.title = plToExpand.title;
							playlistBuilder.subtitle = plToExpand.subtitle;
							playlistBuilder.description = plToExpand.description;
							playlistBuilder.image = plToExpand.image;
							playlistBuilder.sourceClassName = plToExpand.sourceClassName;
							expandedPlaylist = playlistBuilder
								.addTracks(tracksetArray, titlesArray,
										descriptionArray, typesArray)
								.build();
						}
					}
				}

				// The builder may be cancelled during build, so this check comes before the result
				// is used.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, originalPlaylistId);
					return;					
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Let anyone who needed this playlist know it's been expanded.
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// savePlaylist sends its own saved or error broadcast, so this path can end
					// with two broadcasts.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveAfterFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing current playlist or filename leads savePlaylist to report
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null on any failure and leaves the reason in status: ERROR_LOADING for a failed or
	 * cancelled store or another IOException, STALE for an old file, or NOT_FOUND for a missing
	 * file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Create file store and use it to load the playlist
		Playlist loadedPlaylist = null;

		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore == null)
			return loadedPlaylist;

		try {
			// Taken before the load, so the time spent loading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);

			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				// The caller reports a cancelled load as CANCELLED_LOADING instead.
				setStatus(PlaylistStatus.ERROR_LOADING);
				return loadedPlaylist;
			}

			// For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
			// the file is STALE. A timestamp in the future gives a negative age, which is also
			// STALE.
			long ageMillisecs = now - playlistStore.timestamp;
			if ((maxAgeMillisecs > 0L) && (ageMillisecs < 0L || ageMillisecs
					> maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}

			// The status becomes FRESH only after the conversion returns; an IOException here
			// skips both FRESH and the AudioService call.
			loadedPlaylist = playlistStore.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field, so onDestroy sees this store, which it leaves alone
			// while the status is SAVING.
			playlistStore = new Playlist.PlaylistFile(pl);
			if (playlistStore == null)
				return;

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * The field is set first because sendError reads it; commit writes before returning, so the
	 * stored status is current once the job moves on.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
	    if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
		        editor.putString("STATUS", this.status.name());
		        editor.commit();
	        }
	    }
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; setStatus stores only enum names, which
	 * valueOf turns back into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
	    if (settings != null) {
	    	if (settings.contains("STATUS")) {
	    		status = PlaylistStatus.valueOf(settings.getString("STATUS",
	    				PlaylistStatus.UNKNOWN.name()));
	    	}
	    }

	    return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns the staleness check off, so a load started this way accepts a saved
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(
				ACTION_LOAD_PLAYLIST, null, context,
				Audio498331_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reports the current status field, so callers set the status before calling this.
	 */
	private void sendError(String filename, String originalPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (originalPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);		
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
