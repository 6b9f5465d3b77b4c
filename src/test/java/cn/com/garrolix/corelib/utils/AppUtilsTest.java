/*
 * Checks core utilities against the Robolectric application: server settings written through
 * AppUtils and read back both by AppUtils and by a fresh ConfigurationManager, tenant address
 * formatting, a missing meta-data value and a library string resource.
 */
package cn.com.garrolix.corelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.garrolix.corelib.R;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSurviveANewConfigurationManager() {
        AppUtils.setServerUrl(context, "http://127.0.0.1:8080/");
        AppUtils.setDiyServerState(context, true);

        assertEquals("http://127.0.0.1:8080/", AppUtils.getServerUrl(context));
        assertTrue(AppUtils.getConfigDiyserverState(context));
        // A new ConfigurationManager reads the same key, so the URL is expected to be stored
        // rather than held by the AppUtils call.
        assertEquals("http://127.0.0.1:8080/", new ConfigurationManager(context).getString("config.server.url"));
    }

    @Test
    public void aTenantWithTheCloudDomainGivesOneAddressWithOrWithoutTheSlash() {
        assertEquals("https://demo.cloudapi.example/", APPServerUriUtil.FormatUrl("demo.cloudapi.example/"));
        // Both inputs, with and without the trailing slash, must give the same https address
        // ending in exactly one slash.
        assertEquals("https://demo.cloudapi.example/", APPServerUriUtil.FormatUrl("demo.cloudapi.example"));
    }

    @Test
    public void metaDataIsNullWhenTheApplicationDeclaresNone() {
        assertNull(AppUtils.getStringMetaData(context, "channel"));
    }

    @Test
    public void corelibStringResolves() {
        assertEquals("再按一次退出程序", context.getString(R.string.toast_quit_hint));
    }
}
