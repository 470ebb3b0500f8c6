/*
 * Wraps MediaMetadataRetriever in a TrackInfoTask. The background step opens the first path or
 * URL, builds a TrackMetadata from the retriever and releases it, and the result then goes to the
 * callback on the main thread.
 */
package com.mivorio.dev794332.app934587;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or URL.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final InfoCallback callback;

    FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read. Calling with none throws
            // ArrayIndexOutOfBoundsException, which the RuntimeException catch turns into a null
            // result.
            String url = urls[0];
            // On older Android versions the one-argument form reads local paths only.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // TrackMetadata is built while the retriever is still open, since the release in the
            // finally block runs after this.
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for data it cannot read; the callback then gets no metadata.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // release is declared to throw IOException, so it is caught here. A failure there
                // is only logged and the returned value stands.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }
}
