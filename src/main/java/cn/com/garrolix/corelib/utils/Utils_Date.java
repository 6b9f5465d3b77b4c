/*
 * Converts between date strings, Date objects and millisecond timestamps using SimpleDateFormat
 * patterns, most of them the constants below, and names the weekday of a date from a string-array
 * resource. Each call builds its own SimpleDateFormat, so no formatter is shared between calls or
 * threads.
 */
package cn.com.garrolix.corelib.utils;

import android.text.TextUtils;

import cn.com.garrolix.corelib.R;
import cn.com.garrolix.corelib.app.CorelibApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @Package cn.com.garrolix.corelib.utils
 * @Description 日期相关工具类
 */
public class Utils_Date {

    public static final String FORMAT_DATE_YEAR_MONTH_DAY_WITH_UNIT = "yyyy年MM月dd日";
    public static final String FORMAT_DATE_YEAR_MONTH_WITH_UNIT = "yyyy年MM月";
    public static final String FORMAT_DATE_YEAR_MONTH_DAY_WITHOUT_SEPARATOR = "yyyyMMdd";
    public static final String FORMAT_DATE_YEAR_MONTH = "yyyy-MM";
    public static final String FORMAT_DATE_YEAR_MONTH_DAY = "yyyy-MM-dd";
    public static final String FORMAT_DATE_YEAR_MONTH_DAY_WITH_DOT_SEPARATOR = "yyyy.MM.dd";
    public static final String FORMAT_DATE_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_WITH_COLON_SEPARATOR = "yyyy:MM:dd HH:mm:ss";
    public static final String FORMAT_DATE_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATE_HOUR_MINUTE = "HH:mm";
    public static final String FORMAT_DATE_HOUR_MINUTE_SECOND = "HH:mm:ss";


    /**
     * 按指定格式进行日期的转换
     *
     * @param format     需要转化成的日期格式
     * @param dateString 需要进行转化的日期字符串，可以为null
     *
     * @return 如果dateString为空，返回当前系统的日期对象，否则将其按format格式进行转换，转换失败的话返回当前系统日期
     */
    public static Date parse(String format, String dateString) {
        try {
            // Null or empty input gives the current time, and a string that does not match format
            // is logged and also gives the current time, so the result is never null.
            return !TextUtils.isEmpty(dateString) ? new SimpleDateFormat(format).parse(dateString) : new Date();
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * 按指定格式进行日期的转换
     *
     * @param format     需要转化成的日期格式
     * @param date 需要进行转化的date对象
     *
     * @return 按format格式转换后的日期字符串
     */
    public static String format(String format, Date date){
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * 按指定格式进行日期的转换
     *
     * @param format     需要转化成的日期格式
     * @param timeStamp 需要进行转化的时间戳数据
     *
     * @return 按format格式转换后的日期字符串
     */
    public static String format(String format, long timeStamp){
        // timeStamp is read as milliseconds since the epoch, as new Date(long) expects, not as
        // seconds.
        return new SimpleDateFormat(format).format(new Date(timeStamp));
    }

    /**
     * 按指定格式将String型的日期转换为long型时间戳
     * @param format     需要转化成的日期格式
     * @param dateString 需要进行转化的日期字符串，可以为null
     *
     * @return 如果dateString为空，返回0，否则将其按format格式进行转换，转换失败的话返回0
     */
    public static long timeStamp(String format, String dateString) {
        try {
            // Same handling as parse but with 0 as the fallback, so a result of 0 stands for empty
            // input, unparseable input and the epoch alike.
            return !TextUtils.isEmpty(dateString) ? new SimpleDateFormat(format).parse(dateString).getTime() : 0;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 根据指定日期，获取该日期是星期几的中文名称
     *
     * @param date 指定日期
     *
     * @return 当前日期对应的星期名称
     */
    public static String dayOfWeekZh(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in the default time zone and is
        // used directly as the index, so daysOfWeek is read only at positions 1 to 7.
        return CorelibApplication.getContext().getResources().getStringArray(R.array.daysOfWeek)[calendar.get(Calendar.DAY_OF_WEEK)];
    }
}
