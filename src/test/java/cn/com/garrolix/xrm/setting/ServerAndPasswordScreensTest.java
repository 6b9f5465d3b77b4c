/*
 * Walks two settings flows against a StandInServer, starting from the login screen and using
 * helpers from LoginActivityTest. One flow sets a custom server address through
 * ChangeServerUrlActivity; the other changes a password through ChangePasswordActivity. Each step
 * clicks a button through submit and compares the toast that follows with a string resource or a
 * server message. Each flow ends with a login that is expected to reach X5WebViewActivity.
 */
package cn.com.garrolix.xrm.setting;

import static cn.com.garrolix.xrm.app.LoginActivityTest.await;
import static cn.com.garrolix.xrm.app.LoginActivityTest.logIn;
import static cn.com.garrolix.xrm.app.LoginActivityTest.openLogin;
import static cn.com.garrolix.xrm.app.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.testing.StandInServer;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.app.X5WebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerAndPasswordScreensTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Clicks the screen's button and returns the toast it leads to. */
    private String submit(android.app.Activity screen, int button) throws InterruptedException {
        // Clearing earlier toasts means the value awaited can only come from this click.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        return await(ShadowToast::getTextOfLatestToast);
    }

    @Test
    public void gearStoresACheckedAddressAndTheNextLoginNeedsNoRentCode() throws Exception {
        // Starts with no stored server address, so the gear screen's outcomes can be seen.
        AppUtils.setServerUrl(context, "");
        LoginActivity login = openLogin();
        login.findViewById(R.id.txt_system_setting).performClick();
        Intent gear = shadowOf(login).getNextStartedActivity();
        assertEquals(ChangeServerUrlActivity.class.getName(), gear.getComponent().getClassName());
        ChangeServerUrlActivity screen = Robolectric.buildActivity(ChangeServerUrlActivity.class, gear).setup().get();

        // An empty address field yields the hint toast.
        assertEquals(context.getString(R.string.server_url_hint), submit(screen, R.id.btn_save_server_url));
        // An address that does not answer is refused, and neither the URL nor the custom-server
        // state is stored.
        type(screen, R.id.edt_server_url, standIn.server.baseUrl() + "no/such/server");
        assertEquals(context.getString(R.string.server_url_unreachable), submit(screen, R.id.btn_save_server_url));
        assertEquals("", AppUtils.getServerUrl(context));
        assertFalse(AppUtils.getConfigDiyserverState(context));

        // Drops the last character of the base URL; the stored value is expected to be the typed
        // text with "/" appended.
        String typed = standIn.server.baseUrl().substring(0, standIn.server.baseUrl().length() - 1);
        type(screen, R.id.edt_server_url, typed);
        assertEquals(context.getString(R.string.server_url_saved), submit(screen, R.id.btn_save_server_url));
        assertTrue(screen.isFinishing());
        assertEquals(typed + "/", AppUtils.getServerUrl(context));

        // The next login with only a user name and password reaches the main screen.
        Intent main = logIn(openLogin(), "zhangsan", "Pass1234");
        assertEquals(X5WebViewActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneIsRefused() throws Exception {
        AppUtils.setDiyServerState(context, true);
        LoginActivity login = openLogin();
        login.findViewById(R.id.txt_change_password).performClick();
        Intent link = shadowOf(login).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), link.getComponent().getClassName());
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, link).setup().get();

        type(screen, R.id.edt_user_code, "zhangsan");
        type(screen, R.id.edt_old_password, "Pass1234");
        type(screen, R.id.edt_new_password, "New5678");
        // The confirmation differs from the new password by one digit, so the mismatch message
        // comes back.
        type(screen, R.id.edt_confirm_password, "New5679");
        assertEquals(context.getString(R.string.change_password_mismatch), submit(screen, R.id.btn_change_password));
        // The confirmation still mismatches here, yet the empty message comes back, so empty
        // fields are checked before the mismatch.
        type(screen, R.id.edt_old_password, "");
        assertEquals(context.getString(R.string.change_password_empty), submit(screen, R.id.btn_change_password));
        // With a wrong old password the server's own message is shown and the screen stays open.
        type(screen, R.id.edt_old_password, "Wrong000");
        type(screen, R.id.edt_confirm_password, "New5678");
        assertEquals("用户名或原密码错误", submit(screen, R.id.btn_change_password));
        assertFalse(screen.isFinishing());
        type(screen, R.id.edt_old_password, "Pass1234");
        // The correct old password changes it, and the screen closes.
        assertEquals(context.getString(R.string.change_password_done), submit(screen, R.id.btn_change_password));
        assertTrue(screen.isFinishing());

        // After the change the old password is refused at login with the server's message, and
        // only the new one logs in.
        LoginActivity refused = openLogin();
        type(refused, R.id.edt_username, "zhangsan");
        type(refused, R.id.edt_password, "Pass1234");
        assertEquals("用户名或密码错误", submit(refused, R.id.btn_login));
        Intent main = logIn(openLogin(), "zhangsan", "New5678");
        assertEquals(X5WebViewActivity.class.getName(), main.getComponent().getClassName());
    }
}
