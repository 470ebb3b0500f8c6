package com.mivorio.dev794332.app934587;

/**
 * Forwards a loaded item to the owner's loadTrackInfo.
 */
final class Audio498331ItemListener implements MetadataTask.LoadCallback {

	final Audio498331 owner;
	final AudioItem item;

	Audio498331ItemListener(Audio498331 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		owner.loadTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int status) {
		// Only these two codes store the URL on the owner. Every other code is ignored.
		if (status == MetadataTask.ERROR_HTTP || status == MetadataTask.ERROR_BAD_PAGE) {
			owner.failedStreamUrl = url;
		}
	}
}
