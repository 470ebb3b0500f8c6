package com.mivorio.dev794332.app934587;

final class Audio526437$17	implements InfoCallback {
	final Audio526437 				outer;
	final AudioItem					item;
	
	Audio526437$17(Audio526437 outer, AudioItem item) {
		this.outer = outer;
		this.item  = item;
	}
	
	@Override
	public final void onResult(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfoState();
	    outer.trackInfoTitle = item.title;
		if ( info != null ) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			// A null info clears the fields to empty strings rather than leaving them null or
			// stale.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	    outer.applyTrackInfoLayout();
    	// The flag is set after the layout is applied and before the animation and dialog 2 start.
    	outer.showingTrackInfo = true;
    	outer.startTrackInfoAnimation();
		outer.showDialog(2);					
	}
}
