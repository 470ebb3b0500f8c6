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
	public final void onError(String url, int result) {
		// Only an HTTP error or a bad page keeps the URL. Other failures are ignored.
		if ( result == MetadataTask.ERROR_HTTP || result == MetadataTask.ERROR_BAD_PAGE ) {
			outer.failedStreamUrl = url;
		}
	}
}
