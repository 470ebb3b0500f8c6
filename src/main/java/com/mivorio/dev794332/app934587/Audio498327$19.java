package com.mivorio.dev794332.app934587;

import android.widget.Toast;

final class Audio498327$19 implements Runnable {
   final Audio498327 audio;

   Audio498327$19(Audio498327 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
