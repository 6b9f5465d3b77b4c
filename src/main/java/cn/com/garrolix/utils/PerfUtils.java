/*
 * Timing helpers: milliseconds elapsed since a start time, and a bytes-per-second rate from a byte
 * count and a duration.
 */
package cn.com.garrolix.utils;

public class PerfUtils {
    public static int getTimeSpentMillis(long startMillis) {
        int spend = (int) (System.currentTimeMillis() - startMillis);
        if (spend == 0) {
            spend = 1;
        }
        return spend;
    }

    /**
     * For example, 5000 bytes over 2500 ms gives 2000.
     */
    public static int getSpeed(long bytes, long timeSpendMs) {
        // Fractional seconds: 2500 ms divides as 2.5.
        return (int) ((float) bytes / (timeSpendMs / 1000f));
    }
}
