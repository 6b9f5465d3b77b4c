package cn.com.garrolix.xrm.util;

import android.app.Activity;

/**
 * The login screen's soft keyboard watcher. The screen only creates it: nothing listens to it, so
 * it watches nothing.
 */
public class SoftKeyBoardListener {

    public SoftKeyBoardListener(Activity activity) {
    }
}
