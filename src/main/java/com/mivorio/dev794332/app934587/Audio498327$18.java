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
      Audio498327.access$4500(this.audio);
      Audio498327.access$4700(this.audio);
      this.audio.title = this.item.title;
      this.audio.artist = "";
      this.audio.album = "";
      this.audio.year = "";
      this.audio.comment = "";
      this.audio.path = this.item.description;
      Audio498327.access$4300(this.audio);
      this.audio.loaded = true;
      this.audio.showDialog(2);
   }
}
