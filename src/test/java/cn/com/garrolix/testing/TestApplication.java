package cn.com.garrolix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import cn.com.garrolix.xrm.app.XrmApplication;

import org.robolectric.shadows.ShadowLooper;

/**
 * The app's own XrmApplication, which under the tests then waits until X5's download check, that
 * its onCreate starts on X5's "TbsHandlerThread", has run to its end. Robolectric clears
 * background loopers between tests: a check still running then loses its SharedPreferences write
 * while it holds X5's config lock, and the next test's onCreate waits on that lock for ever.
 */
public class TestApplication extends XrmApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "TbsHandlerThread".equals(thread.getName())) {
                ShadowLooper looper = shadowOf(((HandlerThread) thread).getLooper());
                do {
                    looper.idle();
                } while (!looper.isIdle());
            }
        }
    }
}
