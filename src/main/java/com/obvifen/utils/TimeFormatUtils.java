/*
 * Turns a count of seconds into a zero-padded Chinese day/hour/minute/second string, and formats
 * Dates or epoch-millisecond timestamps in the JVM's default time zone. It builds a new
 * SimpleDateFormat on every call, so no formatter is shared between threads.
 */
package com.obvifen.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatUtils {
    /**计算时间显示格式*/
    public static String formatDuration(long duration){
        // Each unit subtracts the larger units already taken. For example, 90061 gives day 1, hour
        // 25-24=1, minute 1501-60-1440=1 and second 1, so "01天01时01分01秒". Below one day the 天 part
        // is dropped, so 3725 gives "01时02分05秒".
        int day = (int) (duration / 3600 / 24);
        String days = (day > 0) ? String.format("%02d", day) + "天" : "";

        int hour = (int) (duration / 3600 - day * 24);
        String hours = String.format("%02d", hour) + "时";

        int minute = (int) (duration / 60 - hour * 60 - day * 24 * 60);
        String minutes = String.format("%02d", minute) + "分";

        int second = (int) (duration % 60);
        String seconds = String.format("%02d", second) + "秒";
        return (day > 0) ? days + hours + minutes + seconds
                : hours + minutes + seconds;
    }

    public static String formatDateTime(Date time){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(time);
    }

    public static String formatClockTime(long timestamp){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // The long is boxed and formatted as epoch milliseconds, because DateFormat.format(Object)
        // accepts a Number.
        return formatter.format(timestamp);
    }

    public static String formatTimestamp(long timestamp){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(timestamp);
    }

    public static String formatTimestampSlash(long timestamp){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return formatter.format(timestamp);
    }
}
