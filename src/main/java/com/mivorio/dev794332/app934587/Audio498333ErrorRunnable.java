/*
 * Posted for Audio498333 when track info can't be fetched; it holds only the activity and changes
 * none of its track fields, so dialog 2 is not shown.
 */
package com.mivorio.dev794332.app934587;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast instead of the info dialog.
 */
final class Audio498333ErrorRunnable implements Runnable {
	final Audio498333 activity;

    Audio498333ErrorRunnable(Audio498333 audio498333) {
        this.activity = audio498333;
    }

    @Override
    public void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
