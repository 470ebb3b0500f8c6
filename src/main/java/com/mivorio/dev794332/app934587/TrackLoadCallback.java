package com.mivorio.dev794332.app934587;

final class TrackLoadCallback implements MetadataTask.LoadCallback {

	final Audio526425 audio;
	final AudioItem item;
	
	TrackLoadCallback(Audio526425 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onLoaded(StreamInfo streamInfo) {
		audio.onTrackInfoResult(item, streamInfo);
	}

	@Override
	public void onError(String url, final int returnCode) {
		// Only an HTTP error or a bad page keeps the URL in failedStreamUrl. Other errors are dropped.
		if (returnCode == MetadataTask.ERROR_HTTP || returnCode == MetadataTask.ERROR_BAD_PAGE)
			audio.failedStreamUrl = url;
	}
}
