/*
 * Formats a duration given in seconds as MM:SS below one hour and as HH:MM:SS from one hour up,
 * capped at 99:59:59, with fractional seconds cut off.
 */
package com.beltatra.helper;

public final class TimeFormatter {
    public static String formatDuration(float seconds) {
        String time = "00:00";
        // Zero, negative and NaN inputs fail this test and keep the 00:00 default.
        if (seconds > 0) {
            // Example 3725.6: the cast gives 3725 and minutes is 62, so the hours branch runs.
            int minutes = (int)seconds / 60;
            if (minutes < 60) {
                seconds %= 60;
                time = formatTwoDigits(minutes) + ":" + formatTwoDigits((int) seconds);
            } else {
                int hours = minutes / 60;
                // The cap starts at 100 hours, that is 360000 seconds; 99 hours still format
                // normally.
                if (hours > 99)
                    time = "99:59:59";
                else {
                    minutes %= 60;
                    // Continuing 3725.6: hours is 1, minutes becomes 2, and seconds is 3725.6 -
                    // 3720 = 5.6, printed as 01:02:05.
                    seconds -= 3600 * hours + 60 * minutes;
                    time = formatTwoDigits(hours) + ":" + formatTwoDigits(minutes) + ":" + formatTwoDigits((int) seconds);
                }
            }
        }
        return time;
    }

    public static String formatTwoDigits(int time) {
        // Only 0 to 9 get a leading zero; negative values are returned unpadded.
        return (0 <= time && time < 10) ? "0" + Integer.toString(time) : String.valueOf(time);
    }
}
