/*
 * Exercises small login-side helpers under Robolectric. They are the mobile number check,
 * LoginUtils.interceptHyperLink, Utils_LBS.gotoMapApplication and AppUtils.installApk. Each test
 * reads its outcome from shadows, as the next started intent or the latest toast, after
 * registering any fake handler activities it needs.
 */
package cn.com.garrolix.xrm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.AppUtils;
import com.galdavo.smallvideorecord2.utils.Utils_LBS;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** LoginUtils, its link span, the map/market fallback and the APK install through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class LoginHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mobileNumberCheck() {
        // An 11-digit number starting 13 passes; a second digit of 2 fails, and so does a +86
        // prefix.
        assertTrue(LoginUtils.isMobileNumb("13812345678"));
        assertFalse(LoginUtils.isMobileNumb("12812345678"));
        assertFalse(LoginUtils.isMobileNumb("+8613812345678"));
    }

    @Test
    public void httpLinksBecomeSpansThatOpenTheirUrl() {
        TextView tv = new TextView(app);
        SpannableString text = new SpannableString("阅读隐私政策和其他");
        // The http link covers characters 2 to 6 and a tel link covers 7 to 9; only the http one
        // is expected to become a CustomUrlSpan.
        text.setSpan(new URLSpan("http://www.privacy-host.example/privacy.html"), 2, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new URLSpan("tel:10086"), 7, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(text);
        LoginUtils.interceptHyperLink(app, tv);

        Spanned shown = (Spanned) tv.getText();
        CustomUrlSpan[] spans = shown.getSpans(0, shown.length(), CustomUrlSpan.class);
        assertEquals(1, spans.length);
        assertEquals(2, shown.getSpanStart(spans[0]));
        // Clicking the span starts an ACTION_VIEW intent for its URL, recorded on the
        // application's shadow.
        spans[0].onClick(tv);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://www.privacy-host.example/privacy.html"), opened.getData());
    }

    /**
     * Registers a fake activity whose VIEW/DEFAULT filter matches the scheme, so intents with that
     * scheme now resolve.
     */
    private void handles(String scheme) throws Exception {
        ComponentName handler = new ComponentName("app." + scheme, "Handler");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void mapAppElseMarketElseToast() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checking on, starting an intent that nothing resolves fails, which drives
        // the helper through its fallbacks.
        shadowOf(app).checkActivities(true);
        Uri map = Uri.parse("androidamap://route?dlat=31.23&dlon=121.47");
        Runnable go = () -> Utils_LBS.INSTANCE.gotoMapApplication(activity, map, "com.autonavi.minimap",
                "https://dl.map.example/amap.apk", "未安装地图");

        // Neither the map app nor a market is present, so only the toast text is shown.
        go.run();
        assertEquals("未安装地图", ShadowToast.getTextOfLatestToast());
        // Once a market handler exists, the helper opens the market page for the map app's package
        // name.
        handles("market");
        go.run();
        assertEquals(Uri.parse("market://details?id=com.autonavi.minimap"), shadowOf(activity).getNextStartedActivity().getData());
        // The market handler stays registered, yet once the map scheme resolves the map URI itself
        // is started, so the map app is tried first.
        handles("androidamap");
        go.run();
        assertEquals(map, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void installApkHandsTheFileOverThroughTheFileProvider() throws Exception {
        // FileProvider caches its roots per authority, and each Robolectric test has new folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // An empty file is enough; only its folder and name are passed on.
        File apk = new File(app.getExternalFilesDir(null), "MobileClient.apk");
        new FileOutputStream(apk).close();
        AppUtils.installApk(app, apk.getParent(), apk.getName());
        Intent install = shadowOf(app).getNextStartedActivity();
        // The APK is handed over as a content URI of the app's FileProvider authority, typed as an
        // APK, with read permission granted.
        assertEquals("content", install.getData().getScheme());
        assertEquals("cn.com.garrolix.serviceone.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
