package com.mivorio.dev794332.app934587;

final class Audio526437$18	implements Runnable {
	final Audio526437 				outer;
	final AudioItem					item;
	
	Audio526437$18(Audio526437 outer, AudioItem item) {
		this.outer = outer;
		this.item  = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoState();
    	// Unlike Audio526437$17, the animation starts here before the fields are filled. The
    	// artist, album and year are always blank.
    	outer.startTrackInfoAnimation();
    	outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	    outer.applyTrackInfoLayout();
	    outer.showingTrackInfo = true;
		outer.showDialog(2);					
	}
}
