/*
 * Shows one section's track list and drives three flows from it. At start-up playlistReceiver is
 * registered before anything is requested. The list is then either built at once from the string
 * arrays or requested from Audio526437_PlaylistManager, whose LOADED, NOT_LOADED or EXPANDED
 * broadcast later delivers it. Playback and cache entries need AudioService and AudioCacheService,
 * which are bound between onStart and onStop. For track info, a menu pick sets trackInfoItem and
 * shows dialog 3, and preparing dialog 3 starts a fetch task. The task's callback or a posted
 * runnable then fills the trackInfo fields, clears the fetch state, removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev794332.app934587;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Section screen of Audio526437: lists the section's tracks, plays a tapped track through
 * AudioService, shows a track's info from its context menu and carries out the row's cache entries
 * through AudioCacheService. An expandable section gets its list from Audio526437_PlaylistManager
 * (loaded, or expanded from the track arrays and saved); any other is built straight from the
 * arrays. Dialog 3 shows while the info is fetched, dialog 2 shows it.
 */
public class Audio526437 extends MivorioActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Identifier of every Playlist built here, whether built directly or set as the manager's
     * template before an expansion.
     */
    private static final String PLAYLIST_ID = "Audio526437/playlist_934587_794332_526437";
    /**
     * The same file name goes with LOAD and with EXPAND plus SAVE_AFTER_EXPANDING, so both
     * requests refer to one saved list.
     */
    private static final String PLAYLIST_FILE = "Audio526437_playlist.json";
    /**
     * Each extra key is this prefix plus a suffix such as FILENAME or FILES_RES_ID.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app934587.PlaylistManager.extra.";

    /** The track info that dialog 2 shows; the nested callbacks and runnables below fill it. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Set while the fields hold a track's info; closing dialog 2 clears it. */
    boolean showingTrackInfo;
    /** A live stream's URL whose status page failed; it is not asked again. */
    volatile String failedStreamUrl;
    /**
     * The track dialog 3 is fetching for; set by the context menu before showDialog(3), read by
     * fetchTrackInfo and nulled by resetTrackInfoState.
     */
    AudioItem trackInfoItem;
    /**
     * Kept so cancelling dialog 3 or destroying the screen can cancel the running fetch; null when
     * none runs.
     */
    TrackInfoTask infoTask;
    /**
     * Dialog 2's inflated content, null until dialog 2 is first created; applyTrackInfoLayout and
     * startTrackInfoAnimation do nothing without it.
     */
    View trackInfoView;
    /**
     * Null until built in onCreate or delivered by the manager; the menu and playback paths check
     * for null.
     */
    Playlist playlist;
    /**
     * Set while bound, from the binder's service reference, and null otherwise; playTrack ignores
     * taps without it.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * Created on the thread that creates the activity, so posted runnables run there, on the UI
     * thread.
     */
    final Handler handler = new Handler();
    private RecyclerView recyclerView;
    /**
     * Kept from bindService so onStop unbinds only connections that were made.
     */
    private boolean audioBound;
    private boolean cacheBound;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved list: it is expanded from the arrays. A loaded or expanded list is the
            // manager's current playlist.
            if ((Audio526437_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio526437_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio526437_PlaylistManager.getCurrentPlaylist();
                showPlaylist();
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service must return a LocalBinder; serviceReference.get() yields the service
            // itself.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioService = null;
        }
    };

    /** The offline cache, with the cache file of every section screen current. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            cacheService.setCurrentFile(AudioCacheService.SECTION_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheService = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return new MivorioActivity.ParentChecker().isReachable(this, "material");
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
        return getString(R.string.Audio526437_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_list);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio526437_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The receiver is registered before any request, so the manager's broadcast can't arrive
        // before anyone listens.
        String prefix = Audio526437_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // While the manager is loading or expanding, its result comes to playlistReceiver.
        if (Audio526437_PlaylistManager.isBusyLoading(this)) {
            // No new request is sent; playlistReceiver will show the list when it comes.
            return;
        }
        if (Playlist.isExpandable(this, R.array.Audio526437_track_types, R.array.Audio526437_track_files)) {
            // The manager's default age limit (24 hours) applies to the saved list.
            Intent intent = new Intent(prefix + "action.LOAD", null, this, Audio526437_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            // The list arrives by broadcast: LOADED shows it, and NOT_LOADED starts
            // expandPlaylist.
            startService(intent);
        } else {
            // A non-expandable section is built synchronously from the four arrays and shown at
            // once, with no saved file or broadcast.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PLAYLIST_ID, null);
            builder.sourceClassName = getClass().getName();
            playlist = builder.addTracks(this, R.array.Audio526437_track_files, R.array.Audio526437_track_titles,
                    R.array.Audio526437_track_descriptions, R.array.Audio526437_track_types).build();
            showPlaylist();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        audioBound = bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        // Each binding's result is kept apart, as either can fail on its own.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            // unbindService doesn't call onServiceDisconnected, so the reference is cleared here
            // by hand.
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch still running would call back into a finished screen.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        // Paired with the registration in onCreate, so broadcasts reach the screen for its whole
        // life, not only while started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Has the manager build the list from the arrays and save it. */
    void expandPlaylist() {
        // The manager's current playlist becomes an empty template with only the id and source
        // class before EXPAND is sent; playlistReceiver later reads getCurrentPlaylist.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(PLAYLIST_ID, null);
        template.sourceClassName = getClass().getName();
        Audio526437_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(Audio526437_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio526437_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio526437_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio526437_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio526437_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio526437_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Has the expanded list written to PLAYLIST_FILE, the file onCreate's LOAD request names.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void showPlaylist() {
        // The adapter is made once; a later list, such as one from a second broadcast, is swapped
        // into it.
        if (recyclerView.getAdapter() == null) {
            // This activity is the context and both listeners; the row layout is this section's
            // own.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526437));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    /** Hands the list to the player and has it play track index. */
    private void playTrack(int index) {
        // A missing list, an out-of-range index or an unbound player makes the tap do nothing,
        // with no message.
        if (playlist != null && playlist.isValidIndex(index) && audioService != null) {
            // The player gets the whole list first, so TRACK_INDEX indexes into this list.
            audioService.setPlaylist(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    /** Group 6 is track info; the item id is the playlist index. */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // A position with no item gets no menu entries.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The item id carries the position, so onContextItemSelected can find the track again.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The id is looked up as a position before the group is checked; if that gives no item,
        // every branch fails and the superclass handles it.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item != null && menuItem.getGroupId() == 6) {
            // Stored before showDialog(3) because onPrepareDialog reads it to start the fetch.
            trackInfoItem = item;
            showDialog(3);
            return true;
        } else if (item != null && menuItem.getGroupId() == 14) {
            // The adapter's Play entry.
            playTrack(menuItem.getItemId());
            return true;
        } else if (item != null && PlaylistAdapter.onCacheEntrySelected(this, menuItem, playlist, audioService, cacheService)) {
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in a field so results arriving later can write into this same view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // OK and cancel both clear the flag, so onPrepareDialog won't refill dialog 2
                    // until a new result sets it.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate: the fetch reports no progress.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Backing out of dialog 3 ends the fetch.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    // With trackInfoItem null, a dialog 3 prepared again without a new pick fails
                    // with the toast instead of fetching an old track.
                    resetTrackInfoState();
                    // removeDialog drops the managed dialog, so it isn't restored with the
                    // activity's saved state.
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every callback sets the flag before showDialog(2), so each new result is written into
        // the reused dialog here as well.
        if (id == 2 && showingTrackInfo) {
            applyTrackInfoLayout();
        } else if (id == 3) {
            // Every showing of dialog 3 starts a fetch, so showDialog(3) is the only trigger
            // needed.
            fetchTrackInfo();
        }
    }

    /**
     * Starts the fetch for dialog 3: a live stream's status page, an asset's or a file's tags.
     * Without a track (a dialog 3 restored after the screen was recreated) it fails with a toast.
     */
    private void fetchTrackInfo() {
        AudioItem item = trackInfoItem;
        if (item == null) {
            // Posted so removeDialog(3) runs after dialog 3's preparation is over.
            handler.post(new ErrorRunnable(this));
        } else if (item.trackType.isLive()) {
            // A stream whose status page failed before gets an empty status at once, which leaves
            // only title and description.
            if (item.url.equals(failedStreamUrl)) {
                loadTrackInfo(item, StreamInfo.empty());
            } else {
                MetadataTask task = new MetadataTask(new ItemListener(this, item));
                // Stored before execute so a cancel from dialog 3 reaches the task at once.
                infoTask = task;
                task.execute(item.url);
            }
        } else if (item.isAsset()) {
            try {
                AssetMetadataTask task = new AssetMetadataTask(new TrackInfoCallback(this, item));
                infoTask = task;
                // Asset paths are the playlist's folder, a slash, then item.url; openFd throws
                // IOException when that asset can't be opened.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
            } catch (IOException e) {
                // An asset that can't be opened shows the track's own title and description.
                e.printStackTrace();
                handler.post(new FallbackRunnable(this, item));
            }
        } else {
            // Any other track is read from item.url directly.
            FileMetadataTask task = new FileMetadataTask(new TrackInfoCallback(this, item));
            infoTask = task;
            task.execute(item.url);
        }
    }

    /**
     * A live stream's status arrived (empty when there is none): its song joins the title and its
     * figures fill the stream lines. Posted, as it may come while dialog 3 is being prepared.
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared at once on the calling thread; the dialog work itself waits for the handler.
        resetTrackInfoState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The empty status is recognised by reference comparison with StreamInfo.empty();
                // null or empty leaves the stream lines blank.
                if (info != null && info != StreamInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // For a title "Radio" and song "Tune", the title becomes "Radio", a blank
                        // line, then "Tune"; an empty song keeps the plain title.
                        trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                    }
                    // Five lines, each from a format string: online if status is non-zero, else
                    // offline; then current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Written straight into the view here, and again by onPrepareDialog when
                // showDialog(2) runs.
                applyTrackInfoLayout();
                showingTrackInfo = true;
                startTrackInfoAnimation();
                showDialog(2);
            }
        });
    }

    /** Fills dialog 2's view from the fields; an empty field hides its heading and line. */
    void applyTrackInfoLayout() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showField(int headingId, int lineId, int textId, String text) {
        // Null and empty both hide the field: a year of "" hides the year heading, line and text,
        // while "1999" shows all three.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** The fetch is over: its task and track are let go. */
    void resetTrackInfoState() {
        infoTask = null;
        trackInfoItem = null;
    }

    /** Dialog 2 scrolls, animated, to the top of the new track's info. */
    void startTrackInfoAnimation() {
        if (trackInfoView != null) {
            ((ScrollView) trackInfoView).smoothScrollTo(0, 0);
        }
    }

    /**
     * Receives MetadataTask's status-page result for one live stream, keeping the item so the info
     * shown is that item's.
     */
    static final class ItemListener implements MetadataTask.LoadCallback {
        final Audio526437 outer;
        final AudioItem item;

        ItemListener(Audio526437 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(StreamInfo streamInfo) {
            // loadTrackInfo posts the dialog change through the activity's handler.
            outer.loadTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String url, int result) {
            // Only an HTTP error or a bad page keeps the URL. Other failures are ignored.
            if ( result == MetadataTask.ERROR_HTTP || result == MetadataTask.ERROR_BAD_PAGE ) {
                outer.failedStreamUrl = url;
            }
        }
    }

    /**
     * Result of the asset or file tag read for one track; unlike loadTrackInfo, it changes the
     * dialogs directly, not through the handler.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio526437 outer;
        final AudioItem item;

        TrackInfoCallback(Audio526437 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata info) {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            // The task and item are let go once the result is in.
            outer.resetTrackInfoState();
            outer.trackInfoTitle = item.title;
            if ( info != null ) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            }
            else {
                // A null info clears the fields to empty strings rather than leaving them null or
                // stale.
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.applyTrackInfoLayout();
            // The flag is set after the layout is applied and before the animation and dialog 2
            // start.
            outer.showingTrackInfo = true;
            outer.startTrackInfoAnimation();
            outer.showDialog(2);
        }
    }

    /**
     * Posted when an asset can't be opened, showing the item's own title and description in dialog
     * 2.
     */
    static final class FallbackRunnable implements Runnable {
        final Audio526437 outer;
        final AudioItem item;

        FallbackRunnable(Audio526437 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.resetTrackInfoState();
            // Unlike TrackInfoCallback, the animation starts here before the fields are filled.
            // The artist, album and year are always blank.
            outer.startTrackInfoAnimation();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.applyTrackInfoLayout();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 has no track to fetch for; it touches none of the track fields.
     */
    static final class ErrorRunnable implements Runnable {
        final Audio526437 outer;

        ErrorRunnable(Audio526437 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed. Dialog 2 is not shown; a long toast appears instead.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
