/*
 * Starts PrivacyWebViewActivity under Robolectric with a privacyType extra and idles the main
 * looper. It then finds the system WebView inside the x5WebView view tree and reads from its
 * shadow the last URL it was asked to load. The test pins that type "1" picks the privacy page and
 * type "2" the user agreement page.
 */
package cn.com.garrolix.xrm.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.com.garrolix.xrm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The X5 WebView falls back to the system WebView here, which loads nothing: its asked-for URL is checked. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyWebViewActivityTest {

    private String loadedUrl(String privacyType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyWebViewActivity.class)
                .putExtra("privacyType", privacyType);
        PrivacyWebViewActivity activity = Robolectric.buildActivity(PrivacyWebViewActivity.class, intent).setup().get();
        // Runs tasks posted during setup, so a load posted to the main looper has been requested
        // before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(systemWebView(activity.findViewById(R.id.x5WebView))).getLastLoadedUrl();
    }

    /**
     * Searches depth first: returns the view itself if it is a system WebView, else the first
     * match found among its children in order, or null when the tree holds none.
     */
    private static android.webkit.WebView systemWebView(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = systemWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void privacyTypeChoosesThePage() {
        assertEquals("http://www.privacy-host.example/privacy.html", loadedUrl("1"));
        assertEquals("http://www.privacy-host.example/useragreement.html", loadedUrl("2"));
    }
}
