/*
 * Reads an asset's tags in the background and hands them to an InfoCallback. doInBackground points
 * a MediaMetadataRetriever at the descriptor's byte range and wraps it in TrackMetadata.
 * onPostExecute then passes that result, or null after a read failure, to the callback.
 */
package com.mivorio.dev794332.app934587;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags through its AssetFileDescriptor, which the task closes when done.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final InfoCallback callback;

    AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor covers a slice of the
            // packaged file rather than a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for data it cannot read; the callback then gets no metadata.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
