/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu from the track's
 * state in the section cache map. The adapter keeps a reference to the playlist, so a changed list
 * is passed through setPlaylist to redraw the rows. Menu entries carry the action as the group id
 * and the playlist index as the item id; onCacheEntrySelected turns those two numbers back into
 * calls on the cache and audio services.
 */
package com.mivorio.dev794332.app934587;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a section screen's list, one row layout per section (with the
 * TextViews title and description). A tap on a row goes to the TrackClickListener. A long press
 * opens the row's context menu: the adapter adds the cache entries that fit the track's CacheItem,
 * then the TrackMenuListener adds its own. Group id = action, item id = playlist index; the
 * selection reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item clears the texts, so a recycled row does not keep its old ones.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
    }

    /**
     * Groups: 11 download and play, 12 download, 13 cancel the download, 14 play, 15 resume,
     * 16 pause, 17 stop, 18 play from the start (a position is saved), 19 delete from the cache.
     */
    private static void addCacheEntries(ContextMenu menu, int position, AudioItem item) {
        // A missing cache map falls back to an empty item, so the menu still opens.
        AudioCacheMap map = AudioCacheService.getCacheMap(AudioCacheService.SECTION_CACHE_FILE);
        CacheItem cacheItem = map != null ? map.getItem(item.url) : CacheItem.empty();
        // A track that is downloading or playing gets only the controls for that activity; every
        // other state takes the default branch.
        switch (cacheItem.state) {
            case QUEUED:
            case DOWNLOADING:
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                break;
            case PLAYING:
            case STREAMING:
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                break;
            case PAUSED:
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                break;
            default:
                // Download entries appear only for a remote, non-live track that is not cached
                // yet; Play is offered in every state of this branch.
                if (!cacheItem.cached && item.isRemote() && !item.trackType.isLive()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                break;
        }
        // Added next to the state entries: a paused track with a saved position gets groups 15, 17
        // and 18.
        if (cacheItem.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        }
        if (cacheItem.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    /**
     * Carries out a cache entry for a screen that has no handlers of its own, through the bound
     * cache service: download and play (once downloaded, the track plays from this list),
     * download, cancel the download, play from the start, delete from the cache. False for any
     * other group, or without the services the entry needs.
     */
    static boolean onCacheEntrySelected(Context context, MenuItem menuItem, Playlist playlist, AudioService audioService,
                                        AudioCacheService cacheService) {
        // The item id is the playlist index set when the menu was built.
        AudioItem item = playlist.getItem(menuItem.getItemId());
        int group = menuItem.getGroupId();
        // Every entry needs the cache service, so without it nothing is handled and false tells
        // the caller the item was not consumed.
        if (cacheService == null) {
            return false;
        } else if (group == 11 && audioService != null) {
            // The playlist is handed to the player first, so the TRACK_INDEX extra points into
            // this list when the intent fires.
            audioService.setPlaylist(playlist);
            Intent play = new Intent(audioService.getPlayAction(), null, context, AudioService.class);
            play.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", menuItem.getItemId());
            // PendingIntents that differ only in extras are treated as the same, so a fresh
            // request code from IdGenerator keeps each download's own TRACK_INDEX.
            cacheService.startDownload(item.url, false, true, PendingIntent.getService(context, IdGenerator.next(), play, 0));
        } else if (group == 12) {
            cacheService.queueDownload(item.url);
        } else if (group == 13) {
            cacheService.cancelDownload(item.url);
        } else if (group == 18) {
            // A stored position of 0 makes the next play start from the beginning.
            cacheService.setPlaybackPosition(item.url, 0);
        } else if (group == 19) {
            cacheService.deleteFromCache(item.url);
        } else {
            // Groups 14 to 17 and the TrackMenuListener's own groups are left to the screen.
            return false;
        }
        return true;
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the list is changing; the listener
            // receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // A stale position gives a null item and no cache entries, but the listener still adds
            // its own.
            AudioItem item = getItem(position);
            if (item != null) {
                addCacheEntries(menu, position, item);
            }
            menuListener.onCreateTrackContextMenu(menu, position);
        }
    }
}
