/*
 * Callback that dismisses dialog 3 and builds the owner's track info from the item plus, when
 * present, a TrackMetadata.
 */
package com.mivorio.dev794332.app934587;

/**
 * Fills the owner's track info fields and shows dialog 2, whether or not a TrackMetadata arrived.
 */
final class Audio498331TrackInfoCallback implements InfoCallback {

	final Audio498331 owner;
	final AudioItem item;

	Audio498331TrackInfoCallback(Audio498331 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so the dialog still opens
		// with the title and description alone.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		// Unlike the fallback runnable, prepareTrackInfoDialog runs here after the fields are
		// refreshed rather than before they are set.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
