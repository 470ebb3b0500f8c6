package com.mivorio.dev794332.app934587;

final class Audio526437$16	implements MetadataTask.LoadCallback {
	final Audio526437 				outer;
	final AudioItem					item;
	
	Audio526437$16(Audio526437 outer, AudioItem item) {
		this.outer = outer;
		this.item  = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		outer.loadTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String html, int result) {
		// Only result codes -3 and -1 keep the returned html. Other failures are ignored.
		if ( result == -3 || result == -1 ) {
			outer.lastBadHtml = html;
		}
	}
}
