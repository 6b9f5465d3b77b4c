/*
 * Robolectric tests of BaseActivity behaviour, using LoginActivity as the concrete activity. One
 * test switches the stored language, posts an EventBus event and checks the resource locale. The
 * other passes exceptions to processException and checks which toast text each kind produces.
 */
package cn.com.garrolix.corelib.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.garrolix.corelib.keeper.LibDeviceKeeper;
import cn.com.garrolix.xrm.app.LoginActivity;

import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void changeLanguageEventSwitchesTheLocale() {
        // The language is stored before the activity is built, so it is created with the
        // simplified-Chinese locale.
        LibDeviceKeeper.setLanguage("zh-CN", "1");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        BaseActivity activity = controller.get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, activity.getResources().getConfiguration().getLocales().get(0));

        LibDeviceKeeper.setLanguage("en-US", "2");
        // An unrelated String event must not change anything; only CHANGE_LANGUAGE does. Idling
        // runs whatever the posts queued on the main thread.
        EventBus.getDefault().post("something else");
        EventBus.getDefault().post(BaseActivity.CHANGE_LANGUAGE);
        shadowOf(Looper.getMainLooper()).idle();

        // "en-US" is expected to give Locale.ENGLISH, not a US locale.
        assertEquals(Locale.ENGLISH, activity.getResources().getConfiguration().getLocales().get(0));
        controller.destroy();
    }

    @Test
    public void processExceptionToastsByKind() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        BaseActivity activity = controller.get();
        // A TimeoutException and the "No Response from Server" message map to fixed texts; any
        // other message is shown as it is.
        activity.processException(new TimeoutException());
        assertEquals("网络连接超时，请稍后再试！", ShadowToast.getTextOfLatestToast());
        activity.processException(new RuntimeException("No Response from Server"));
        assertEquals("网络出现异常!", ShadowToast.getTextOfLatestToast());
        activity.processException(new RuntimeException("服务器忙"));
        assertEquals("服务器忙", ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
