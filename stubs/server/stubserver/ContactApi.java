// Part of the stand-in for the product's server (stubs/server, see README): the contact sync
// endpoints, answering from the data file's "contacts" only what changed since the time given.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ContactApi {
    /** Avatars per answer; the client asks again until Completed. */
    static final int AVATAR_PAGE = 2;
    /** Contact fields sent, by their wire names. */
    static final String[] FIELDS = {"Id", "Code", "Name", "Position", "BusinessName", "EmailAddress",
            "Telephone", "PinYin", "IsDisabled"};

    static void register(StubServer server) {
        server.route("/api/contact/basic", ContactApi::basic);
        server.route("/api/contact/avatars", ContactApi::avatars);
    }

    /** Contacts whose UpdateTime is after lastUpdateTime (all when empty); SysnTime is the next cursor. */
    static void basic(StubServer.Call call) throws IOException {
        if (call.user() == null) {
            call.send(401, StubServer.error(401, "没有访问权限"));
            return;
        }
        String since = value(call.query("lastUpdateTime"));
        String syncTime = since;
        List<Map<String, Object>> contacts = new ArrayList<>();
        synchronized (call.server) {
            for (Map<String, Object> entry : call.server.list("contacts")) {
                String time = value(entry.get("UpdateTime"));
                if (time.compareTo(since) > 0) {
                    Map<String, Object> contact = new LinkedHashMap<>();
                    for (String field : FIELDS) contact.put(field, entry.get(field));
                    contacts.add(contact);
                    if (time.compareTo(syncTime) > 0) syncTime = time;
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("SysnTime", syncTime);
        answer.put("Contacts", contacts);
        call.send(200, answer);
    }

    /**
     * Avatars (Base64, empty meaning removed) whose AvatarTime is after lastSyncTime, oldest first,
     * a page at a time; a page never splits entries of the same time.
     */
    static void avatars(StubServer.Call call) throws IOException {
        if (call.user() == null) {
            call.send(401, StubServer.error(401, "没有访问权限"));
            return;
        }
        String since = value(call.query("lastSyncTime"));
        List<Map<String, Object>> changed = new ArrayList<>();
        synchronized (call.server) {
            for (Map<String, Object> entry : call.server.list("contacts")) {
                if (entry.get("AvatarTime") != null && value(entry.get("AvatarTime")).compareTo(since) > 0) {
                    changed.add(entry);
                }
            }
        }
        changed.sort((a, b) -> value(a.get("AvatarTime")).compareTo(value(b.get("AvatarTime"))));
        List<Map<String, Object>> avatars = new ArrayList<>();
        String syncTime = since;
        int i = 0;
        for (; i < changed.size(); i++) {
            String time = value(changed.get(i).get("AvatarTime"));
            if (avatars.size() >= AVATAR_PAGE && !time.equals(syncTime)) break;
            Map<String, Object> avatar = new LinkedHashMap<>();
            avatar.put("Id", changed.get(i).get("Id"));
            avatar.put("Avatar", value(changed.get(i).get("Avatar")));
            avatars.add(avatar);
            syncTime = time;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("SyncTime", syncTime);
        answer.put("Avatars", avatars);
        answer.put("Completed", i == changed.size());
        call.send(200, answer);
    }

    private static String value(Object o) {
        return o == null ? "" : o.toString();
    }
}
