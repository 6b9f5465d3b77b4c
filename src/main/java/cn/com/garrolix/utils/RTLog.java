/*
 * Static logging front end that sends each message to android.util.Log, to one shared FileLogger,
 * or to both, according to a shared mode that setLogMode changes at runtime. Debug, info and
 * verbose messages, and the throwable forms of debug and warning, are dropped unless debugMode is
 * true. Plain error and warning messages skip that check. getLogRoot and freeLogFiles delegate to
 * the same FileLogger.
 */
package cn.com.garrolix.utils;

import java.io.File;

public class RTLog {
    /**
     * Public and mutable; it starts false, so d, i, v and the throwable forms of d and w return at
     * once until a caller sets it.
     */
    public static boolean debugMode = false;
    private static FileLogger fileLog = new FileLogger();
    /**
     * Starts by writing to both console and file; the mode-switched methods read it again on every
     * call.
     */
    private static ELogMode logMode = ELogMode.KLogConsoleFile;

    public enum ELogMode {KLogConsoleOnly, KLogFileOnly, KLogConsoleFile}

    public static void d(String tag, String msg) {
        if (!debugMode) {
            return;
        }
        switch (logMode) {
            case KLogConsoleOnly:
                android.util.Log.d(tag, msg);
                break;
            case KLogFileOnly:
                fileLog.d(tag, msg);
                break;
            case KLogConsoleFile:
                android.util.Log.d(tag, msg);
                fileLog.d(tag, msg);
                break;
            default:
                android.util.Log.d(tag, msg);
                break;
        }
    }

    /**
     * Console only: the throwable forms ignore logMode.
     */
    public static void d(String tag, String msg, Throwable throwable) {
        if (!debugMode) {
            return;
        }
        android.util.Log.d(tag, msg, throwable);
    }

    /**
     * Unlike d, i and v, error output does not check debugMode.
     */
    public static void e(String tag, String msg) {
        switch (logMode) {
            case KLogConsoleOnly:
                android.util.Log.e(tag, msg);
                break;
            case KLogFileOnly:
                fileLog.e(tag, msg);
                break;
            case KLogConsoleFile:
                android.util.Log.e(tag, msg);
                fileLog.e(tag, msg);
                break;
            default:
                android.util.Log.e(tag, msg);
                break;
        }
    }

    /**
     * Goes to the console whatever logMode and debugMode hold.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        android.util.Log.e(tag, msg, throwable);
    }

    public static void i(String tag, String msg) {
        if (!debugMode) {
            return;
        }
        switch (logMode) {
            case KLogConsoleOnly:
                android.util.Log.i(tag, msg);
                break;
            case KLogFileOnly:
                fileLog.i(tag, msg);
                break;
            case KLogConsoleFile:
                android.util.Log.i(tag, msg);
                fileLog.i(tag, msg);
                break;
            default:
                android.util.Log.i(tag, msg);
                break;
        }
    }

    public static void v(String tag, String msg) {
        if (!debugMode) {
            return;
        }
        switch (logMode) {
            case KLogConsoleOnly:
                android.util.Log.v(tag, msg);
                break;
            case KLogFileOnly:
                fileLog.v(tag, msg);
                break;
            case KLogConsoleFile:
                android.util.Log.v(tag, msg);
                fileLog.v(tag, msg);
                break;
            default:
                android.util.Log.v(tag, msg);
                break;
        }
    }


    /**
     * Like e, the two-argument warning does not check debugMode.
     */
    public static void w(String tag, String msg) {
        switch (logMode) {
            case KLogConsoleOnly:
                android.util.Log.w(tag, msg);
                break;
            case KLogFileOnly:
                fileLog.w(tag, msg);
                break;
            case KLogConsoleFile:
                android.util.Log.w(tag, msg);
                fileLog.w(tag, msg);
                break;
            default:
                android.util.Log.w(tag, msg);
                break;
        }
    }

    /**
     * Console only, and only in debug mode, unlike the two-argument w.
     */
    public static void w(String tag, String msg, Throwable throwable) {
        if (!debugMode) {
            return;
        }
        android.util.Log.w(tag, msg, throwable);
    }

    /**
     * Takes effect on the next call of any mode-switched method; a null mode makes those switches
     * throw NullPointerException.
     */
    public static void setLogMode(ELogMode mode) {
        logMode = mode;
    }

    /**
     * Returns whatever FileLogger reports, which is null in the FileLogger shown.
     */
    public static File getLogRoot() {
        return fileLog.getLogRoot();
    }

    /**
     * Delegates to FileLogger.checkAndFreeLogFiles, whose body is empty.
     */
    public static void freeLogFiles() {
        fileLog.checkAndFreeLogFiles();
    }
}
