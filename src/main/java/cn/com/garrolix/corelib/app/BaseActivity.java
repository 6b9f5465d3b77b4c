/*
 * Base for the app's activities: each instance registers with the default EventBus and the
 * application's activity list in onCreate and leaves both in onDestroy, so subclasses that
 * override these must call super. The stored app language is applied to resources on creation and
 * again whenever the string event "change_language" arrives, after which refreshLanguage lets
 * subclasses update their views. It also offers a lazily built RestClient carrying the current
 * user's token, a double back press to exit, logout, and turning exceptions into toasts.
 */
package cn.com.garrolix.corelib.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import cn.com.garrolix.corelib.R;
import cn.com.garrolix.corelib.keeper.LibDeviceKeeper;
import cn.com.garrolix.corelib.model.LanguageEntity;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends FragmentActivity {

    private static final int BACK_PRESSED_INTERVAL = 2000;
    private static final String TAG = BaseActivity.class.getSimpleName();
    private long currentBackPressedTime = 0;
    public static final String CHANGE_LANGUAGE = "change_language";
    protected CorelibApplication mApplication;
    protected LanguageEntity mAppLanguage;

    private RestClient mRestClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        mApplication = (CorelibApplication) getApplication();
        mApplication.addActivity(this);
        changeLanguage(this);
    }

    @Subscribe
    public void onEvent(final String message) {
        // Default EventBus delivery runs on the posting thread, so the work is moved to the UI
        // thread; strings other than CHANGE_LANGUAGE are ignored.
        runOnUiThread(() -> {
            if (CHANGE_LANGUAGE.equals(message)) {
                changeLanguage(this);
                refreshLanguage();
            }
        });
    }

    //将changeLanguage()方法放在Activity里
    public void changeLanguage(Context context) {
        mAppLanguage = LibDeviceKeeper.getAppLoginLanguage(context, false);
        Resources resources = getResources();
        String type = mAppLanguage.languageType;
        Configuration config = resources.getConfiguration();
        // Any type starting with "en" in any case, e.g. "en-US", selects English; an empty type or
        // anything else gives Simplified Chinese.
        Locale locale = !TextUtils.isEmpty(type) && type.toLowerCase().startsWith("en")
                ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * getLayoutResId returns 0 unless overridden, so subclasses must override it before calling
     * this.
     */
    public void setContentView() {
        super.setContentView(getLayoutResId());
        initViews();
    }

    protected int getLayoutResId() {
        return 0;
    }

    protected void initViews() {
    }

    protected void refreshLanguage() {

    }

    public RestClient getRestClient() {
        // Built once per activity and kept until logout; the token is reapplied on every call, so
        // a token set after creation is picked up.
        if (mRestClient == null)
            mRestClient = new RestClient(this);
        if (!StringUtils.isNullOrEmpty(CurrentUser.getInstance().getToken()))
            mRestClient.setToken(CurrentUser.getInstance().getToken());
        return mRestClient;
    }

    protected void onBackDoublePressed() {
        // Presses at 0 and 1500 ms exit the app; at 0 and 2500 ms the second press only shows the
        // hint again and restarts the window.
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.shortToast(this, getResources().getString(R.string.toast_quit_hint));
        } else {
            mApplication.exit();
        }
    }

    protected void logout() {
        // The next getRestClient call builds a fresh client; CurrentUser.logout clears only the id
        // and token in memory.
        mRestClient = null;
        CurrentUser.getInstance().logout();

    }

    public void goBack(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mApplication.removeActivity(this);
    }

    public void processException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        String message;
        if (throwable instanceof TimeoutException) {
            ToastUtils.shortToast(this, "网络连接超时，请稍后再试！");
        } else {
            message = throwable.getMessage();
            // An empty message is replaced by the stack trace text; only when both are empty does
            // the method return without a toast.
            if (StringUtils.isNullOrEmpty(StringUtils.isNullOrEmpty(message) ? message = getErrorInfo(throwable) : message)) {
                return;
            } else {
                if (message.equals("No Response from Server")) {
                    ToastUtils.shortToast(this, "网络出现异常!");
                } else if (message.contains("client failed to send a complete request")) {
                    // 不提示
                } else if (message.contains("No address associated with hostname")) {
                    ToastUtils.shortToast(this, "未能找到使用指定主机名的服务器");
                } else
                    ToastUtils.shortToast(this, message);
            }
        }
    }

    private String getErrorInfo(Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }
}
