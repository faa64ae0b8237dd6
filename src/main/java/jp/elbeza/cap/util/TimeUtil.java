/*
 * Computes period boundaries in Japan time (Asia/Tokyo) and uses them to decide whether a
 * timestamp lies in an earlier period than the current time. endOfInterval picks day, hour or
 * ten-minute buckets from the interval length and moves forward by whole buckets. It then snaps to
 * the bucket's last second through alignToInterval. isOlderThanInterval applies this to both times
 * with the same interval and compares the results.
 */
package jp.elbeza.cap.util;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtil {

    public enum Interval {
        PER_DAY,
        PER_HOUR,
        PER_MINUTE,
    }

    /**
     * Keeps the Japan-time date and hour and moves to the last second of the bucket. For 14:37
     * this gives 14:39:59 with PER_MINUTE, 14:59:59 with PER_HOUR and 23:59:59 with PER_DAY.
     */
    private static Calendar alignToInterval(long timeInMSec, Interval interval) {

        TimeZone timeZoneJP = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar currentCal = Calendar.getInstance(timeZoneJP);
        Calendar newCal = Calendar.getInstance(timeZoneJP);

        currentCal.setTimeInMillis(timeInMSec);
        int yyyy = currentCal.get(Calendar.YEAR);
        int mm = currentCal.get(Calendar.MONTH);
        int dd = currentCal.get(Calendar.DATE);
        int h = currentCal.get(Calendar.HOUR_OF_DAY);
        int m = currentCal.get(Calendar.MINUTE);
        int s = 59;
        switch (interval) {
            case PER_MINUTE:
                // Integer division picks the ten-minute block, so 37 gives 37 / 10 * 10 + 9 = 39.
                m = (m / 10) * 10 + 9;
                break;
            case PER_HOUR:
                m = 59;
                break;
            case PER_DAY:
            default:
                h = 23;
                m = 59;
                break;
        }
        newCal.set(yyyy, mm, dd, h, m, s);
        newCal.set(Calendar.MILLISECOND, 0);

        return newCal;
    }

    /**
     * 基準時刻にインターバル分を加算し、日本時間のインターバルの末尾（日: 23:59:59、時: xx:59:59、10分: xx:x9:59）に揃えた日時を返す
     * @param baseTimeInMSec 基準日 ミリ秒
     * @param interval インターバル ミリ秒
     * @return 揃えた日時のミリ秒
     */
    public static long endOfInterval(long baseTimeInMSec, long interval){
        // ret starts as the base time, so that value is returned unchanged if anything below
        // throws.
        long ret = baseTimeInMSec;
        try {
            long target;
            Interval region;
            if (interval >= 60*60*24*1000L) {
                // Each branch moves ahead by one less than the whole number of buckets in the
                // interval. With 3 days, 10:00 on one day moves two days ahead and ends at
                // 23:59:59 there, while with 1 day the result is 23:59:59 of the same day.
                target = (Math.max((int)(interval/(60*60*24*1000L)), 1) - 1) * (60*60*24*1000L) + baseTimeInMSec;
                region = Interval.PER_DAY;
            } else if (interval >= 60*60*1000L) {
                // Partial hours are dropped, so 90 minutes counts as one hour and gives the end of
                // the current hour.
                target = (Math.max((int)(interval/(60*60*1000L)), 1) - 1) * (60*60*1000L) + baseTimeInMSec;
                region = Interval.PER_HOUR;
            } else {
                // 1時間未満は 10分単位で丸める
                target = (Math.max((int)(interval/(1000L*60*10)), 1) - 1) * (1000L*60*10) + baseTimeInMSec;
                // 30 minutes is three blocks, so 14:37 moves to 14:57 and aligns to 14:59:59. Zero
                // or negative intervals also land here and give the end of the current block.
                region = Interval.PER_MINUTE;
            }
            ret = alignToInterval(target, region).getTimeInMillis();
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * ミリ秒の加算
     * @param baseTimeInMSec 基準日 ミリ秒
     * @param n 加算するミリ秒
     * @return 加算した日時のミリ秒
     */
    public static long addMillis(long baseTimeInMSec, long n){
        return baseTimeInMSec + n;
    }

    /**
     * 基準日時に日数を加算した日時を返す
     * @param baseTimeInMSec 基準日 ミリ秒
     * @param days 加算する日数
     * @return 加算した日時のミリ秒
     */
    public static long addDays(long baseTimeInMSec, int days){
        // Adds a fixed 86,400,000 ms per day, so 2 days adds 172,800,000.
        return addMillis(baseTimeInMSec, days * 60 * 60 * 24 * 1000L);
    }

    /**
     * 日本時間のインターバルでの現在時刻と 比較対象の時刻とを比較
     * @param currentTimeMSec 正確な時刻のミリ秒
     * @param compareTimeMSec 比較対象の時刻のミリ秒
     * @param resetIntervalMSec インターバル ミリ秒
     * @return 比較対象の時刻が現在時刻より前のインターバルに属する場合 true
     */
    public static boolean isOlderThanInterval(long currentTimeMSec, long compareTimeMSec, long resetIntervalMSec) {
        // Both times are snapped with the same interval and compared in whole seconds. With a
        // one-day interval, 22:00 yesterday maps to yesterday 23:59:59 and 01:00 today to today
        // 23:59:59, giving true, while two times on the same Japanese day give false. Any
        // exception leaves the result false.
        boolean ret = false;
        try {
            long calcCompareLimitTimeSec = TimeUtil.endOfInterval(compareTimeMSec, resetIntervalMSec) / 1000L;
            long calcCurrentLimitTimeSec = TimeUtil.endOfInterval(currentTimeMSec, resetIntervalMSec) / 1000L;

            CapLog.debug("CapTimeUtil.isOlderThanJapaneseByIntervalTime"
                    + " currentTimeMSec: " + currentTimeMSec
                    + ", compareTimeMSec: " + compareTimeMSec
                    + ", calcCompareLimitTimeSec: " + calcCompareLimitTimeSec
                    + ", calcCurrentLimitTimeSec: " + calcCurrentLimitTimeSec
                    + ", resetIntervalTimeMSec: " + resetIntervalMSec);
            if (calcCompareLimitTimeSec < calcCurrentLimitTimeSec) {
                // 古い
                ret = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

}
