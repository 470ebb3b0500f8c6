/*
 * Bridges a MetadataTask run for one live stream back to Audio498333. A loaded status goes to
 * showTrackInfo with the kept item, and an HTTP or bad-page error is remembered in
 * failedStreamUrl.
 */
package com.mivorio.dev794332.app934587;

/**
 * Handles the outcome of a metadata load started for one item; the item is kept so the info shown
 * is that item's.
 */
final class Audio498333ItemListener implements MetadataTask.LoadCallback {
	final Audio498333 activity;
	final AudioItem item;

    Audio498333ItemListener(Audio498333 audio498333, AudioItem audioitem) {
        this.activity = audio498333;
        this.item = audioitem;
    }

    @Override
    public void onError(String url, int errorCode) {
        // Only these two codes record the URL; any other code is ignored.
        if (errorCode == MetadataTask.ERROR_HTTP || errorCode == MetadataTask.ERROR_BAD_PAGE) {
                this.activity.failedStreamUrl = url;
        }
    }

    @Override
    public void onLoaded(StreamInfo info) {
            // The item given to the constructor, not whatever the activity holds now.
            this.activity.showTrackInfo(this.item, info);
    }
}
