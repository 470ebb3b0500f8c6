/*
 * Reads the player mode stored by name under "player_mode", falling back to STREAM when no value
 * has been saved.
 */
package com.mivorio.dev794332.app934587;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default preferences.
 */
final class PodcastPreferences {
    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name()));
    }
}
