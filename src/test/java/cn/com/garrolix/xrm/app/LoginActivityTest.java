/*
 * Exercises the login screen end to end against the stub server that the StandInServer rule starts
 * for each test with no current user. Each test chooses how the server is found, either the
 * own-server switch or a rent code, then types credentials and clicks login. It then uses await to
 * run the main looper until a started activity, toast or dialog appears. Successful logins are
 * checked through the intent for X5WebViewActivity, the stored token and version, and the fields a
 * reopened login screen restores. await, openLogin, type and logIn are public static helpers.
 */
package cn.com.garrolix.xrm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.testing.ContextKeeping;
import cn.com.garrolix.testing.StandInServer;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.keeper.GlobalKeeper;
import cn.com.garrolix.xrm.user.RentUserInfo;
import cn.com.garrolix.xrm.version.VersionManager;

import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the value is there (10 s at most). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s; each round first idles the main looper so replies
        // posted back to it are handled.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        // The latest toast goes into the failure message, since the screen reports refusals as
        // toasts.
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    public static LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    public static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in on the given screen and returns the main screen's intent. */
    public static Intent logIn(LoginActivity login, String user, String password) throws InterruptedException {
        type(login, R.id.edt_username, user);
        type(login, R.id.edt_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // getNextStartedActivity returns null until an activity is started and consumes the intent
        // once returned, so await stops at the first launch.
        return await(() -> shadowOf(login).getNextStartedActivity());
    }

    private String text(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ownServerLoginShowsTheH5MainPageAndRemembersThePassword() throws Exception {
        // Turning on the own-server setting makes the login use the URL the rule stored for the
        // stub server.
        AppUtils.setDiyServerState(context, true);
        LoginActivity login = openLogin();
        type(login, R.id.edt_username, "zhangsan");
        type(login, R.id.edt_password, "Pass1234");
        ((CheckBox) login.findViewById(R.id.chk_remember_password)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();

        Intent main = await(() -> shadowOf(login).getNextStartedActivity());

        assertEquals(X5WebViewActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The H5 version is expected to match what the stub server's data gives after login.
        assertEquals("1.0.0.1", AppUtils.getHtmlVersionCode(context));
        // The login's token is the one the refresh code reads.
        assertEquals(CurrentUser.getInstance().getToken(), GlobalKeeper.getTokenInfo().getAccessToken());
        assertEquals(7200, CurrentUser.getInstance().getExpiresIn());

        // The started intent is built into the web screen to check which page it loads.
        X5WebViewActivity screen = Robolectric.buildActivity(X5WebViewActivity.class, main).setup().get();
        String url = ((WebView) screen.findViewById(R.id.x5WebView)).getUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/main.html"));
        assertEquals(new String(Files.readAllBytes(new File("stubs/server/h5/main.html").toPath()), "UTF-8"),
                new String(Files.readAllBytes(new File(url.substring(7)).toPath()), "UTF-8"));

        LoginActivity again = openLogin();
        assertEquals("zhangsan", text(again, R.id.edt_username));
        assertEquals("Pass1234", text(again, R.id.edt_password));
        // Typing another user name clears the remembered password, and typing the saved name back
        // restores it.
        type(again, R.id.edt_username, "lisi");
        assertEquals("", text(again, R.id.edt_password));
        type(again, R.id.edt_username, "zhangsan");
        assertEquals("Pass1234", text(again, R.id.edt_password));
        assertTrue(((CheckBox) again.findViewById(R.id.chk_remember_password)).isChecked());
    }

    @Test
    public void rentCodeLoginKeepsTheServerUrlAndAnUnknownCodeShowsTheMessage() throws Exception {
        // The server URL is emptied and only the rent-code server key points at the stub server,
        // so the URL must come from the rent-code lookup.
        new ConfigurationManager(context).putString(AuthenticationManager.RENT_CODE_SERVER_KEY, standIn.server.baseUrl());
        AppUtils.setServerUrl(context, "");
        LoginActivity login = openLogin();

        type(login, R.id.edt_rentcode, "nobody");
        type(login, R.id.edt_username, "zhangsan");
        type(login, R.id.edt_password, "Pass1234");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("租户编号不存在", await(ShadowToast::getTextOfLatestToast));
        // An unknown code leaves the server URL empty.
        assertEquals("", AppUtils.getServerUrl(context));

        type(login, R.id.edt_rentcode, "garrolix");
        Intent main = logIn(login, "zhangsan", "Pass1234");

        assertEquals(X5WebViewActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(standIn.server.baseUrl(), AppUtils.getServerUrl(context));
        // The rent code is stored per server URL and shown again on a reopened screen.
        assertEquals("garrolix", RentUserInfo.getRentCode(standIn.server.baseUrl()));
        LoginActivity again = openLogin();
        assertEquals("garrolix", text(again, R.id.edt_rentcode));
        assertEquals("zhangsan", text(again, R.id.edt_username));
    }

    @Test
    public void newerAppVersionShowsTheDialogAndGoingOnLogsIn() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> app = (Map<String, Object>) standIn.server.map("updateInfo").get("android");
        app.put("VersionCode", "3.31.0.1");
        AppUtils.setDiyServerState(context, true);
        LoginActivity login = openLogin();
        type(login, R.id.edt_username, "zhangsan");
        type(login, R.id.edt_password, "Pass1234");
        login.findViewById(R.id.btn_login).performClick();

        // WaitingDialog counts as an AlertDialog here, so the progress dialog is skipped and only
        // the update dialog ends the wait.
        AlertDialog dialog = await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && !(latest instanceof WaitingDialog) ? latest : null;
        });
        assertTrue(shadowOf(dialog).getTitle().toString().contains("3.31.0.1"));
        // peekNextStartedActivity does not consume the intent; no screen starts while the dialog
        // is up.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
        // The positive button carries on with the login.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent main = await(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(X5WebViewActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void hintsAndRefusalsAreToasted() throws Exception {
        AppUtils.setDiyServerState(context, true);
        LoginActivity login = openLogin();

        // A first back press only shows the quit hint.
        login.onBackPressed();
        assertEquals(context.getString(R.string.toast_quit_hint), ShadowToast.getTextOfLatestToast());

        type(login, R.id.edt_password, "Pass1234");
        login.findViewById(R.id.btn_login).performClick();
        // The empty user name is refused at once, so the toast is read without await.
        assertEquals(context.getString(R.string.username_hint), ShadowToast.getTextOfLatestToast());

        // Clearing toasts keeps await from returning an older one.
        ShadowToast.reset();
        type(login, R.id.edt_username, "zhangsan");
        type(login, R.id.edt_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("用户名或密码错误", await(ShadowToast::getTextOfLatestToast));
        assertFalse(login.isFinishing());
        // A failed login stores no token info.
        assertEquals(null, GlobalKeeper.getTokenInfo());

        for (String refused : new String[] {"lisi", "wangwu"}) { // CanLoginApp false; UserRole 0
            ShadowToast.reset();
            type(login, R.id.edt_username, refused);
            type(login, R.id.edt_password, "Pass1234");
            login.findViewById(R.id.btn_login).performClick();
            assertEquals("当前账号不允许登录APP，请联系系统管理员!", await(ShadowToast::getTextOfLatestToast));
            assertFalse(login.isFinishing());
        }
    }

    @Test
    public void anAnswerWithoutATokenStaysOnTheLoginScreen() throws Exception {
        // The token route answers 200 with an empty JSON object, a reply with no token in it.
        standIn.server.route("token", call -> call.send(200, Map.of()));
        AppUtils.setDiyServerState(context, true);
        LoginActivity login = openLogin();
        type(login, R.id.edt_username, "zhangsan");
        type(login, R.id.edt_password, "Pass1234");
        login.findViewById(R.id.btn_login).performClick();

        assertEquals("获取数据发生错误！", await(ShadowToast::getTextOfLatestToast));
        assertFalse(login.isFinishing());
        // Besides the toast, nothing was started.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void versionManagerDoesNotKeepItsContextOnceItIsGone() throws Exception {
        // VersionManager.getInstance serves as the cache: the context it is given must be
        // collectable once the test drops it.
        ContextKeeping.assertNotKept(VersionManager::getInstance);
    }
}
