/*
 * Receives TrackMetadata for an item and shows it the same way ShowTrackInfoRunnable does: dialog
 * 3 is closed, the fields are reset and filled, and dialog 2 is shown. Title and description come
 * from the item, while artist, album and year come from the metadata.
 */
package com.mivorio.dev794332.app934587;

final class TrackInfoCallback implements InfoCallback {

	final Audio526425 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio526425 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onResult(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.resetTrackInfo();

		// Update fields
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// Show dialog; preparing it updates the views
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
