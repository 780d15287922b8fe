package com.solbezo.childrensongs;

/**
 * Formats a time in ms as minutes and seconds, "m:ss".
 */
public class TimeFormatter {
    static String format(int millis) {
        // Truncates to whole seconds, and minutes never wrap. For example, 65999 ms gives "1:05"
        // and 3600000 gives "60:00".
        int seconds = millis / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
