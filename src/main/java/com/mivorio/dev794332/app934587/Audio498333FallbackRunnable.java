/*
 * Shows track info for one Audio498333 item when nothing is fetched. Dialog 3 goes and the track
 * fields are reset and refilled from the kept item, then the scroll is reset and dialog 2 is
 * shown.
 */
package com.mivorio.dev794332.app934587;

/**
 * Shows dialog 2 with only the item's title and description, with no metadata lookup.
 */
final class Audio498333FallbackRunnable implements Runnable {
	final Audio498333 activity;
    final AudioItem item;

	Audio498333FallbackRunnable(Audio498333 audio498333, AudioItem audioitem) {
        this.activity = audio498333;
        this.item = audioitem;
    }

    @Override
    public void run() {
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            this.activity.trackTitle = this.item.title;
            // Blank strings, not null, for every line this path has no source for.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
            this.activity.trackShoutcast = "";
            this.activity.trackDescription = this.item.description;
            this.activity.resetTrackInfoScroll();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
    }
}
