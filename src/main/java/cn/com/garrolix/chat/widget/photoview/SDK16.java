package cn.com.garrolix.chat.widget.photoview;

import android.view.View;

/**
 * Posts the runnable so that it runs on the next animation frame.
 */
public class SDK16 {
    /**
     * View.postOnAnimation needs API level 16 or later, so call this only on such devices.
     */
    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
