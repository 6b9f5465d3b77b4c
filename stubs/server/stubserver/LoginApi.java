// Part of the stand-in for the product's server (stubs/server, see README): rent codes, user info,
// avatar, app and H5 versions with the H5 package (zipped on the fly from stubs/server/h5), the
// connection check and the password change, all from the data file.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LoginApi {
    /** The H5 package's pages; every file in it goes into the zip. */
    static final File H5_DIR = new File("stubs/server/h5");

    /** A user's fields in the data file and their wire names in the user info. */
    private static final String[][] WIRE_NAMES = {
            {"userId", "SystemUserId"}, {"username", "UserCode"}, {"nickname", "UserName"},
            {"canLoginApp", "CanLoginApp"}, {"userRole", "UserRole"}, {"departId", "OutterUserDepartId"},
            {"departName", "OutterUserDepartName"}, {"telephone", "Phone"}, {"emailAddress", "EmailAddress"},
            {"avatarUrl", "AvatarUrl"}};

    static void register(StubServer server) {
        server.route("api/appurl", LoginApi::appUrl);
        server.route("api/portaluser/userinfo", LoginApi::userInfo);
        server.route("api/portaluser/avatar", LoginApi::avatar);
        server.route("api/portaluser/changepassword", LoginApi::changePassword);
        server.route("api/PortalUpdate/GetUpdateInfo", LoginApi::updateInfo);
        server.route("api/PortalUpdate/html5.zip", LoginApi::html5Zip);
        server.route("api/app/connect", call -> call.send(200, StubServer.ok("serviceone")));
    }

    /** ?code=: the rent code's server URL; "{self}" in the data file stands for this server. */
    static void appUrl(StubServer.Call call) throws IOException {
        Map<String, Object> rent = call.server.find("rentCodes", "code", call.query("code"));
        if (rent == null) {
            call.send(200, StubServer.error(500, "租户编号不存在"));
            return;
        }
        call.send(200, StubServer.ok(String.valueOf(rent.get("url")).replace("{self}", call.server.baseUrl())));
    }

    /** The Bearer token's user, or null after answering 401. */
    static Map<String, Object> authorizedUser(StubServer.Call call) throws IOException {
        Map<String, Object> user = call.server.find("users", "username", call.user());
        if (user == null) {
            call.send(401, StubServer.error(401, "未登录或令牌已失效"));
        }
        return user;
    }

    /** The user's public fields under the wire names of the app's RemoteUserModel. */
    public static Map<String, Object> publicFields(Map<String, Object> user) {
        Map<String, Object> info = new LinkedHashMap<>();
        for (String[] name : WIRE_NAMES) {
            info.put(name[1], user.get(name[0]));
        }
        return info;
    }

    static void userInfo(StubServer.Call call) throws IOException {
        Map<String, Object> user = authorizedUser(call);
        if (user != null) {
            call.send(200, StubServer.ok(publicFields(user)));
        }
    }

    /** GET: the user's stored avatar (base64), "" when none. */
    static void avatar(StubServer.Call call) throws IOException {
        Map<String, Object> user = authorizedUser(call);
        if (user != null) {
            Object avatar = user.get("avatar");
            call.send(200, StubServer.ok(avatar == null ? "" : avatar));
        }
    }

    /** POST {UserCode, OldPassword, NewPassword}: the old password must match. */
    static void changePassword(StubServer.Call call) throws IOException {
        Map<String, Object> body = call.json();
        Map<String, Object> user = call.server.find("users", "username", (String) body.get("UserCode"));
        if (user == null || !String.valueOf(user.get("password")).equals(body.get("OldPassword"))) {
            call.send(200, StubServer.error(500, "用户名或原密码错误"));
            return;
        }
        Object newPassword = body.get("NewPassword");
        if (newPassword == null || newPassword.toString().isEmpty()) {
            call.send(200, StubServer.error(500, "新密码不能为空"));
            return;
        }
        synchronized (call.server) {
            user.put("password", newPassword.toString());
            call.server.save();
        }
        call.send(200, StubServer.ok(null));
    }

    /** ?clientType=android or html5: that package's version from the data file's "updateInfo". */
    static void updateInfo(StubServer.Call call) throws IOException {
        call.send(200, StubServer.ok(call.server.map("updateInfo").get(call.query("clientType"))));
    }

    static void html5Zip(StubServer.Call call) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = H5_DIR.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        zip.write(Files.readAllBytes(file.toPath()));
                        zip.closeEntry();
                    }
                }
            }
        }
        call.send(200, "application/zip", bytes.toByteArray());
    }
}
