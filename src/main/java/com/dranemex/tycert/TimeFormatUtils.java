/*
 * Converts between epoch milliseconds and date strings through a fixed set of shared
 * SimpleDateFormat patterns. Each named getTime variant picks one of these patterns and delegates
 * to getTime(long, SimpleDateFormat). The current-time helpers feed System.currentTimeMillis into
 * that same path, and getLongFormCertData goes the other way, parsing text with a caller-supplied
 * pattern.
 */
package com.dranemex.tycert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式化
 */

public class TimeFormatUtils {

    /**
     * Throwing here keeps the class static-only, even if reflection makes the constructor
     * accessible.
     */
    private TimeFormatUtils() {
        throw new AssertionError();
    }

    /**
     * Each formatter is built once, at class load, with the default locale and time zone current
     * at that moment, so output follows those settings.
     */
    public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DEFAULT_DATE_FORMAT1 = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat DEFAULT_DATE_FORMAT2 = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat DATE_FORMAT_DATE = new SimpleDateFormat("yyyy.MM.dd");
    public static final SimpleDateFormat DEFAULT_DATE_FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static final SimpleDateFormat DEFAULT_DATE_FORMAT_DATE_MDHM = new SimpleDateFormat("MM-dd HH:mm");


    /**
     *
     * @param timeInMillis 毫秒值
     * @param dateFormat "yyyy-MM-dd HH:mm:ss"
     * @return 格式化好的时间
     */
    public static String getTime(long timeInMillis, SimpleDateFormat dateFormat) {
        // The same millisecond value gives different text in different zones: 0 passed through
        // getTimeHM yields "00:00" only where the zone offset is zero.
        return dateFormat.format(new Date(timeInMillis));
    }

    public static String getTime(long timeInMillis) {
        return getTime(timeInMillis, DEFAULT_DATE_FORMAT);
    }

    /**
     * 毫秒时间转换成 yyyy-MM-dd HH:mm
     */
    public static String getTime1(long timeInMillis) {
        return getTime(timeInMillis, DEFAULT_DATE_FORMAT_DATE);
    }

    public static String getTimeYMD(long timeInMillis) {
        return getTime(timeInMillis, DATE_FORMAT_DATE);
    }

    public static String getTimeY_M_D(long timeInMillis) {
        return getTime(timeInMillis, DEFAULT_DATE_FORMAT1);
    }


    public static String getTimeHM(long timeInMillis) {
        return getTime(timeInMillis, DEFAULT_DATE_FORMAT2);
    }

    public static String getTimeMDHM(long timeInMillis) {
        return getTime(timeInMillis, DEFAULT_DATE_FORMAT_DATE_MDHM);
    }


    /**
     * 当前时间 毫秒单位
     */
    public static long getCurrentTimeInLong() {
        return System.currentTimeMillis();
    }

    /**
     * 当前时间 string yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTimeInString() {
        return getTime(getCurrentTimeInLong());
    }

    /**
     * 当前时间 string
     *
     * @param dateFormat yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTimeInString(SimpleDateFormat dateFormat) {
        return getTime(getCurrentTimeInLong(), dateFormat);
    }

    //字符转毫秒
    public static long getLongFormCertData(String CertData, String format) {

        // 0 is both the start value and the result after a ParseException, so a caller cannot tell
        // a failed parse from the epoch instant itself.
        long millSeconds = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // parse reads from the start of the text and may stop early, so trailing characters
            // after a matching prefix are ignored. Only ParseException is caught; a null input or
            // an invalid pattern still throws.
            millSeconds = sdf.parse(CertData).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millSeconds;
    }

}
