/*
 * Receives a MetadataTask result for one live stream of Audio526423. A loaded status is handed
 * with the kept item to onTrackInfoLoaded, and failures are sorted by status.
 */
package com.mivorio.dev794332.app934587;

final class Audio526423ItemListener implements MetadataTask.LoadCallback {

    final Audio526423 outer;
    final AudioItem item;

    Audio526423ItemListener(Audio526423 outerObject, AudioItem aItem) {
        outer = outerObject;
        item = aItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        // Uses the item kept at construction, not the activity's current one.
        outer.onTrackInfoLoaded(item, streamInfo);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two statuses record the url in failedStreamUrl; any other error leaves it
        // unchanged.
        if (status == MetadataTask.ERROR_HTTP || status == MetadataTask.ERROR_BAD_PAGE) {
            outer.failedStreamUrl = url;
        }
    }

}
