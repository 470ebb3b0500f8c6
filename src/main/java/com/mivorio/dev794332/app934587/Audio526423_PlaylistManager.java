/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports every outcome as a local broadcast. LOAD reads a saved playlist file and accepts it only
 * within a maximum age. EXPAND builds a new playlist from the current one plus four string-array
 * resources. SAVE writes the current playlist to a file. The static currentPlaylist is shared
 * between intents: it is set by a successful LOAD or EXPAND and read by EXPAND and SAVE, so those
 * two need an earlier LOAD or setCurrentPlaylist. Each status change is also written to shared
 * preferences, so other components can poll progress through getStatus.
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

public class Audio526423_PlaylistManager extends IntentService {

	/**
	 * Actions use INTENT_PREFIX and extras use EXTRA_PREFIX, so senders and receivers must pair
	 * each key with the right prefix; INTENT_PREFIX also names the preferences file.
	 */
	private final static String INTENT_PREFIX = "com.mivorio.dev794332.app934587.Audio526423.PlaylistManager";
	private final static String EXTRA_PREFIX = "com.mivorio.dev794332.app934587.PlaylistManager";
	
	/**
	 * The trailing dot lets broadcast actions be built as prefix plus "broadcast.PLAYLIST_LOADED"
	 * and the like.
	 */
	public static String getActionPrefix() {
		return INTENT_PREFIX + ".";
	}

