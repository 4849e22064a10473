/*
 * Turns timestamps into relative or fixed-format Chinese text and counts whole days since a date
 * string. It uses fixed-length units, where a month is 30 days and a year is 365 days.
 */
package app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */

public class DateUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    /**
     * 距今多久，如“3小时前”
     * 日期为空或在将来时返回"0"
     */
    public static String formatTimeAgo(Date date) {
        if (date == null) {
            return "0";
        }
        // Example: a date 3 hours 20 minutes ago gives a diff of 12,000,000 ms. That falls in the
        // hour bucket, and 12,000,000 / 3,600,000 truncates to 3, giving "3小时前".
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < 0) {
            return "0";
        }
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < MONTH) {
            return diff / DAY + "天前";
        } else if (diff < YEAR) {
            return diff / MONTH + "个月前";
        }
        return diff / YEAR + "年前";
    }

    /**
     * 从 yyyy-MM-dd 的日期到今天的整天数
     * 为空或无法解析时返回0
     */
    public static int daysSince(String date) {
        if (date == null || date.isEmpty()) {
            return 0;
        }
        // A new formatter is made per call, since SimpleDateFormat instances are not safe to share
        // across threads. Non-lenient parsing rejects impossible days, such as the 30th of the
        // second month, and the method then returns 0.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        df.setLenient(false);
        try {
            Date start = df.parse(date);
            // Formatting and then parsing the current time strips it to midnight, so both ends are
            // whole days. A start date in the future gives a negative count.
            Date today = df.parse(df.format(new Date()));
            //按天取整，避开夏令时的一小时误差
            return (int) Math.round((today.getTime() - start.getTime()) / (double) DAY);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * 按格式输出时间
     *
     * @param millis  毫秒时间
     * @param pattern 格式，如 yyyy-MM-dd HH:mm:ss
     */
    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
