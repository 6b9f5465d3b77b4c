// Part of the stand-in for the product's server (stubs/server, see README): the OAuth token
// endpoint, the KC platform's token endpoint per rent code, the CRM's token refresh and the user
// signature, checking passwords, refresh tokens and access tokens against the data file.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TokenApi {
    static final int EXPIRES_IN = 7200;

    static void register(StubServer server) {
        server.route("token", TokenApi::token);
        // The KC platform answers token requests under each rent code it knows.
        for (Object rentCode : (List<?>) server.data.getOrDefault("kcRentCodes", List.of())) {
            server.route(rentCode + "/token", TokenApi::token);
        }
        server.route("api/token/refresh", TokenApi::crmRefresh);
        server.route("api/custom/new_common/tencentcloud/genUserSig", TokenApi::userSig);
    }

    /** grant_type=password (username, password) or refresh_token (refresh_token), form encoded. */
    public static void token(StubServer.Call call) throws IOException {
        Map<String, String> form = call.form();
        String user = null;
        if ("password".equals(form.get("grant_type"))) {
            Map<String, Object> entry = call.server.find("users", "username", form.get("username"));
            if (entry != null && String.valueOf(entry.get("password")).equals(form.get("password"))) {
                user = String.valueOf(entry.get("username"));
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            user = useRefreshToken(call.server, form.get("refresh_token"));
        }
        if (user == null) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", "invalid_grant");
            error.put("error_description", "用户名或密码错误");
            call.send(400, error);
            return;
        }
        call.send(200, newToken(call.server, user));
    }

    /** The CRM's refresh: form field refreshToken, the new token in the common wrapper. */
    static void crmRefresh(StubServer.Call call) throws IOException {
        String user = useRefreshToken(call.server, call.form().get("refreshToken"));
        if (user == null) {
            call.send(400, StubServer.error(400, "refreshToken 无效"));
            return;
        }
        call.send(200, StubServer.ok(newToken(call.server, user)));
    }

    /** The signature of the Bearer token's user: HMAC-SHA256 of the user name, base64. */
    static void userSig(StubServer.Call call) throws IOException {
        String user = call.user();
        if (user == null) {
            call.send(401, StubServer.error(401, "没有访问权限"));
            return;
        }
        call.send(200, StubServer.ok(userSig(String.valueOf(call.server.data.get("userSigKey")), user)));
    }

    /** HMAC-SHA256 of the user name under the key, base64. */
    public static String userSig(String key, String user) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(user.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user of a known refresh token, which is used up; null when unknown. */
    static String useRefreshToken(StubServer server, String refreshToken) {
        synchronized (server) {
            Object user = refreshToken == null ? null : server.map("refreshTokens").remove(refreshToken);
            return user == null ? null : user.toString();
        }
    }

    /** A new access and refresh token for the user. */
    static Map<String, Object> newToken(StubServer server, String user) {
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        synchronized (server) {
            server.map("refreshTokens").put(refreshToken, user);
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", server.issueToken(user));
        token.put("token_type", "bearer");
        token.put("expires_in", EXPIRES_IN);
        token.put("refresh_token", refreshToken);
        return token;
    }
}