	/**
	 * Static, so a later EXPAND or SAVE handled by a new service instance still sees the playlist.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile PlaylistFile	 	playlistFile;
	private volatile PlaylistBuilder 	playlistExpander;
	private volatile PlaylistStatus 	status;
	/**
	 * Nothing in this class clears this flag, so once a CANCEL arrives, any later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean 			cancelled;
	
	private LocalBroadcastManager 		broadcastManager;
	
	public Audio526423_PlaylistManager() {
		super("Audio526423_PlaylistManager");
		
		// broadcastError calls status.name(), so status must never be null.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// cancel anything still running
		
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending())
				playlistFile.state = PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel requests are checked here, before the intent is queued for onHandleIntent.
		
		if (intent != null) {
			// Marking the live file and builder as cancelled lets a load or expand that is already
			// running stop, rather than waiting behind it in the queue.
			if ((INTENT_PREFIX + ".action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				
				// Abort anything that's running
				
				if (playlistFile != null)
					playlistFile.state = PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((INTENT_PREFIX + ".action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
				// When the extra is absent, the default is 1000*60*60*24 = 86,400,000 ms, which is
				// one day; createLoadIntent passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 1000L*60*60*24);
				if (null != fileName && !"".equals(fileName)) {
					// Load in intent service
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// loadPlaylist returns normally even when cancelled, so cancellation is
					// checked afterwards, and any of the three sources counts.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					// Post result
					if (null != playlist) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is only replaced after a successful load.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
							result.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(result);
						}
					} else {
						Intent result = new Intent();
						result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						result.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
						result.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					// A missing or empty file name is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				
			} else if ((INTENT_PREFIX + ".action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				// Taking a local copy keeps the expansion on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist;
				if (null != playlist) {
					String playlistId = playlist.id;

					// All four IDs must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an invalid ID such as the default 0.
					int filesResID = intent.getIntExtra(EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
					// An empty name disables saving here. A null name passes this check, but
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						final Resources res = getResources();
						if (null != res) { 
							// The builder is stored in the field so onStartCommand and onDestroy
							// can cancel it.
							playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] filesArray = res.getStringArray(filesResID);
								String[] titlesArray = res.getStringArray(titlesResID);
								String[] descriptionsArray = res.getStringArray(descriptionsResID);
								String[] mediaTypesArray = res.getStringArray(trackTypesResID);
								// Copy the playlist's settings to the builder
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.image = playlist.image;
								playlistExpander.sourceClassName = playlist.sourceClassName;
								playlistExpander.extras = playlist.extras;
								newPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, mediaTypesArray).build();
							}
						}
					}
					
					// Cancellation takes precedence even when build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Order on success: AudioService is notified, then currentPlaylist is
						// replaced and PLAYLIST_EXPANDED is sent, then the optional save sends its
						// own PLAYLIST_SAVED or ERROR.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							Intent result = new Intent();
							result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							result.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(result);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when there is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((INTENT_PREFIX + ".action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
	    		// If no playlist is current, savePlaylist reports ERROR_SAVING.
	    		savePlaylist(currentPlaylist, fileName);
	    		
			} else if ((INTENT_PREFIX + ".action.CANCEL").equals(action)) {
				// handled in onStartCommand
				
			}
		}
	}
	
    /**
     * Returns the playlist only if the load was neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null, with the status saying why. Example: with maxAge
     * 86,400,000 and a file saved 172,800,000 ms ago, diff exceeds maxAge and the result is STALE.
     * A timestamp in the future gives a negative diff, which is also STALE unless maxAge is 0 or
     * less.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
		playlistFile = new PlaylistFile();
    	Playlist playlist = null;
    	if (playlistFile != null) {
    		try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the file's age.
				final long nowMS = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long fileTimestamp = playlistFile.timestamp;
					final long diff = nowMS - fileTimestamp;
					if (maxAge <= 0 || ((diff >= 0) && diff <= maxAge)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					// onHandleIntent reports a cancelled load as CANCELLED_LOADING instead.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
    		} catch (FileNotFoundException ex) {
    			playlist = null;
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ex) {
	    		ex.printStackTrace();
	    		playlist = null;
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return playlist;
    }
    
    /**
     * Rejects a null playlist and a null or empty name. The success path returns early, so the
     * error broadcast below is reached only on rejection or an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);

    		// While status is SAVING, onDestroy leaves this saving instance alone.
    		playlistFile = new PlaylistFile(playlist);
    		if (playlistFile == null)
    			return;
    		try {
    			playlistFile.save(this, fileName);
    			setStatus(PlaylistStatus.SAVED);
				
				Intent result = new Intent();
				result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(result);
		    	return;
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
			}
    	}
    	
    	// Not saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
    
    // Status enum and related functions
    
    private void setStatus(PlaylistStatus value) {
        // commit writes synchronously, so getStatus called from another component sees the new
        // value right away. The stored value outlives the service, so LOADING or EXPANDING stays
        // until the next change.
        status = value;
        final SharedPreferences store = getSharedPreferences(INTENT_PREFIX, Context.MODE_PRIVATE);
    	if (store != null) {
	    	final SharedPreferences.Editor edit = store.edit();
	    	if (edit != null) {
	    		edit.putString("STATUS", value.name());
	    		edit.commit();
	    	}
    	}
    }

    /**
     * Returns UNKNOWN if no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences store = context.getSharedPreferences(INTENT_PREFIX, Context.MODE_PRIVATE);
        if (store != null) {
        	if (store.contains("STATUS")) {
		    	String status = store.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		    	result = PlaylistStatus.valueOf(status);
        	}
        }
        return result;
    }
    
    static boolean isExpanding(ContextWrapper parent) {
    	return (getStatus(parent) == PlaylistStatus.EXPANDING);
    }

    // ...returns true if any async loading is likely still in progress:
    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // ...returns true if any async saving is likely still in progress
    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        // Expanding counts as saving because an EXPAND with SAVE_AFTER_EXPANDING ends in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String fileName) {
		// The explicit component routes the intent to this service, and the action selects the
		// LOAD branch.
		Intent intent = new Intent(INTENT_PREFIX + ".action.LOAD", null, context, Audio526423_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);	// 0 accepts a saved playlist of any age
		return intent;
    }
    
    /**
     * STATUS always carries the current status, so callers set the status before calling this; the
     * file name and playlist ID are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
    	Intent result = new Intent();
		result.setAction(getActionPrefix() + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
		if (fileName != null)
			result.putExtra(EXTRA_PREFIX + ".extra.FILENAME", fileName);
		if (playlistId != null)
			result.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(result);
    }
    
}
