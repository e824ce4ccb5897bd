package com.beltatra.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the servers write them, "yyyy-MM-dd HH:mm:ss" (a "T" between date and time is read
 * too), and short labels for lists.
 */
public final class DateFormatter {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Null for an empty or unreadable text; a date alone ("yyyy-MM-dd") is that day's start.
     */
    public static Date parseDate(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        text = text.replace('T', ' ');
        try {
            return new SimpleDateFormat(text.length() > 10 ? PATTERN : "yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    /**
     * The time for today, "MM-dd" for another day of this year, else "yyyy-MM-dd".
     */
    public static String format(Context context, Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        }
        if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            return new SimpleDateFormat("MM-dd", Locale.US).format(date);
        }
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }
}
