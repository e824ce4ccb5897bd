package com.dalvinor.momentslibrary.utils;

import android.content.Context;

import com.dalvinor.momentslibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * create_time travels as "yyyy-MM-dd HH:mm:ss" in the server's replies and in the stored JSON.
 */
public final class TimeFormatUtil {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * A missing or unreadable time gives the current time.
     */
    public static Date parse(String text) {
        if (text != null) {
            try {
                return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return new Date();
    }

    public static String format(Date date) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(date == null ? new Date() : date);
    }

    /**
     * "MM-dd HH:mm" in the current year, with the year before it otherwise.
     */
    public static String format(Context context, Date date) {
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean thisYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        return new SimpleDateFormat(thisYear ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    /**
     * Recent times read as "just now", minutes or hours ago; older ones as format(context, date).
     */
    public static String formatTime(Context context, Date date) {
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000L;
        if (minutes < 1) {
            return context.getString(R.string.moments_time_just_now);
        }
        if (minutes < 60) {
            return context.getString(R.string.moments_time_minutes_ago, minutes);
        }
        if (minutes < 24 * 60) {
            return context.getString(R.string.moments_time_hours_ago, minutes / 60);
        }
        return format(context, date);
    }
}
