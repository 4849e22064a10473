package app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化工具类
 */

public class DateUtils2 {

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
