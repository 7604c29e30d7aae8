/*
 * Date helpers for the "yyyy-MM-dd HH:mm:ss" server format, for turning a time into relative text,
 * and for formatting the current time. Each call creates its own SimpleDateFormat with the default
 * locale and time zone. The String form of natureTime parses first and falls back to the input
 * text when parsing fails.
 */
package velvirio.cn.sc_base;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String PATTERN_DETAIL = "yyyy-MM-dd HH:mm:ss";
    private static final String PATTERN_YMDHM = "yyyy-MM-dd HH:mm";
    private static final String PATTERN_YMD = "yyyy-MM-dd";

    /**
     * Durations in milliseconds, used as thresholds for the relative-time buckets.
     */
    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;

    /**
     * 把 "yyyy-MM-dd HH:mm:ss" 的时间转成易读形式；解析不了时原样返回
     */
    public static String natureTime(String time) {
        Date date = parserDetail(time);
        if (date == null) {
            // Empty or unparseable text comes back as given, and null becomes "".
            return time == null ? "" : time;
        }
        return natureTime(date);
    }

    /**
     * 易读的时间：一分钟内"刚刚"，一小时内"N分钟前"，一天内"N小时前"，前一天"昨天"，更早为日期
     */
    public static String natureTime(Date date) {
        if (date == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        long diff = now - date.getTime();
        if (diff < ONE_MINUTE) {
            // 包括服务器时间略快于本机的情况
            return "刚刚";
        }
        if (diff < ONE_HOUR) {
            // Integer division rounds down, e.g. 150000 ms gives "2分钟前".
            return diff / ONE_MINUTE + "分钟前";
        }
        if (diff < ONE_DAY) {
            // E.g. 5.5 hours gives "5小时前".
            return diff / ONE_HOUR + "小时前";
        }
        // Reached only when at least 24 hours have passed. "昨天" is shown only if the time is also
        // on the previous calendar day; e.g. at 10:00, 08:00 yesterday is 26 hours old and gives
        // "昨天", while 23:00 yesterday already got "11小时前" above.
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(now);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        if (yesterday.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)) {
            return "昨天";
        }
        // Anything older shows only the date, e.g. "2020-01-05".
        return new SimpleDateFormat(PATTERN_YMD, Locale.getDefault()).format(date);
    }

    /**
     * 解析 "yyyy-MM-dd HH:mm:ss"，解析不了返回 null
     */
    public static Date parserDetail(String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        try {
            // DateFormat.parse(String) reads from the start and can ignore trailing text, and the
            // formatter is lenient by default.
            return new SimpleDateFormat(PATTERN_DETAIL, Locale.getDefault()).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 当前时间 "yyyy-MM-dd HH:mm"
     */
    public static String currTime_YMDHM() {
        return new SimpleDateFormat(PATTERN_YMDHM, Locale.getDefault()).format(new Date());
    }
}
