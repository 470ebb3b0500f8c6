package com.mivorio.dev794332.app934587;

final class Audio498327$18 implements Runnable {
   final Audio498327 audio;
   final AudioItem item;

   Audio498327$18(Audio498327 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio498327.resetTrackInfo(this.audio);
      Audio498327.prepareTrackInfoDialog(this.audio);
      this.audio.title = this.item.title;
      this.audio.artist = "";
      this.audio.album = "";
      this.audio.year = "";
      this.audio.shoutcast = "";
      this.audio.description = this.item.description;
      Audio498327.refreshTrackInfoFields(this.audio);
      this.audio.loaded = true;
      this.audio.showDialog(2);
   }
}
