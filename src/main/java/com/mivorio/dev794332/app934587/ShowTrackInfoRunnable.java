/*
 * Replaces dialog 3 with the track info dialog 2. The Audio526425 track info fields are reset, the
 * title and description are filled from the item, and artist, album, year and shoutcast are left
 * blank.
 */
package com.mivorio.dev794332.app934587;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio526425 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio526425 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();

		// Update fields
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// Show dialog; preparing it updates the views
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
