package cn.com.garrolix.corelib.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.com.garrolix.corelib.http.HttpUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.Utils_Download;
import cn.com.garrolix.corelib.webservice.download.FileUtil;
import cn.com.garrolix.testing.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.RestApi;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
    @Rule
    public StandInServer standIn = new StandInServer();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    public static class Item {
        public String id;
        public String name;
        public int count;
    }

    public static class Echo {
        public String method;
        public String user;
        public String product;
        public String body;
    }

    private String url(String path) {
        return standIn.server.baseUrl() + path;
    }

    @Test
    public void syncCallsSendTokenAndHeadersAndParse() throws Exception {
        // Signing in is enough for a client built from the context alone; the 401-then-404 test
        // shows the session is read at request time.
        standIn.login("zhangsan");
        RestClient client = new RestClient(context);

        // getSync returns the raw body, getObjectSync parses one object (id=2), and getArraySync a
        // list whose first item has count 3.
        assertTrue(client.getSync(url("api/test/items")).contains("苹果"));
        assertEquals("香蕉", client.getObjectSync(url("api/test/items?id=2"), Item.class).name);
        List<Item> items = client.getArraySync(url("api/test/items"), Item.class);
        assertEquals(2, items.size());
        assertEquals(3, items.get(0).count);

        Map<String, Object> body = new HashMap<>();
        body.put("name", "橙子");
        // A Map body is sent as JSON; the echo shows the signed-in user and a product value
        // alongside it.
        Echo echo = client.postSync(url("api/test/items"), body, Echo.class);
        assertEquals("POST", echo.method);
        assertEquals("zhangsan", echo.user);
        assertEquals("serviceone", echo.product);
        assertEquals("{\"name\":\"橙子\"}", echo.body);
    }

    @Test
    public void asyncVerbsDeliverToTheirCallbacks() throws Exception {
        // This constructor takes the token that login returned.
        RestClient client = new RestClient(context, standIn.login("zhangsan"));
        Map<String, Object> results = new ConcurrentHashMap<>();

        // The Callback is typed by class, and which onSuccess is overridden (List or single
        // object) selects the expected shape; the second call uses the overload with an extra 5000
        // argument.
        client.get(url("api/test/items"), new RestClient.Callback<Item>(Item.class) {
            @Override
            public void onSuccess(List<Item> list) {
                results.put("get", list);
            }
        });
        client.get(url("api/test/items?id=1"), new RestClient.Callback<Item>(Item.class) {
            @Override
            public void onSuccess(Item item) {
                results.put("getTimeout", item);
            }
        }, 5000);
        Map<String, Object> body = new HashMap<>();
        body.put("count", 7);
        // onError stores under the same key as onSuccess, so a failing verb still fills its slot
        // and await returns.
        for (String verb : new String[]{"post", "put", "delete"}) {
            RestClient.Callback<Echo> callback = new RestClient.Callback<Echo>(Echo.class) {
                @Override
                public void onSuccess(Echo echo) {
                    results.put(verb, echo);
                }

                @Override
                public void onError(String message) {
                    results.put(verb, message);
                }
            };
            // post sends a Map as JSON, put sends the JSON string unchanged, and delete is sent
            // with a null body.
            if (verb.equals("post")) client.post(url("api/test/items"), body, callback);
            else if (verb.equals("put")) client.put(url("api/test/items"), "{\"count\":8}", callback);
            else client.delete(url("api/test/items"), null, callback);
        }
        // Five keys: the two gets plus the three verbs.
        await(results, 5);

        assertEquals(2, ((List<?>) results.get("get")).size());
        assertEquals("苹果", ((Item) results.get("getTimeout")).name);
        Echo post = (Echo) results.get("post");
        assertEquals("POST", post.method);
        assertEquals("zhangsan", post.user);
        assertEquals("serviceone", post.product);
        assertEquals("{\"count\":7}", post.body);
        Echo put = (Echo) results.get("put");
        assertEquals("PUT", put.method);
        assertEquals("{\"count\":8}", put.body);
        assertEquals("DELETE", ((Echo) results.get("delete")).method);
        assertEquals("zhangsan", ((Echo) results.get("delete")).user);
    }

    @Test
    public void unauthorizedAndMissingApiFailAsWritten() throws Exception {
        RestClient client = new RestClient(context);
        try {
            // Without a login, getSync turns the server's refusal into a RuntimeException carrying
            // its message.
            client.getSync(url("api/test/items"));
            fail("401 must throw");
        } catch (RuntimeException e) {
            assertEquals("没有访问权限", e.getMessage());
        }
        // postSync does not check the status: the server's error answer comes back parsed.
        RestResponse refused = client.postSync(url("api/test/items"), "{}", RestResponse.class);
        assertEquals(401, refused.getErrorCode());
        assertEquals("没有访问权限", refused.getMessage());

        Map<String, Object> results = new ConcurrentHashMap<>();
        // The async path reports the same refusal through onError.
        client.get(url("api/test/items"), new RestClient.Callback<Item>(Item.class) {
            @Override
            public void onError(String message) {
                results.put("error", message);
            }
        });
        await(results, 1);
        assertTrue(String.valueOf(results.get("error")).contains("没有访问权限"));

        standIn.login("zhangsan");
        try {
            // A missing route maps to ApiNotFoundException, not to the authorization error.
            client.getSync(url("api/test/nothing"));
            fail("404 must throw");
        } catch (ApiNotFoundException e) {
            assertTrue(e.getMessage().contains("no such API"));
        }
    }

    @Test
    public void uploadOfTwoFilesArrivesWhole() throws Exception {
        String token = standIn.login("zhangsan");
        // A fixed seed gives the same bytes on every run; the two sizes are 3000 bytes and one
        // well above 64 KiB.
        Random random = new Random(7);
        byte[] small = new byte[3000];
        byte[] large = new byte[70000];
        random.nextBytes(small);
        random.nextBytes(large);
        File a = temp.newFile("a.jpg");
        File b = temp.newFile("b.jpg");
        Files.write(a.toPath(), small);
        Files.write(b.toPath(), large);

        HashMap<String, Object> params = new HashMap<>();
        params.put("refId", "r1");
        HashMap<String, File> files = new HashMap<>();
        files.put("first", a);
        files.put("second", b);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        // uploadFiles takes form fields, files and headers, so the bearer token is passed in by
        // hand.
        String answer = HttpUtils.uploadFiles(url("api/test/upload"), params, files, headers);
        assertNotNull(answer);
        assertTrue(answer.contains("\"ErrorCode\":0"));

        Map<String, byte[]> received = new HashMap<>();
        for (Map<String, Object> part : standIn.server.list("testUploads")) {
            assertEquals("zhangsan", part.get("user"));
            received.put((String) part.get("name"), Base64.getDecoder().decode((String) part.get("base64")));
        }
        assertEquals(3, received.size());
        assertEquals("r1", new String(received.get("refId"), "UTF-8"));
        assertArrayEquals(small, received.get("first"));
        assertArrayEquals(large, received.get("second"));
    }

    @Test
    public void downloadsReportProgressTo100AndWriteTheSameBytes() throws Exception {
        // The endpoint serves size bytes of RestApi.pattern, so the expected content is computed
        // locally.
        String fileUrl = url("api/test/download?size=5000");
        byte[] expected = RestApi.pattern(5000);
        String dir = temp.getRoot().getAbsolutePath();

        List<Integer> progress = new ArrayList<>();
        String[] done = new String[1];
        // The asserts follow straight after start, so the download has finished when it returns;
        // the first progress value being below 100 shows more than one report.
        Utils_Download.INSTANCE.start(fileUrl, dir, "one.bin", new Utils_Download.OnDownloadListener() {
            public void onError(int what, int cur, int total, String errorMsg) {
                fail(errorMsg);
            }

            public void onProcessChanged(int process, int total, int cur) {
                progress.add(process);
            }

            public void onComplete(String path) {
                done[0] = path;
            }
        });
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.get(0) < 100);
        assertArrayEquals(expected, Files.readAllBytes(new File(done[0]).toPath()));

        List<Integer> progress2 = new ArrayList<>();
        int[] size = new int[1];
        boolean[] completed = new boolean[1];
        // The listener receives the file size first, then progress, then completion; download2SD
        // also completes before returning.
        DownloadUtils download = new DownloadUtils();
        download.setUrl(fileUrl);
        download.setDownloadListener(new DownloadUtils.DownloadListener() {
            public void onGetFileSize(int downloadSize) {
                size[0] = downloadSize;
            }

            public void onDownloadSizeChanged(int downloadedSize, int p) {
                progress2.add(p);
            }

            public void onDownloadCompleted() {
                completed[0] = true;
            }
        });
        download.download2SD(dir, "two.bin");
        assertEquals(5000, size[0]);
        assertEquals(100, (int) progress2.get(progress2.size() - 1));
        assertTrue(completed[0]);
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "two.bin").toPath()));

        // writeFile copies the stream to the path and returns the written File.
        File three = FileUtil.writeFile(dir + "/three.bin", new URL(fileUrl).openStream());
        assertArrayEquals(expected, Files.readAllBytes(three.toPath()));
    }

    @Test
    public void aDownloadLeavesNoDescriptorOpenOnItsFile() throws Exception {
        File four = new File(temp.getRoot(), "four.bin");
        // A null listener is accepted.
        Utils_Download.INSTANCE.start(url("api/test/download?size=3000"), temp.getRoot().getAbsolutePath(), "four.bin", null);
        assertEquals(3000, four.length());
        // On Linux, /proc/self/fd lists the process's open descriptors as links to their targets;
        // none may point at the downloaded file. A descriptor closed between listing and reading
        // throws IOException and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertNotEquals(four.getCanonicalFile().toPath(), Files.readSymbolicLink(fd.toPath()));
            } catch (IOException closedMeanwhile) {
            }
        }
    }

    /** Volley answers on the main looper: run it until the results are in, for at most 20 s. */
    private static void await(Map<String, Object> results, int count) throws InterruptedException {
        // Deadline of 20 s; each pass idles the main looper so callbacks run, then sleeps 20 ms.
        // The final assert names the keys that did arrive.
        long end = System.currentTimeMillis() + 20000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(results.keySet().toString(), count, results.size());
    }
}
