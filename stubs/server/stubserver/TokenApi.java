// Part of the stand-in for the product's server (stubs/server, see README): the OAuth token
// endpoint, checking passwords and refresh tokens against the data file.
package stubserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class TokenApi {
    static final int EXPIRES_IN = 7200;

    static void register(StubServer server) {
        server.route("token", TokenApi::token);
    }

    /** grant_type=password (username, password) or refresh_token (refresh_token), form encoded. */
    static void token(StubServer.Call call) throws IOException {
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
