/*
 * Copies the artist, album and year tags out of a MediaMetadataRetriever when built and keeps no
 * reference to the retriever, so its owner may release it right afterwards.
 */
package com.mivorio.dev794332.app934587;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset. A tag the track does not carry is null.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
