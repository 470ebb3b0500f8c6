package com.mivorio.dev794332.app934587;

/**
 * Shows track info from the item's title and description alone, with every metadata field blank.
 */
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
		Audio526425.resetTrackInfo(audio);
		Audio526425.updateTimeDisplay(audio);

		// Update fields
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// Update views and show dialog
		Audio526425.updateTrackInfoViews(audio);
		audio.infoShown = true;
		audio.showDialog(2);
	}
}
