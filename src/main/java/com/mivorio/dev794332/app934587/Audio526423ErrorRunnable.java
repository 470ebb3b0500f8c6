/*
 * Posted for Audio526423 when track info can't be fetched; it holds only the activity, leaves the
 * track-info fields as they are and never shows dialog 2.
 */
package com.mivorio.dev794332.app934587;

import android.widget.Toast;

final class Audio526423ErrorRunnable implements Runnable {

    final Audio526423 outer;

    Audio526423ErrorRunnable(Audio526423 outerObject) {
        outer = outerObject;
    }

    /**
     * On failure, the pending info dialog is closed and a long toast is shown instead of track
     * info.
     */
    @Override
    public final void run() {
        // 3: "getting track info" dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
