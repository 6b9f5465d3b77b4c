package cn.com.garrolix.xrm.app;

import cn.com.garrolix.corelib.app.CorelibApplication;

import com.activeandroid.ActiveAndroid;
import com.blankj.utilcode.util.Utils;
import com.tencent.smtt.sdk.QbSdk;

/**
 * The app's application class: opens the local database and starts the X5 web core.
 */
public class XrmApplication extends CorelibApplication {

    private static XrmApplication sInstance;

    public static XrmApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // blankj's helpers (LogUtils, run off the main thread too) need the application before
        // their first use; UtilsFileProvider does this only once something asks for it.
        Utils.init(this);
        ActiveAndroid.initialize(this);
        QbSdk.initX5Environment(this, null);
    }
}
