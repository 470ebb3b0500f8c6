/*
 * Receives the tag metadata for one Audio498333 track and turns it into the info dialog. Loading
 * dialog 3 is removed, the track fields are reset and refilled, and the scroll position is reset.
 * Then showingTrackInfo is set and dialog 2 is shown. Artist, album and year come from the
 * metadata and the stream line is blank.
 */
package com.mivorio.dev794332.app934587;

/**
 * Fills the activity's track fields from the loaded metadata and shows dialog 2 in place of dialog
 * 3.
 */
final class Audio498333TrackInfoCallback implements InfoCallback {
	final Audio498333 activity;
    final AudioItem item;

    Audio498333TrackInfoCallback(Audio498333 audio498333, AudioItem audioitem) {
        this.activity = audio498333;
        this.item = audioitem;
    }

    @Override
    public void onResult(TrackMetadata metadata) {
        // The loading dialog is gone before any field changes or the info dialog appears.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null. Title and
        // description always come from the item.
        if(metadata != null) {
        	this.activity.trackArtist = metadata.artist;
        	this.activity.trackAlbum = metadata.album;
        	this.activity.trackYear = metadata.year;
        } else {
        	this.activity.trackArtist = "";
        	this.activity.trackAlbum = "";
        	this.activity.trackYear = "";
        }
        // Tag metadata has no stream status, so that line is always blank here.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
