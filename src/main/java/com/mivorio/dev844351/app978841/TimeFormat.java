/*
 * Turns a millisecond count into minutes and two-digit seconds; 90000 ms gives 1:30.
 */
package com.mivorio.dev844351.app978841;

import java.util.Locale;

/**
 * Play times as "m:ss".
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
