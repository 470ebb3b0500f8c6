package com.mivorio.dev794332.app934587;

final class Audio526423$17 implements InfoCallback {

    final Audio526423 outer;
    final AudioItem item;

    Audio526423$17(Audio526423 outerObject, AudioItem aItem) {
        outer = outerObject;
        item = aItem;
    }

    @Override
    public final void onInfo(TrackMetadata metadata) {
        // 3: "getting track info" dialog, 2: track info dialog
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();

        outer.trackTitle = item.title;

        // Without metadata the fields are blanked, so the dialog doesn't keep the previous track's
        // artist, album and year.
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackYear = metadata.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        // All fields, including the cleared Shoutcast one, are set before the dialog is created.
        outer.createTrackInfoDialog();

        outer.showingTrackInfo = true;

        outer.refreshTrackInfoViews();

        outer.showDialog(2);
    }

}
