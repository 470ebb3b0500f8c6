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
      // The value 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
