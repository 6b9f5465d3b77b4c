package cn.com.garrolix.xrm.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The status bar of a screen: transparent, coloured, light or dark icons.
 */
public class StatusBarUtils {

    private static StatusBarUtils sInstance;

    public static synchronized StatusBarUtils getInstance() {
        if (sInstance == null) {
            sInstance = new StatusBarUtils();
        }
        return sInstance;
    }

    /** Lays the screen out under a transparent status bar. */
    public static void transparencyBar(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /** Colours the status bar; light asks for dark icons on it. */
    public static void setStatusBarColor(Activity activity, int color, boolean light) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
        setStatusBarTextColor(activity, light);
    }

    /** true: a light status bar (dark icons and text); false: light icons and text. */
    public static void setStatusBarTextColor(Activity activity, boolean light) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
