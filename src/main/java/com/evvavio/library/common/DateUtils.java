package com.evvavio.library.common;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME_PATTERN_12 = "yyyy-MM-dd hh:mm:ss a";

    /**
     * Turns a UTC time into the device's time, offset minutes ahead of UTC. Text that does not
     * match inPattern comes back unchanged.
     */
    public static String getDeviceTimeFromUTC(String time, String inPattern, String outPattern, int offset) {
        try {
            Date date = utcFormat(inPattern).parse(time);
            return utcFormat(outPattern).format(new Date(date.getTime() + offset * 60000L));
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * Shows a "yyyy-MM-dd HH:mm:ss" time in the clock the user chose (SharedUtils.is24Hour): as
     * it is in 24-hour mode, as "yyyy-MM-dd hh:mm:ss AM|PM" in 12-hour mode. Text that is not such
     * a time comes back unchanged.
     */
    public static String getModeFormatTime(Context context, String time) {
        if (SharedUtils.is24Hour(context)) {
            return time;
        }
        try {
            return utcFormat(TIME_PATTERN_12).format(utcFormat(TIME_PATTERN).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    // Wall-clock texts are read and written in UTC, so no daylight-saving gap moves them.
    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
