/*
 * Application that installs MultiDex and keeps a static application context for code that has no
 * Context of its own. Activities are tracked two ways: a list filled by BaseActivity through
 * addActivity and removeActivity, used to finish activities in bulk, and a counter of started
 * activities kept by lifecycle callbacks, used to tell foreground from background. Static flags
 * and face-service settings sit here as globals for other code to read.
 */
package cn.com.garrolix.corelib.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.List;

public class CorelibApplication extends MultiDexApplication {

    private final String TAG = getClass().getSimpleName();

    /**
     * Set in onCreate; getContext returns null before that.
     */
    private static Context context;
    public static boolean gLocationByGoogleMap;//是否定位google地图
    public static boolean gFaceTest;

    public static String gFaceAppId = "YOUR_FACE_APP_ID";
    public static String gFaceInterfaceKey = "YOUR_FACE_INTERFACE_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    public static Context getContext() {
        return context;
    }

    // Store all Activity instances
    private List<Activity> mRunningActivities = new ArrayList<>();

    /**
     * Only activities that call this, such as BaseActivity subclasses, are listed; nothing stops
     * the same activity being added twice.
     */
    public void addActivity(Activity activity) {
        mRunningActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mRunningActivities.remove(activity);
    }

    public void finishAllActivity() {
        // finish only requests closing; each BaseActivity leaves the list later, when its
        // onDestroy calls removeActivity.
        for (int i = mRunningActivities.size() - 1; i >= 0; i--) {
            if (!mRunningActivities.get(i).isFinishing())
                mRunningActivities.get(i).finish();
        }
    }

    /**
     * exclude must be the package-qualified class name from getName, not the simple name.
     */
    public void finishAllExclude(String exclude) {
        try {
            for (int i = mRunningActivities.size() - 1; i >= 0; i--) {
                if (!mRunningActivities.get(i).isFinishing()) {
                    if (!mRunningActivities.get(i).getClass().getName().equals(exclude))
                        mRunningActivities.get(i).finish();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void exit() {
        finishAllActivity();
        // The process ends right after the finish requests, so onDestroy and removeActivity may
        // never run.
        System.exit(0);
    }

    private int activityCount;//当前处于started状态的Activity数量，大于0表示在前台

    public int getActivityCount() {
        return activityCount;
    }

    public boolean isForeground() {
        Log.d(TAG, "application is in " + (getActivityCount() > 0 ? "foreground" : "background"));
        return getActivityCount() > 0;
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Log.d(TAG, "--> onActivityCreated() " + activity.getLocalClassName());
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    Log.d(TAG, "--> onActivityStarted() " + activity.getLocalClassName());
                    // Counted on start and uncounted on stop; when going from A to B, B starts
                    // before A stops, so the count goes 1, 2, 1 and never reaches 0 mid-switch.
                    activityCount++;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Log.d(TAG, "--> onActivityResumed() " + activity.getLocalClassName());
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Log.d(TAG, "--> onActivityPaused() " + activity.getLocalClassName());
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Log.d(TAG, "--> onActivityStopped() " + activity.getLocalClassName());

                    activityCount--;
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    Log.d(TAG, "--> onActivitySaveInstanceState() " + activity.getLocalClassName());
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Log.d(TAG, "--> onActivityDestroyed() " + activity.getLocalClassName());

                }
            };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

}
