// Part of the stand-in for the product's server (stubs/server, see README): the settings page's
// calls. The avatar is kept as base64 in the user's entry of "users" under "avatar", and
// "avatarUrl" points at the image served here, with a new query for each upload; the new
// telephone replaces "telephone".
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class SettingApi {

    /** Counts uploads: each new picture gets a new address, so no image loader shows a cached one. */
    private static final AtomicInteger UPLOADS = new AtomicInteger();

    static void register(StubServer server) {
        server.route("api/portaluser/uploadavatar", SettingApi::uploadAvatar);
        server.route("api/portaluser/avatarimage", SettingApi::avatarImage);
        server.route("api/portaluser/telephone", SettingApi::telephone);
    }

    /** POST {"Avatar": base64}, Bearer token. */
    static void uploadAvatar(StubServer.Call call) throws IOException {
        Map<String, Object> user = signedIn(call);
        if (user == null) return;
        Object avatar = call.json().get("Avatar");
        if (avatar == null || avatar.toString().isEmpty()) {
            call.send(200, StubServer.error(400, "头像不能为空"));
            return;
        }
        try {
            Base64.getMimeDecoder().decode(avatar.toString());
        } catch (IllegalArgumentException e) {
            call.send(200, StubServer.error(400, "头像不是base64"));
            return;
        }
        synchronized (call.server) {
            user.put("avatar", avatar.toString());
            user.put("avatarUrl", "api/portaluser/avatarimage?user=" + user.get("username")
                    + "&v=" + UPLOADS.incrementAndGet());
            call.server.save();
        }
        call.send(200, StubServer.ok(null));
    }

    /** GET ?user=code: the stored avatar as a JPEG, for image loaders that send no token. */
    static void avatarImage(StubServer.Call call) throws IOException {
        Map<String, Object> user = call.server.find("users", "username", call.query("user"));
        Object avatar = user == null ? null : user.get("avatar");
        if (avatar == null || avatar.toString().isEmpty()) {
            call.send(404, "text/plain; charset=utf-8", "no avatar".getBytes(StandardCharsets.UTF_8));
            return;
        }
        call.send(200, "image/jpeg", Base64.getMimeDecoder().decode(avatar.toString()));
    }

    /** POST {"Phone": number}, Bearer token. */
    static void telephone(StubServer.Call call) throws IOException {
        Map<String, Object> user = signedIn(call);
        if (user == null) return;
        Object phone = call.json().get("Phone");
        if (phone == null || phone.toString().trim().isEmpty()) {
            call.send(200, StubServer.error(400, "手机号不能为空"));
            return;
        }
        synchronized (call.server) {
            user.put("telephone", phone.toString().trim());
            call.server.save();
        }
        call.send(200, StubServer.ok(null));
    }

    /** The user entry of the Bearer token; answers 401 and returns null when there is none. */
    private static Map<String, Object> signedIn(StubServer.Call call) throws IOException {
        Map<String, Object> user = call.server.find("users", "username", call.user());
        if (user == null) {
            call.send(401, StubServer.error(401, "没有访问权限"));
        }
        return user;
    }
}
