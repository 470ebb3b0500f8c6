/*
 * The one method is the only way results leave the metadata tasks; FileMetadataTask calls it from
 * onPostExecute.
 */
package com.mivorio.dev794332.app934587;

/**
 * Receives the metadata an AssetMetadataTask or FileMetadataTask read, on the main thread. The
 * metadata is null when the track could not be read.
 */
interface InfoCallback {
    void onResult(TrackMetadata metadata);
}
