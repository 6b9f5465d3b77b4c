package cn.com.garrolix.corelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import cn.com.garrolix.corelib.R;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSurviveANewConfigurationManager() {
        AppUtils.setServerUrl(context, "http://127.0.0.1:8080/");
        AppUtils.serDiyServerState(context, true);

        assertEquals("http://127.0.0.1:8080/", AppUtils.getServerUrl(context));
        assertTrue(AppUtils.getConfigDiyserverState(context));
        assertEquals("http://127.0.0.1:8080/", new ConfigurationManager(context).getString("config.server.url"));
        assertEquals("", new ConfigurationManager(context, "u1").getString("config.server.url", ""));
    }

    @Test
    public void htmlVersionDefaultsUntilStored() {
        String fallback = AppUtils.getHtmlVersionCode(context);
        assertEquals("0.0.0.00000", fallback);
        AppUtils.setHtmlVersionCode(context, "1.0.0.2");
        assertEquals("1.0.0.2", AppUtils.getHtmlVersionCode(context));
    }

    @Test
    public void corelibStringResolves() {
        assertEquals("再按一次退出程序", context.getString(R.string.toast_quit_hint));
    }
}
