/*
 * Receives tag metadata for one Audio526423 track and replaces the pending dialog 3 with dialog 2.
 * The fetch state is cleared, the fields are filled from the item and the metadata, and
 * showingTrackInfo is set before the dialog is shown.
 */
package com.mivorio.dev794332.app934587;

final class Audio526423TrackInfoCallback implements InfoCallback {

    final Audio526423 outer;
    final AudioItem item;

    Audio526423TrackInfoCallback(Audio526423 outerObject, AudioItem aItem) {
        outer = outerObject;
        item = aItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // 3: "getting track info" dialog, 2: track info dialog
        outer.removeDialog(3);
        // Task and item are let go first, as the fetch has ended.
        outer.infoTask = null;
        outer.trackInfoItem = null;

        outer.trackInfoTitle = item.title;

        // Without metadata the fields are blanked, so the dialog doesn't keep the previous track's
        // artist, album and year.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Tags carry no stream status, so that line is always blank.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

}
