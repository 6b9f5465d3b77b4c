package cn.com.garrolix.corelib.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @Description 日期时间工具类
 */
@SuppressWarnings("all")
public final class DateUtils {
    /** 时间戳误差允许范围 */
    private static final long INTERVAL_IN_MILLISECONDS = 30 * 1000;
    /** 24小时内的毫秒数 */
    private static final int TOTAL_MILLIS_OF_DAY = 24 * 60 * 60 * 1000;

    /**
     * 取当前时间戳
     * @return 当前时间戳
     */
    public static String getTimestampString() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * 判断时间戳是否合法
     * @param date1 时间1
     * @param date2 时间2
     * @return true is ok, false not ok
     */
    public static boolean isCloseEnough(Date date1, Date date2) {
        // Both dates must be non-null. Calling getTime on null throws.
        return isCloseEnough(date1.getTime(), date2.getTime());
    }

    /**
     * 获取时间戳的时间差值
     * @param timestamp0 时间戳1
     * @param timestamp1 时间戳2
     * @return 误差值小于可接受的误差返回true
     */
    public static boolean isCloseEnough(long timestamp0, long timestamp1) {
        long delta = timestamp0 - timestamp1;
        if (delta < 0) {
            delta = -delta;
        }
        // The bound is strict. 29,999 ms apart gives true and 30,000 ms apart gives false.
        return delta < INTERVAL_IN_MILLISECONDS;
    }

    /**
     * 友环日期转换
     * @param timestamp 时间戳
     * @param hasTime 包含时间
     * @return 日期字符串
     */
    public static String getFriendlyDateString(long timestamp, boolean hasTime) {
        return getFriendlyDateString(new Date(timestamp), hasTime);
    }

    /**
     * 友环日期转换
     * @param date 时间日期
     * @param hasTime 包含时间
     * @return 日期字符串
     */
    public static String getFriendlyDateString(Date date, boolean hasTime) {
        Calendar calendar = Calendar.getInstance();
        // Days are counted back from the last millisecond of today. Any time earlier today gives
        // 0, and any time yesterday gives 1.
        calendar.set(Calendar.HOUR_OF_DAY, 23);//控制时
        calendar.set(Calendar.MINUTE, 59);//控制分
        calendar.set(Calendar.SECOND, 59);//控制秒
        calendar.set(Calendar.MILLISECOND, 999);

        // The dayCount values 1 to 6 match whole calendar days before today, -1 and -2 the next two
        // days.
        int dayCount = getIntervalDay(date, calendar.getTime());

        String result;

        switch (dayCount) {
            case -2:
                result = "后天";
                break;
            case -1:
                result = "明天";
                break;
            case 0:
                result = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
                break;
            case 1:
                result = "昨天";
                break;
            case 2:
                result = "前天";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Three to six days back shows the weekday name. Anything further shows the full
                // date.
                result = getDayNameOfWeek(date);
                break;
            default:
                result = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                break;
        }

        // Case 0 already shows only the time, so the time is added only for the other cases.
        if (hasTime && dayCount != 0) {
            result += new SimpleDateFormat(" HH:mm", Locale.getDefault()).format(date);
        }
        return result;
    }

    /**
     * 星期几
     * @param date 显示日期
     * @return 星期几
     */
    private static String getDayNameOfWeek(Date date) {
        String result = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // DAY_OF_WEEK is always between SUNDAY and SATURDAY, so the default branch is never
        // reached.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                result = "星期日";
                break;
            case Calendar.MONDAY:
                result = "星期一";
                break;
            case Calendar.TUESDAY:
                result = "星期二";
                break;
            case Calendar.WEDNESDAY:
                result = "星期三";
                break;
            case Calendar.THURSDAY:
                result = "星期四";
                break;
            case Calendar.FRIDAY:
                result = "星期五";
                break;
            case Calendar.SATURDAY:
                result = "星期六";
                break;
            default:
                throw new RuntimeException("未知的星期");
        }

        return result;
    }

    /**
     * 取两个时间的时间差
     * @param before 开始时间
     * @param after 结束时间
     * @return 时间间隔天数
     */
    private static int getIntervalDay(Date before, Date after) {
        long beforeTime = before.getTime();
        long afterTime = after.getTime();
        // Whole days are counted downwards. A difference of 36 hours gives 1, and one of -12 hours
        // (a time tomorrow, counted from the end of today) gives -1.
        return (int) Math.floorDiv(afterTime - beforeTime, (long) TOTAL_MILLIS_OF_DAY);
    }

    /**
     * 取当前时间
     * @return 返回当前时间
     */
    public static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Always formats in Shanghai time, whatever the device time zone. The friendly date
        // strings use the device default instead.
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return formatter.format(currentTime);
    }
}
