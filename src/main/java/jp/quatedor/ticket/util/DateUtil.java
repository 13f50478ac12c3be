/*
 * Converts instants to Calendar values pinned to the Asia/Tokyo zone. zeroAdjust truncates an
 * epoch-millisecond time to midnight of its Tokyo calendar day. getCalendarWithUnixTimeStamp turns
 * epoch seconds into a Tokyo Calendar. Neither method depends on the device's default time zone.
 */
package jp.quatedor.ticket.util;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/***************************************************************
 日付ユーティリティ
 ***************************************************************/
public final class DateUtil {


    private static final long SEC_MILLIS = 1000L;
    /**
     * Both methods build their calendars in this zone, so day boundaries follow Tokyo time (UTC+9)
     * whatever zone the device uses.
     */
    private static final TimeZone TIME_ZONE_TOKYO = TimeZone.getTimeZone("Asia/Tokyo");

    /** コンストラクタ */
    private DateUtil() {
    }

    /***************************************************************
     引数で指定された日時ミリ秒から、時分秒を0に正規化して返す
     @param timeMillis 時分秒を調整されるミリ秒
     @return 時分秒が0になったミリ秒
     ***************************************************************/
    public static long zeroAdjust(final long timeMillis) {
        final Calendar calendar = Calendar.getInstance(TIME_ZONE_TOKYO, Locale.JAPAN);

        calendar.setTimeZone(TIME_ZONE_TOKYO);
        calendar.setTimeInMillis(timeMillis);

        // Clearing the time fields on a Tokyo calendar gives Tokyo midnight. For example, 15:00
        // UTC is 00:00 of the next day in Tokyo, so the result is that next day's Tokyo midnight,
        // which is 15:00 UTC of the input day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /***************************************************************
     引数で指定されたタイムスタンプを含むカレンダーを返す
     @param unixTimeStamp たいむすたんぷ
     @return カレンダー
     ***************************************************************/
    public static Calendar getCalendarWithUnixTimeStamp(long unixTimeStamp) {
        final Calendar calendar = Calendar.getInstance(TIME_ZONE_TOKYO, Locale.JAPAN);
        calendar.setTimeZone(TIME_ZONE_TOKYO);
        // The argument is in seconds and Calendar takes milliseconds, so it is multiplied by 1000.
        // For example, 1700000000 becomes 1700000000000 ms.
        calendar.setTimeInMillis(unixTimeStamp * DateUtil.SEC_MILLIS);
        return calendar;
    }
}
