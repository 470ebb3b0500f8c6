package com.mivorio.dev794332.app934587;

import android.widget.Toast;

final class Audio526437$19	implements Runnable {
	final Audio526437 				outer;
	
	Audio526437$19(Audio526437 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed. Dialog 2 is not shown; a long toast appears instead.
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
