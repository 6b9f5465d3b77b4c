/*
 * Each logging method here is empty, getLogRoot returns null and checkAndFreeLogFiles does
 * nothing, so file output sent here by RTLog is dropped.
 */
package cn.com.garrolix.utils;

import java.io.File;

class FileLogger {
    void d(String tag, String msg) {
    }

    void i(String tag, String msg) {
    }

    void w(String tag, String msg) {
    }

    void e(String tag, String msg) {
    }

    void v(String tag, String msg) {
    }

    File getLogRoot() {
        return null;
    }

    void checkAndFreeLogFiles() {
    }

    private static final String TAG = "FileLogger";
}
