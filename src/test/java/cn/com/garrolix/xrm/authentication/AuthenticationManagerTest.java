/*
 * Drives AuthenticationManager's token calls against a StandInServer, whose base URL and a rent
 * code are set as the KC address before each test. Each test sets up the stored token in
 * GlobalKeeper and its age, through CurrentUser's refresh time and expires_in or through age(). It
 * then calls getToken, getTokenByKcRefreshToken or getTokenByCrmRefreshToken through await. await
 * turns the TokenCallBack's (model, status) into a two-element array and pumps the main looper
 * until that array arrives. The server's "tokens" map ties each issued access token to its user
 * name, so tests can check whose token came back.
 */
package cn.com.garrolix.xrm.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.keeper.DeviceKeeper;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.webservice.ApiCallback;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.testing.ContextKeeping;
import cn.com.garrolix.testing.StandInServer;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.keeper.GlobalKeeper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import stubserver.TokenApi;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own
     * StandInServer with its own routes and data.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    /** Any BaseActivity will do: the manager needs one for its blocking calls. */
    public static class Host extends BaseActivity {
    }

    private AuthenticationManager manager;

    @Before
    public void setUp() {
        manager = AuthenticationManager.getInstance(Robolectric.buildActivity(Host.class).setup().get());
        AppUtils.setKCUrl(standIn.server.baseUrl());
        AppUtils.setKCRentcode("kc0001");
    }

    @Test
    public void aFreshTokenComesBackAsIs() throws Exception {
        AccessTokenModel stored = token("stored-access", "stored-refresh");
        GlobalKeeper.setTokenInfo(stored);
        // Refresh time 4000 s ago with expires_in 7200 s: 4000 is below two thirds of 7200 (4800),
        // so all three calls are expected to answer with the stored token and status 1.
        CurrentUser.getInstance().setRefreshTokenTime(System.currentTimeMillis() - 4000_000L);
        CurrentUser.getInstance().setExpiresIn(7200);

        assertToken("stored-access", 1, await(cb -> manager.getToken("zhangsan", "Pass1234", cb, true)));
        assertToken("stored-access", 1, await(cb -> manager.getTokenByKcRefreshToken(
                AppUtils.getKCUrl(), AppUtils.getKCRentcode(), true, cb)));
        assertToken("stored-access", 1, await(manager::getTokenByCrmRefreshToken));
    }

    @Test
    public void anOlderTokenIsRefreshedByEachCallWithTheAppHeaders() throws Exception {
        Map<String, String> headers = new ConcurrentHashMap<>();
        // Replaces the "token" route with one that records each request header, name lowercased
        // and first value only, then hands the call to TokenApi.token so the normal answer still
        // goes back.
        standIn.server.route("token", call -> {
            call.exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            TokenApi.token(call);
        });
        // A refresh time of 0 makes any stored token look long expired, so getToken must ask the
        // server.
        CurrentUser.getInstance().setRefreshTokenTime(0);
        CurrentUser.getInstance().setExpiresIn(7200);
        // await gives {model, status}; index 0 is the AccessTokenModel.
        AccessTokenModel first = (AccessTokenModel) await(cb -> manager.getToken("zhangsan", "Pass1234", cb, true))[0];
        assertNotNull(first);
        assertEquals("serviceone", headers.get("x-fscloud-product"));
        assertEquals("1", headers.get("x-fscloud-ostype"));
        assertEquals(DeviceKeeper.getDeviceId(), headers.get("x-fscloud-imei"));
        assertEquals("3.30.0.2024051501", headers.get("x-fscloud-appversion"));

        // The first token becomes the stored one and is aged to 5000 s, so the KC refresh must
        // fetch a new token rather than return it.
        GlobalKeeper.setTokenInfo(first);
        age();
        Object[] kc = await(cb -> manager.getTokenByKcRefreshToken(AppUtils.getKCUrl(), AppUtils.getKCRentcode(), true, cb));
        AccessTokenModel second = (AccessTokenModel) kc[0];
        assertEquals(1, kc[1]);
        assertNotEquals(first.getAccessToken(), second.getAccessToken());

        // Same again for the CRM refresh: it starts from the second token, and the new one must
        // differ from it.
        GlobalKeeper.setTokenInfo(second);
        age();
        Object[] crm = await(manager::getTokenByCrmRefreshToken);
        AccessTokenModel third = (AccessTokenModel) crm[0];
        assertEquals(1, crm[1]);
        assertNotEquals(second.getAccessToken(), third.getAccessToken());
        assertEquals("zhangsan", standIn.server.map("tokens").get(third.getAccessToken()));
    }

    @Test
    public void aRefusedRefreshReportsNullAnd0() throws Exception {
        CurrentUser.getInstance().setRefreshTokenTime(0);
        // A wrong password makes the server refuse, and the callback gets a null model with status
        // 0.
        assertToken(null, 0, await(cb -> manager.getToken("zhangsan", "wrong", cb, true)));

        // Past two thirds but within expires_in: only the server's 400 answers the callback.
        GlobalKeeper.setTokenInfo(token("old-access", "unknown-refresh"));
        age();
        assertToken(null, 0, await(cb -> manager.getTokenByKcRefreshToken(
                AppUtils.getKCUrl(), AppUtils.getKCRentcode(), true, cb)));
        assertToken(null, 0, await(manager::getTokenByCrmRefreshToken));
    }

    @Test
    public void getUserSigReturnsTheServersSignatureForTheUser() throws Exception {
        standIn.login("zhangsan");
        // The expected signature is computed by TokenApi.userSig from the server's own
        // "userSigKey" and the user name.
        String key = String.valueOf(standIn.server.data.get("userSigKey"));
        assertEquals(TokenApi.userSig(key, "zhangsan"), manager.getUserSig());

        // With a token the server does not know, getUserSig is expected to throw rather than
        // return a value.
        CurrentUser.getInstance().setToken("unknown-token");
        assertThrows(RuntimeException.class, manager::getUserSig);
    }

    @Test
    public void apiCallbackUnwrapsTheWrapper() throws Exception {
        ServiceGenerator.changeApiBaseUrl(standIn.server.baseUrl());
        Api api = ServiceGenerator.createService(Api.class);
        // A synchronous password grant supplies a valid refresh token for the two getNewToken
        // calls below.
        String refresh = api.refreshToken(Map.of("grant_type", "password", "username", "zhangsan", "password", "Pass1234"))
                .execute().body().getRefreshToken();
        AtomicReference<String> outcome = new AtomicReference<>();
        ApiCallback<Bean_Response<AccessTokenModel>> callback = new ApiCallback<Bean_Response<AccessTokenModel>>() {
            @Override
            public void onSuccess(Call<Bean_Response<AccessTokenModel>> call, Response<Bean_Response<AccessTokenModel>> data) {
                outcome.set(data.body().getData().getAccessToken());
            }

            @Override
            protected void onFail(Call<Bean_Response<AccessTokenModel>> call, Throwable t, Response<Bean_Response<AccessTokenModel>> data, String body) {
                super.onFail(call, t, data, body);
                outcome.set("fail");
            }
        };
        api.getNewToken(Map.of("refreshToken", refresh)).enqueue(onMainThread(callback));
        // onSuccess stores the unwrapped access token, and the server maps it to zhangsan.
        assertEquals("zhangsan", standIn.server.map("tokens").get(poll(outcome)));

        // Clears the first outcome so poll waits for the second answer instead of returning the
        // old one.
        outcome.set(null);
        // The same refresh token sent a second time is refused, so onFail runs; super.onFail shows
        // the toast checked next.
        api.getNewToken(Map.of("refreshToken", refresh)).enqueue(onMainThread(callback));
        assertEquals("fail", poll(outcome));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("onFail: Code:400"));
    }

    @Test
    public void aSuccessfulAnswerWithoutATokenReportsNullAnd0() throws Exception {
        // The server answers 200 with an empty body, a success that carries no token; the callback
        // still gets null and 0.
        standIn.server.route("token", call -> call.send(200, Map.of()));
        CurrentUser.getInstance().setRefreshTokenTime(0);
        assertToken(null, 0, await(cb -> manager.getToken("zhangsan", "Pass1234", cb, true)));
    }

    @Test
    public void theContextIsNotKeptOnceItIsGone() throws Exception {
        ContextKeeping.assertNotKept(AuthenticationManager::getInstance);
    }

    /**
     * Builds a bearer token with expires_in 7200, the same span the tests set on CurrentUser.
     */
    private static AccessTokenModel token(String access, String refresh) {
        AccessTokenModel token = new AccessTokenModel();
        token.setAccessToken(access);
        token.setRefreshToken(refresh);
        token.setTokenType("bearer");
        token.setExpiresIn(7200);
        return token;
    }

    /** Makes GlobalKeeper's token 5000 s old: past two thirds of 7200 s, within the whole. */
    private static void age() {
        // Writes the refresh time straight into the "global" preferences under
        // "token.refresh.time"; 5000_000 ms is 5000 s.
        RuntimeEnvironment.getApplication().getSharedPreferences("global", Context.MODE_PRIVATE).edit()
                .putLong("token.refresh.time", System.currentTimeMillis() - 5000_000L).commit();
    }

    /**
     * Hands the call a callback that packs model and status into one array; a null model still
     * yields a non-null array, so poll stops waiting.
     */
    private static Object[] await(Consumer<AuthenticationManager.TokenCallBack> call) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.accept((model, status) -> result.set(new Object[]{model, status}));
        return poll(result);
    }

    /** Runs the main looper until the value is set (bounded). */
    private static <T> T poll(AtomicReference<T> result) throws InterruptedException {
        // At most 400 rounds of idle plus 25 ms sleep, about 10 s; the sleep lets OkHttp's thread
        // deliver while idle runs what it posted.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Fails with "no callback" if nothing arrived within the bound.
        assertNotNull("no callback", result.get());
        return result.get();
    }

    /**
     * On a phone Retrofit answers on the main thread; on the JVM on OkHttp's thread. This hands the
     * answer to the main looper as the phone would.
     */
    private static <T> Callback<T> onMainThread(Callback<T> callback) {
        // Each Retrofit answer is posted here and only runs when poll idles the main looper, the
        // same thread the manager's callbacks see on a phone.
        Handler main = new Handler(Looper.getMainLooper());
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                main.post(() -> callback.onResponse(call, response));
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                main.post(() -> callback.onFailure(call, t));
            }
        };
    }

    /**
     * The status is boxed and compared with the Integer at index 1; a null expected token means
     * the model must be null.
     */
    private static void assertToken(String accessToken, int status, Object[] result) {
        assertEquals(status, result[1]);
        if (accessToken == null) {
            assertNull(result[0]);
        } else {
            assertEquals(accessToken, ((AccessTokenModel) result[0]).getAccessToken());
        }
    }
}
