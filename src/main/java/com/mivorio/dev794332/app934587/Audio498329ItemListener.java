package com.mivorio.dev794332.app934587;

/**
 * Forwards a loaded item to the owner's showTrackInfo.
 */
final class Audio498329ItemListener implements MetadataTask.LoadCallback {

	final Audio498329 owner;
	final AudioItem item;

	Audio498329ItemListener(Audio498329 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error) {
		// Only an HTTP error or a bad page stores the URL on the owner. Every other code is ignored.
		if (error == MetadataTask.ERROR_HTTP || error == MetadataTask.ERROR_BAD_PAGE) {
			owner.failedStreamUrl = url;
		}
	}
}
