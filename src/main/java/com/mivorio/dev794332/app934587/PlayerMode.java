/*
 * Lists the play modes; preferences store the chosen one by its name.
 */
package com.mivorio.dev794332.app934587;

/**
 * How the screens play a track.
 */
enum PlayerMode {
    STREAM
}
