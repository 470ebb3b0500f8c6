/*
 * An IntentService that runs playlist LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. The static currentPlaylist is shared
 * with callers. It is replaced after a successful load or expand, and SAVE writes whatever it
 * holds at that moment. Every status change is kept both in a volatile field and in a private
 * SharedPreferences entry, so the static helpers can read progress from any ContextWrapper without
 * a service instance. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running load or expand task instead of waiting behind it in the queue.
 */
package com.mivorio.dev794332.app934587;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio498327_PlaylistManager extends IntentService {
   /**
    * Static, so the playlist outlives this service instance, which the IntentService stops once
    * its queue is empty.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because it is written on the worker thread and read or flagged on the main thread by
    * onStartCommand and onDestroy. savePlaylist reuses it for the PlaylistFile being saved.
    */
   private volatile Playlist.PlaylistFile loadTask;
   private volatile Playlist.PlaylistBuilder expandTask;
   /**
    * Set only by CANCEL and never reset. After that, every LOAD or EXPAND handled by this instance
    * reports a cancelled status.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;

   public Audio498327_PlaylistManager() {
      super("Audio498327_PlaylistManager");
      // Only the in-memory copy starts as UNKNOWN. The persisted value stays as it was until the
      // first setStatus call.
      this.status = PlaylistStatus.UNKNOWN;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left alone, so destroying the service does not mark the file being
      // written as cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isRunning() || this.loadTask.isPending())) {
         this.loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }

      if(this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
         this.expandTask.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // while an earlier intent is still being handled. The intent is still queued by super and
      // then ignored in onHandleIntent.
      if(intent != null && "com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loadTask != null) {
            this.loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
         }

         if(this.expandTask != null) {
            this.expandTask.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME");
            // The maximum age defaults to one day when the extra is absent. createLoadIntent sends
            // 0, which turns off the staleness check.
            long maxAge = intent.getLongExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAge);
            // Cancellation is checked before the result. As a result, a load interrupted by CANCEL
            // reports CANCELLED_LOADING even though loadPlaylist has already set ERROR_LOADING.
            if(this.cancelled || this.loadTask != null && this.loadTask.isCancelled() || this.expandTask != null && this.expandTask.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            if(playlist != null) {
               Intent loaded = new Intent();
               loaded.setAction("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.broadcast.PLAYLIST_LOADED");
               loaded.addCategory(Intent.CATEGORY_DEFAULT);
               // loadPlaylist has already set FRESH. currentPlaylist is replaced before listeners
               // hear of the load.
               currentPlaylist = playlist;
               loaded.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", fileName);
               loaded.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(loaded);
               return;
            }

            // Reached with STALE, NOT_FOUND or ERROR_LOADING as the status. This is a separate
            // broadcast from ERROR, and it carries that status name.
            Intent notLoaded = new Intent();
            notLoaded.setAction("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            notLoaded.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.STATUS", this.status.name());
            notLoaded.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoaded);
         } else {
            if("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Expanding works on a snapshot of currentPlaylist. With none set, the request ends
               // at the ERROR_EXPANDING branch below.
               Playlist source = currentPlaylist;
               if(source != null) {
                  String playlistId = source.id;
                  int filesResId = intent.getIntExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME");
                  // An empty file name disables saving. A null name passes this test, but
                  // savePlaylist then rejects it and reports ERROR_SAVING.
                  boolean saveAfterExpanding = "".equals(fileName)?false:intent.getBooleanExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  Playlist expanded = null;
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, source.id);
                     return;
                  } else {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // Storing the builder in expandTask before the arrays are read lets CANCEL
                        // or onDestroy cancel it from the main thread while addTracks runs.
                        // Metadata is then copied from the source playlist.
                        this.expandTask = new Playlist.PlaylistBuilder(source.id, source.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.expandTask;
                        builder.description = source.description;
                        builder.image = source.image;
                        builder.sourceClassName = source.sourceClassName;
                        builder.author = source.author;
                        builder.category = source.category;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }

                  // A cancellation is checked before a null result, so a cancelled expand reports
                  // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                  if(this.expandTask != null && this.expandTask.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                     return;
                  }

                  if(expanded == null) {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                     return;
                  }

                  // EXPANDED is recorded and AudioService is notified before currentPlaylist is
                  // replaced and the broadcast goes out. The optional save runs last and sends its
                  // own SAVED or ERROR broadcast.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);

                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
                  return;
               }

               // Reached only when there was no current playlist, so the error carries the status
               // but no file name or id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            if("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // Saves whatever currentPlaylist holds when this intent is handled. A null playlist
               // or file name ends in ERROR_SAVING.
               this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME"));
               return;
            }

            // Cancelling is handled in onStartCommand
            if("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.action.CANCEL".equals(action)) {
               return;
            }
         }
      }

   }

   /**
    * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING. The new
    * PlaylistFile goes into loadTask first so that CANCEL can flag it during load.
    */
   private Playlist loadPlaylist(String fileName, long maxAge) {
      this.loadTask = new Playlist.PlaylistFile();
      Playlist playlist = null;
      if(this.loadTask == null) {
         return null;
      } else {
         try {
            // The time is captured before loading, so the time spent reading does not count toward
            // the age.
            long now = System.currentTimeMillis();
            this.loadTask.load(this, fileName);
            if(this.loadTask.isCancelled() || this.loadTask.hasFailed()) {
               // The caller reports a cancelled load as CANCELLED_LOADING instead.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }

            long age = now - this.loadTask.timestamp;
            // Example: with the default one-day maxAge (86,400,000 ms), a file stamped two days
            // ago has an age of 172,800,000 and is STALE. A timestamp in the future gives a
            // negative age and is also STALE. A maxAge of 0 skips both checks.
            if(maxAge > 0L && (age < 0L || age > maxAge)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = this.loadTask.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }

         return playlist;
      }
   }

   /**
    * On success this sets SAVED and broadcasts PLAYLIST_SAVED with the file name. A missing
    * playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an ERROR
    * broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loadTask = new Playlist.PlaylistFile(playlist);
         if(this.loadTask == null) {
            return;
         }

         try {
            this.loadTask.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(saved);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit() writes synchronously, so a getStatus call made after this returns sees the new value
    * from any component in the process.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
    * the stored name matches no PlaylistStatus constant.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(name);
      }

      return result;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   /**
    * A max age of 0 disables the staleness check, so a saved playlist loads regardless of its
    * timestamp.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.action.LOAD", null, context, Audio498327_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Carries the current status name, so receivers can tell apart the loading, expanding, saving
    * and cancelled failures. The file name and playlist id extras are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Every action and broadcast string used here begins with this prefix. The extra keys do not,
    * because they lack the Audio498327 segment.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev794332.app934587.Audio498327.PlaylistManager.";
   }
}
