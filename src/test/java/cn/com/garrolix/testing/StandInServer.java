package cn.com.garrolix.testing;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Runs the server stand-in in-process on a free port over a copy of stubs/server/data.json, points
 * the app's server URL at it, and starts each test with no current user.
 */
public class StandInServer extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        Field instance = CurrentUser.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        File data = File.createTempFile("stand-in", ".json");
        data.deleteOnExit();
        Files.copy(new File("stubs/server/data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = StubServer.start(0, data);
        AppUtils.setServerUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Makes the user of the data file the current user, with a token the stand-in knows. */
    public String login(String username) {
        Map<String, Object> user = server.find("users", "username", username);
        String token = server.issueToken(username);
        CurrentUser current = CurrentUser.getInstance();
        current.setToken(token);
        current.setId(String.valueOf(user.get("userId")));
        current.setName(String.valueOf(user.get("nickname")));
        return token;
    }
}
