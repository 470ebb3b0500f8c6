package com.mivorio.dev794332.app934587;

final class Audio498327$17 implements InfoCallback {
   final Audio498327 audio;
   final AudioItem item;

   Audio498327$17(Audio498327 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      Audio498327.resetTrackInfo(this.audio);
      this.audio.title = this.item.title;
      // Missing metadata yields empty strings rather than null. This way no tag from a previously
      // shown track carries over.
      if(metadata != null) {
         this.audio.artist = metadata.artist;
         this.audio.album = metadata.album;
         this.audio.year = metadata.year;
      } else {
         this.audio.artist = "";
         this.audio.album = "";
         this.audio.year = "";
      }

      this.audio.shoutcast = "";
      this.audio.description = this.item.description;
      Audio498327.refreshTrackInfoFields(this.audio);
      // Here loaded is set before prepareTrackInfoDialog runs; Audio498327$18 runs
      // prepareTrackInfoDialog before filling the fields.
      this.audio.loaded = true;
      Audio498327.prepareTrackInfoDialog(this.audio);
      this.audio.showDialog(2);
   }
}
