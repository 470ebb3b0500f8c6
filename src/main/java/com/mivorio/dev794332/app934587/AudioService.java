package com.mivorio.dev794332.app934587;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service. So far it holds the playlist it plays and takes up a newer copy of that
 * playlist when a playlist manager loads or expands one.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, reached by the playlist managers' worker threads. */
    private static volatile AudioService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        takeUp(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takeUp(playlist);
    }

    /**
     * On the main thread, a running service that plays the same playlist switches to the new copy
     * and keeps its current track there, found by item and then by URL.
     */
    private static void takeUp(final Playlist newer) {
        final AudioService service = running;
        if (service == null || newer == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Playlist playing = service.playlist;
                if (playing != null && playing != newer && playing.isSamePlaylist(newer)) {
                    AudioItem current = playing.getCurrentItem();
                    if (current != null) {
                        int index = newer.indexOf(current);
                        newer.setCurrentIndex(index != -1 ? index : newer.indexOfUrl(current.url));
                    }
                    service.playlist = newer;
                }
            }
        });
    }
}
