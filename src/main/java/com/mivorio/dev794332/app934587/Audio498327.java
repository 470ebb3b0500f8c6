/*
 * Runs one audio section screen on top of MivorioActivity. onCreate registers playlistReceiver
 * before asking Audio498327_PlaylistManager for anything; the receiver then expands the list when
 * none is saved, or shows the manager's current list. The two services are bound only from onStart
 * to onStop, and every use checks the service field for null. Track info is a chain over shared
 * fields: a menu choice stores trackInfoItem and shows dialog 3, whose onPrepareDialog starts a
 * fetch. The result fills title through description, sets loaded and shows dialog 2, whose
 * onPrepareDialog copies the fields into trackInfoView.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Section screen of Audio498327: lists the section's tracks, plays a tapped track through
 * AudioService, shows a track's info from its context menu and carries out the row's cache entries
 * through AudioCacheService. An expandable section gets its list from Audio498327_PlaylistManager
 * (loaded, or expanded from the track arrays and saved); any other is built straight from the
 * arrays. Dialog 3 shows while the info is fetched, dialog 2 shows it.
 */
public class Audio498327 extends MivorioActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * The list's id, given to the builder both when the list is built here and for the empty
     * template handed to the manager before expanding.
     */
    private static final String PLAYLIST_ID = "Audio498327/playlist_934587_794332_498327";
    /**
     * The same file name goes with both LOAD and EXPAND, so the list saved after expanding is the
     * one a later LOAD reads.
     */
    private static final String PLAYLIST_FILE = "Audio498327_playlist.json";
    private static final String EXTRA = "com.mivorio.dev794332.app934587.PlaylistManager.extra.";

    /** The track info that dialog 2 shows; the nested callbacks and runnables below fill it. */
    String title;
    String artist;
    String album;
    String year;
    /**
     * Multi-line stream status: only showTrackInfo fills it, and every other path sets it to an
     * empty string so its rows are hidden.
     */
    String shoutcast;
    String description;
    /** Set while the fields hold a track's info; closing dialog 2 clears it. */
    boolean loaded;
    /** A live stream's URL whose status page failed; it is not asked again. */
    volatile String failedStreamUrl;
    /**
     * The track whose info was asked for. It must be set before showDialog(3), since preparing
     * that dialog reads it, and resetTrackInfo clears it once a fetch ends.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the screen can cancel it;
     * resetTrackInfo drops it.
     */
    TrackInfoTask infoTask;
    /**
     * Inflated when dialog 2 is first created and reused after that; until then
     * refreshTrackInfoFields and prepareTrackInfoDialog do nothing.
     */
    View trackInfoView;
    /**
     * Null until the list is built here or delivered by the manager; until then playTrack and the
     * menus do nothing.
     */
    Playlist playlist;
    /**
     * Set only while bound and connected, so a tap that comes before the connection plays nothing.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * Created with the activity on the main thread, so posted runnables run there, after the
     * current dialog call has returned.
     */
    final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private boolean audioBound;
    private boolean cacheBound;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved list: it is expanded from the arrays. A loaded or expanded list is the
            // manager's current playlist.
            if ((Audio498327_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio498327_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio498327_PlaylistManager.getCurrentPlaylist();
                showPlaylist();
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a LocalBinder carrying the service object, so calls go to the service
            // directly in this process.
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
        return getString(R.string.Audio498327_activity_title);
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
        setToolbarTitle(R.string.Audio498327_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        String prefix = Audio498327_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before any request below is started, so a broadcast from the
        // manager cannot arrive before the screen listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // While the manager is loading or expanding, its result comes to playlistReceiver.
        if (Audio498327_PlaylistManager.isLoadingOrExpanding(this)) {
            // No second request is sent: a screen recreated during a load waits for the running
            // request's broadcast.
            return;
        }
        // Expandable sections go through the manager, which keeps a saved copy; any other section
        // is rebuilt from the arrays on each create.
        if (Playlist.isExpandable(this, R.array.Audio498327_track_types, R.array.Audio498327_track_files)) {
            // The manager's default age limit (24 hours) applies to the saved list.
            Intent intent = new Intent(prefix + "action.LOAD", null, this, Audio498327_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            // From here the list arrives only through playlistReceiver, and playlist stays null
            // until then.
            startService(intent);
        } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PLAYLIST_ID, null);
            builder.sourceClassName = getClass().getName();
            // The four arrays are files, titles, descriptions and types, the same ids that
            // expandPlaylist sends to the manager.
            playlist = builder.addTracks(this, R.array.Audio498327_track_files, R.array.Audio498327_track_titles,
                    R.array.Audio498327_track_descriptions, R.array.Audio498327_track_types).build();
            showPlaylist();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound on every start. Both service fields stay null until the connection callbacks run,
        // which happens after onStart returns.
        audioBound = bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (audioBound) {
            // The fields are cleared here because onServiceDisconnected is called only when a
            // connection is lost, not on unbind.
            unbindService(audioConnection);
            audioBound = false;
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
        // After this, manager broadcasts no longer reach the destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Has the manager build the list from the arrays and save it. */
    void expandPlaylist() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(PLAYLIST_ID, null);
        template.sourceClassName = getClass().getName();
        // Before EXPAND starts, the manager's current list becomes an empty one with this screen's
        // id and class. On PLAYLIST_EXPANDED the receiver shows whatever the current list is then.
        Audio498327_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(Audio498327_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio498327_PlaylistManager.class);
        // The intent carries resource ids, not array contents; the manager reads the arrays
        // itself.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio498327_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio498327_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio498327_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio498327_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Saving lets the LOAD sent by a later onCreate find the list instead of expanding again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void showPlaylist() {
        // The adapter is made once; a list delivered later, such as after expanding, is swapped
        // into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498327));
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
        // All three guards must hold: a list, an index inside it and a connected player. Otherwise
        // the tap is ignored without a message.
        if (playlist != null && playlist.isValidIndex(index) && audioService != null) {
            // The player is given the whole list, and the index picks the track within it.
            audioService.setPlaylist(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    /** Group 6 is track info; the item id is the playlist index. */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // No header and no entry are added when there is no list or no item at that position.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The item id carries the position, so onContextItemSelected can look the track up
            // again.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Every entry's item id is read as a playlist index, whichever group it belongs to.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item != null && menuItem.getGroupId() == 6) {
            trackInfoItem = item;
            // trackInfoItem must be set first: showDialog(3) runs onPrepareDialog, which starts
            // the fetch from it.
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
            // The view is inflated only here, so trackInfoView points at the view inside the one
            // dialog 2.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // With loaded cleared, a later onPrepareDialog(2) won't refill the view from
                    // old fields.
                    loaded = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            loaded = false;
                        }
                    }).create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Backing out of dialog 3 ends the fetch.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    resetTrackInfo(Audio498327.this);
                    // Removing the dialog, rather than only hiding it, drops it from the managed
                    // dialogs; the next showDialog(3) creates a new one.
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
        // The view is refilled only while loaded holds; after a close it is left as it is.
        if (id == 2 && loaded) {
            refreshTrackInfoFields(this);
        } else if (id == 3) {
            // The fetch starts here, so every showing of dialog 3, a restored one included, goes
            // through fetchTrackInfo once.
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
            // Posted, since it removes dialog 3 while that dialog is still being prepared.
            handler.post(new ErrorRunnable(this));
        } else if (item.trackType.isLive()) {
            // While failedStreamUrl is null, equals returns false, so every live track is
            // requested until a failure is recorded.
            if (item.url.equals(failedStreamUrl)) {
                // showTrackInfo compares StreamInfo.empty() by identity, so this shows the track
                // with no stream lines and makes no request.
                showTrackInfo(this, item, StreamInfo.empty());
            } else {
                MetadataTask task = new MetadataTask(new ItemListener(this, item));
                infoTask = task;
                task.execute(item.url);
            }
        } else if (item.isAsset()) {
            try {
                AssetMetadataTask task = new AssetMetadataTask(new TrackInfoCallback(this, item));
                infoTask = task;
                // The path joins the list's folder and the item's url: folder "a" and url "b.mp3"
                // open "a/b.mp3".
                task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
            } catch (IOException e) {
                // An asset that can't be opened shows the track's own title and description.
                e.printStackTrace();
                // Posted for the same reason as the no-track path: dialog 3 is still being
                // prepared when this runs.
                handler.post(new FallbackRunnable(this, item));
            }
        } else {
            FileMetadataTask task = new FileMetadataTask(new TrackInfoCallback(this, item));
            infoTask = task;
            task.execute(item.url);
        }
    }

    /**
     * A live stream's status arrived (empty when there is none): its song joins the title and its
     * figures fill the stream lines. Posted, as it may come while dialog 3 is being prepared.
     */
    static void showTrackInfo(final Audio498327 audio, final AudioItem item, final StreamInfo info) {
        // The reset runs at once, before the post, so the task and track are let go even though
        // the runnable runs later.
        resetTrackInfo(audio);
        audio.handler.post(new Runnable() {
            @Override
            public void run() {
                audio.removeDialog(3);
                audio.title = item.title;
                audio.shoutcast = "";
                // Identity check: only the shared empty instance is skipped, so a real status
                // whose figures are all zero still fills the lines.
                if (info != null && info != StreamInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // For example, title Radio and song Tune give Radio, a blank line, then
                        // Tune.
                        audio.title = item.title + nl + nl + info.getSongTitle();
                    }
                    // Five lines: online when status is non-zero, else offline; current and unique
                    // listeners; peak; maximum; bitrate.
                    audio.shoutcast = audio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                            + audio.getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                            + audio.getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                            + audio.getString(R.string.metadata_bitrate, info.bitrate);
                }
                // A stream has no tags here, so these are emptied to keep an earlier track's
                // values from showing.
                audio.artist = "";
                audio.album = "";
                audio.year = "";
                audio.description = item.description;
                // On the first showing trackInfoView is still null and this does nothing.
                // showDialog(2) then creates the view, and because loaded is already true,
                // onPrepareDialog fills it.
                refreshTrackInfoFields(audio);
                audio.loaded = true;
                prepareTrackInfoDialog(audio);
                audio.showDialog(2);
            }
        });
    }

    /** Fills dialog 2's view from the fields; an empty field hides its heading and line. */
    static void refreshTrackInfoFields(Audio498327 audio) {
        View view = audio.trackInfoView;
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(audio.title != null && audio.title.length() > 0
                ? audio.title : audio.getString(R.string.track_has_no_title));
        showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.artist);
        showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, audio.album);
        showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, audio.year);
        showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, audio.shoutcast);
        showField(view, R.id.description_heading, R.id.description_line, R.id.description_text, audio.description);
    }

    private static void showField(View view, int headingId, int lineId, int textId, String text) {
        // Null and empty both hide: text "" gives GONE for heading, line and text alike.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** The fetch is over: its task and track are let go. */
    static void resetTrackInfo(Audio498327 audio) {
        audio.infoTask = null;
        audio.trackInfoItem = null;
    }

    /** Dialog 2 opens at the top of the new track's info. */
    static void prepareTrackInfoDialog(Audio498327 audio) {
        if (audio.trackInfoView != null) {
            audio.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Receives a live stream's status from MetadataTask and passes it on together with the track
     * it was asked for.
     */
    static final class ItemListener implements MetadataTask.LoadCallback {
        final Audio498327 audio;
        final AudioItem item;

        ItemListener(Audio498327 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(StreamInfo info) {
            Audio498327.showTrackInfo(this.audio, this.item, info);
        }

        @Override
        public final void onError(String url, int code) {
            // Only an HTTP error or a bad page stores the URL in failedStreamUrl. Any other code is
            // dropped silently.
            if(code == MetadataTask.ERROR_HTTP || code == MetadataTask.ERROR_BAD_PAGE) {
                // With the URL stored, the next fetch for it goes straight to showTrackInfo with
                // empty status instead of asking again.
                this.audio.failedStreamUrl = url;
            }

        }
    }

    /**
     * Receives the tags from AssetMetadataTask or FileMetadataTask; AssetMetadataTask passes null
     * when it couldn't read them.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio498327 audio;
        final AudioItem item;

        TrackInfoCallback(Audio498327 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata metadata) {
            // Dialog 3 goes, and the task and track are let go, before dialog 2 is filled and
            // shown.
            this.audio.removeDialog(3);
            Audio498327.resetTrackInfo(this.audio);
            this.audio.title = this.item.title;
            // Missing metadata yields empty strings rather than null. This way no tag from a
            // previously shown track carries over.
            if(metadata != null) {
                this.audio.artist = metadata.artist;
                this.audio.album = metadata.album;
                this.audio.year = metadata.year;
            } else {
                this.audio.artist = "";
                this.audio.album = "";
                this.audio.year = "";
            }

            this.audio.shoutcast = "";
            this.audio.description = this.item.description;
            Audio498327.refreshTrackInfoFields(this.audio);
            // Here loaded is set before prepareTrackInfoDialog runs; FallbackRunnable runs
            // prepareTrackInfoDialog before filling the fields.
            this.audio.loaded = true;
            Audio498327.prepareTrackInfoDialog(this.audio);
            this.audio.showDialog(2);
        }
    }

    /**
     * Used when the asset can't be opened: shows the track's own title and description with every
     * tag empty.
     */
    static final class FallbackRunnable implements Runnable {
        final Audio498327 audio;
        final AudioItem item;

        FallbackRunnable(Audio498327 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Audio498327.resetTrackInfo(this.audio);
            Audio498327.prepareTrackInfoDialog(this.audio);
            this.audio.title = this.item.title;
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.year = "";
            this.audio.shoutcast = "";
            this.audio.description = this.item.description;
            Audio498327.refreshTrackInfoFields(this.audio);
            this.audio.loaded = true;
            // With loaded set, showDialog(2)'s onPrepareDialog fills the view again. That also
            // covers the first showing, when trackInfoView was still null above.
            this.audio.showDialog(2);
        }
    }

    /**
     * Used when dialog 3 has no track. It touches none of the info fields and leaves loaded as it
     * was.
     */
    static final class ErrorRunnable implements Runnable {
        final Audio498327 audio;

        ErrorRunnable(Audio498327 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
