package com.mivorio.dev794332.app934587;

final class Audio498327$16 implements MetadataTask.LoadCallback {
   final Audio498327 audio;
   final AudioItem item;

   Audio498327$16(Audio498327 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamInfo info) {
      Audio498327.showTrackInfo(this.audio, this.item, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Only an HTTP error or a bad page stores the URL in failedStreamUrl. Any other code is
      // dropped silently.
      if(code == MetadataTask.ERROR_HTTP || code == MetadataTask.ERROR_BAD_PAGE) {
         this.audio.failedStreamUrl = url;
      }

   }
}
