/*
 * Turns milliseconds into minutes and seconds and adds an hour field only when needed; for example
 * 3723000 ms gives 3723 s and hours 1, so the result is "1:02:03".
 */
package com.mivorio.dev794332.app934587;

import java.util.Locale;

/**
 * Formats a play position: "0:00", "12:34", or "1:02:03" from an hour on.
 */
final class TimeFormat {
    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
