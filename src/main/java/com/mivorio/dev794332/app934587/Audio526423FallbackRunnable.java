/*
 * Runs as a posted task that ends Audio526423's pending info fetch and shows dialog 2 for one kept
 * item.
 */
package com.mivorio.dev794332.app934587;

final class Audio526423FallbackRunnable implements Runnable {

    final Audio526423 outer;
    final AudioItem item;

    Audio526423FallbackRunnable(Audio526423 outerObject, AudioItem aItem) {
        outer = outerObject;
        item = aItem;
    }

    /**
     * This is the path without fetched metadata. The dialog gets only the item's title and
     * description, and every other field is blank.
     */
    @Override
    public final void run() {
        // 3: "getting track info" dialog, 2: track info dialog
        outer.removeDialog(3);
        // The task and the item are let go before the fields are filled, so the fetch counts as
        // over.
        outer.infoTask = null;
        outer.trackInfoItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Set before showDialog(2), as in the metadata callback.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
