/*
 * Dismisses dialog 3 and shows dialog 2 with only the item's title and description, setting
 * artist, album, year and shoutcast to empty strings before the fields are refreshed.
 */
package com.mivorio.dev794332.app934587;

final class Audio498329FallbackRunnable implements Runnable {

	final Audio498329 owner;
	final AudioItem item;

	Audio498329FallbackRunnable(Audio498329 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
