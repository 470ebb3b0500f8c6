/*
 * Dismisses dialog 3 on the owner, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev794332.app934587;

import android.widget.Toast;

final class Audio498329ErrorRunnable implements Runnable {

	final Audio498329 owner;

	Audio498329ErrorRunnable(Audio498329 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
