/*
 * Closes dialog 3 on the given Audio526425 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev794332.app934587;

import android.widget.Toast;

final class HideTrackInfoErrorRunnable implements Runnable {

	final Audio526425 audio;
	
	HideTrackInfoErrorRunnable(Audio526425 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
