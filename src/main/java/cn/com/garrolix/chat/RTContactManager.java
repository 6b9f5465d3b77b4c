/*
 * Keeps the chat client's contact state in one shared instance. After init links it to the XMPP
 * connection's roster and registers a roster listener, it holds an in-memory table of contacts
 * keyed by bare user name, filled from the local database by loadContacts and on demand by
 * getContactByUserName. getRosterContacts fetches the contacts changed since the last saved sync
 * time from the HTTP user server, then stores the server's new sync time in shared preferences.
 * Nickname, phone and avatar changes each run on their own thread and report through a callback.
 * init must run before any method that uses the roster, context or connection.
 */
package cn.com.garrolix.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.garrolix.chat.exceptions.EaseMobException;
import cn.com.garrolix.chat.exceptions.NetworkUnconnectedException;
import cn.com.garrolix.utils.NetUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * contact related API
 *
 */
public class RTContactManager {

    private final static String TAG = "contact";
    /**
     * Parses the saved sync time in getSyncTime; it uses the same year-to-second pattern that
     * getRosterContacts formats with, so a stored value like 20240101123000 reads back into the
     * same Date.
     */
    private final static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Created lazily by getInstance; reset clears its data but keeps this instance.
     */
    private static RTContactManager instance = null;
    private Context context = null;
    private XmppConnectionManager xmppConnectionManager = null;

    private Roster roster;
    /**
     * Keys are bare user names (the part before @), because getContactByUserName strips the domain
     * before lookup; Hashtable rejects null keys and values, so a contact with a null username
     * cannot be stored.
     */
    Map<String, RTContact> contactTable = new Hashtable<String, RTContact>(100);
    boolean enableRosterVersion = false;
    private RTRosterListener rosterListener = null;
    /**
     * Stays null until init, which replaces it with a new empty synchronized set on every call.
     */
    Set<String> deleteContactsSet = null;
    RTContactListener contactListener = null;
    RosterStorageImpl rosterStorage;

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static RTContactManager getInstance() {
        if (instance == null) {
            instance = new RTContactManager();
        }
        return instance;
    }

    /**
     * The connection must already exist here, because the roster is taken from it. The listener is
     * attached to that roster so that its events reach this manager.
     */
    void init(Context ctx, XmppConnectionManager xmppConnectionManager) {
        context = ctx;
        this.xmppConnectionManager = xmppConnectionManager;
        deleteContactsSet = Collections.synchronizedSet(new HashSet<String>());
        roster = xmppConnectionManager.getConnection().getRoster();
        rosterListener = new RTRosterListener(this, roster);
        roster.addRosterListener(rosterListener);
    }

    /**
     * Adds the user domain only when no @ is present: "alice" becomes "alice" plus DOMAIN_SUFFIX,
     * while "alice@host" is returned unchanged.
     */
    static String getEidFromUserName(String userName) {
        if (userName.contains("@"))
            return userName;
        return userName + RTChatConfig.DOMAIN_SUFFIX;
    }

    /**
     * Keeps the text before the first @: "alice@host/res" gives "alice"; a name without @ comes
     * back unchanged.
     */
    static String getUserNameFromEid(String eid) {
        if (eid.contains("@"))
            return eid.substring(0, eid.indexOf("@"));
        return eid;
    }

    /**
     * Same rule as getEidFromUserName, but it appends the group-chat domain suffix.
     */
    static String getEidFromGroupId(String groupId) {
        if (groupId.contains("@"))
            return groupId;
        return groupId + RTChatConfig.MUC_DOMAIN_SUFFIX;
    }

    /**
     * Same rule as getUserNameFromEid, applied to group addresses.
     */
    static String getGroupIdFromEid(String groupEid) {
        if (groupEid.contains("@"))
            return groupEid.substring(0, groupEid.indexOf("@"));
        return groupEid;
    }

    /**
     * Returns its input unchanged; no domain is added or removed.
     */
    static String getBareEidFromUserName(String userName) {
        return userName;
    }

    /**
     * Drops cached contacts and the roster reference, so init must run again before any
     * roster-based call.
     */
    public void reset() {
        contactTable.clear();
        roster = null;
    }

    /**
     * Keeps only entries whose subscription type is both or from; entries of type to or none are
     * skipped. Each kept address is reduced to its bare user name.
     */
    List<String> getRosterUserNames() throws EaseMobException {
        RTChatManager.getInstance().checkConnection();
        List<String> usernames = new ArrayList<String>();
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            if (entry.getType() == RosterPacket.ItemType.both
                    || entry.getType() == RosterPacket.ItemType.from)
                usernames.add(getUserNameFromEid(entry.getUser()));
        }
        return usernames;
    }

    /**
     * Reads the key "user_sync_time_" plus the current username; returns null when the value is
     * missing, empty or cannot be parsed.
     */
    public Date getSyncTime() {
        String username = RTSessionManager.getInstance(null).username;
        SharedPreferences sp = context.getSharedPreferences("cn.com.garrolix.chat", Context.MODE_PRIVATE);
        String timeString = sp.getString("user_sync_time_" + username, null);
        if (TextUtils.isEmpty(timeString))
            return null;
        try {
            return dateFormatter.parse(timeString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    List<RTContact> getRosterContacts() throws EaseMobException {
        try {
            // get roster from http
            Date time = getSyncTime();
            // With no saved time, the fallback is 1970 with month index 1 (February, since
            // Calendar months start at 0), day 1, and the current time of day, so a first sync
            // sends something like 19700201 followed by the present hour, minute and second.
            if (time == null) {
                Calendar cal = Calendar.getInstance();
                cal.set(1970, 1, 1);
                time = cal.getTime();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String timeString = sdf.format(time);
            String urlString = RTChatConfig.USER_SERVER + "/roster?username=" + RTSessionManager.getInstance(null).username + "&timestamp=" + timeString;
            String result = HttpClientManager.sendHttpRequest(urlString, null, null, HttpClientManager.Method_GET);
            // An empty response returns null rather than an empty list, and the stored sync time
            // is left as it was.
            if (TextUtils.isEmpty(result))
                return null;
            List<RTContact> contacts = new ArrayList<>();
            JSONObject object = new JSONObject(result);
            // getJSONArray throws when "Rosters" is absent; the catch below turns that into
            // EaseMobException before any sync time is saved.
            JSONArray contactList = object.getJSONArray("Rosters");
            if (contactList != null && contactList.length() > 0) {
                for (int i = 0; i < contactList.length(); i++) {
                    JSONObject contact = contactList.getJSONObject(i);
                    String userId = contact.getString("UserId");
                    String username = contact.getString("Username");
                    String nick = contact.getString("Nickname");
                    String avatar = contact.getString("Avatar");
                    String phone = contact.getString("Phone");
                    String email = contact.getString("Email");
                    String department = contact.getString("Department");
                    String position = contact.getString("Position");

                    RTContact rtContact = new RTContact();
                    rtContact.setUsername(username);
                    // A field whose text is empty or the literal "null" leaves the matching
                    // property unset on the contact.
                    if (!TextUtils.isEmpty(userId) && !"null".equals(userId))
                        rtContact.setIdentity(userId);
                    if (!TextUtils.isEmpty(nick) && !"null".equals(nick))
                        rtContact.setNick(nick);
                    if (!TextUtils.isEmpty(email) && !"null".equals(email))
                        rtContact.setEmail(email);
                    if (!TextUtils.isEmpty(phone) && !"null".equals(phone))
                        rtContact.setPhone(phone);
                    if (!TextUtils.isEmpty(department) && !"null".equals(department))
                        rtContact.setDepartment(department);
                    if (!TextUtils.isEmpty(position) && !"null".equals(position))
                        rtContact.setPosition(position);
                    if (!TextUtils.isEmpty(avatar) && !"null".equals(avatar)) {
                        // The avatar field holds Base64 text, which is decoded into raw image
                        // bytes.
                        byte[] data = Base64.decode(avatar);
                        rtContact.setAvatar(data);
                    }

                    contacts.add(rtContact);
                }
            }

            // The sync time is saved only after every entry has parsed, so a failure partway
            // leaves the next request starting from the old time. The server's SyncTime string is
            // stored as given and later read back through dateFormatter.
            String username = RTSessionManager.getInstance(null).username;
            SharedPreferences sp = context.getSharedPreferences("cn.com.garrolix.chat", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("user_sync_time_" + username, object.getString("SyncTime"));
            editor.commit();

            return contacts;
        } catch (Exception e) {
            // Every failure, HTTP or JSON, is rethrown carrying only its message.
            throw new EaseMobException(e.getMessage());
        }
    }

    /**
     * load contacts
     */
    void loadContacts() {
        // Nothing is loaded when roster use is switched off in the chat options or when no
        // database instance exists.
        if (!RTChatManager.getInstance().getChatOptions().getUseRoster())
            return;
        if (RTChatDB.getInstance() == null)
            return;

        // Database contacts overwrite any table entry with the same username.
        for (RTContact contact : RTChatDB.getInstance().loadContacts()) {
            contactTable.put(contact.username, contact);
        }

        // Roster storage exists only if getRosterStorage was called earlier.
        if (rosterStorage != null) {
            rosterStorage.loadEntries();
        }
    }

    /**
     * Loads another user's vCard over the XMPP connection; an XMPP failure is rethrown as
     * EaseMobException.
     */
    VCard getVCard(String userName) throws EaseMobException {
        String eid = getEidFromUserName(userName);
        VCard vCard = new VCard();
        try {
            vCard.load(xmppConnectionManager.getConnection(), eid);
            return vCard;
        } catch (XMPPException e) {
            throw new EaseMobException(e.getMessage());
        }
    }

    /**
     * On a background thread, loads the current user's own vCard, changes only its nickname, and
     * saves it back. A failure reaches onError with code 0 and the exception message.
     */
    void changeNickName(final String name, final RTCallback callback) {
        new Thread() {
            public void run() {
                try {
                    VCard card = new VCard();
                    card.load(xmppConnectionManager.getConnection());
                    card.setNickName(name);
                    card.save(xmppConnectionManager.getConnection());
                    callback.onSuccess();
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(0, e.getMessage());
                    }
                }
            }
        }.start();

    }

    /**
     * An empty or null phone returns at once without starting the thread or calling the callback.
     */
    void changePhone(final String phone, final RTCallback callback) {

        if (TextUtils.isEmpty(phone))
            return;

        new Thread() {
            public void run() {
                try {
                    // The phone goes in the query string, and the access token is sent as a Basic
                    // Authorization header. The response body is ignored.
                    String urlString = RTChatConfig.USER_SERVER + "/sys/changephone?phone=" + phone;
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Basic " + RTChatManager.getInstance().getAccessToken());
                    HttpClientManager.sendHttpRequest(urlString, headers, null, HttpClientManager.Method_POST);
                    callback.onSuccess();
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(0, e.getMessage());
                    }
                }
            }
        }.start();

    }

    /**
     * Posts a JSON body holding the current username and the Base64-encoded avatar; the response
     * body is not read.
     */
    void changeAvatar(final byte[] avatar, final RTCallback callback) {
        new Thread() {
            public void run() {
                try {
                    String username = RTSessionManager.getInstance(null).username;
                    String urlString = RTChatConfig.USER_SERVER + "/avatar";
                    JSONObject body = new JSONObject();
                    body.put("UserName", username);
                    body.put("Avatar", Base64.encodeBytes(avatar));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    HttpClientManager.sendHttpRequest(urlString, headers, body.toString(), HttpClientManager.Method_POST);
                    callback.onSuccess();
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(0, e.getMessage());
                    }
                }
            }
        }.start();
    }

    /**
     * Never returns null. An unknown name creates an empty contact and caches it, so later lookups
     * get the same object; "bob@host" and "bob" both map to the key "bob".
     */
    RTContact getContactByUserName(String username) {
        String pureUser = getUserNameFromEid(username);
        RTContact contact = contactTable.get(pureUser);
        if (contact == null) {
            contact = new RTContact(pureUser);
            addContactInternal(contact);
        }
        return contact;
    }

    /**
     * Returns null when the vCard cannot be loaded; the exception is only printed.
     */
    byte[] getRosterAvatar(String username) {
        String bareUserID = getUserNameFromEid(username);
        try {
            VCard vCard = getVCard(bareUserID);
            return vCard.getAvatar();
        } catch (EaseMobException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * delete one contact
     */
    public void deleteContact(String userName) throws EaseMobException {
        // The roster entry is removed first, so if that step throws, the conversation is kept.
        removeContactFromRoster(userName);
        RTChatManager.getInstance().deleteConversation(userName);
    }

    void removeContactFromRoster(String user) throws EaseMobException {

        try {
            // Any error while finding or removing the entry is rethrown with the prefix "Failed to
            // delete contact:".
            RosterEntry entry = roster.getEntry(getEidFromUserName(user));
            roster.removeEntry(entry);
        } catch (Exception e) {
            throw new EaseMobException("Failed to delete contact:" + e);
        }
    }

    /**
     * Created on the first call with the given context; later calls ignore ctx and return the same
     * storage.
     */
    RosterStorageImpl getRosterStorage(Context ctx) {
        if (rosterStorage == null)
            rosterStorage = new RosterStorageImpl(ctx, this);
        return rosterStorage;
    }

    /**
     * Replaces any contact already stored under the same username.
     */
    void addContactInternal(RTContact contact) {
        contactTable.put(contact.username, contact);
    }

    /**
     * Throws when the manager or connection is missing. When the connection is disconnected or not
     * authenticated, it throws only if the device reports a data connection, and otherwise returns
     * quietly.
     */
    void checkConnection() throws EaseMobException {
        if (xmppConnectionManager == null)
            throw new NetworkUnconnectedException("xmppConnectionManager is null");

        if (xmppConnectionManager.getConnection() == null) {
            throw new NetworkUnconnectedException("connection is null");
        }
        if (!xmppConnectionManager.getConnection().isConnected()
                || !xmppConnectionManager.getConnection().isAuthenticated()) {
            if (NetUtils.hasDataConnection(RTChatConfig.getInstance().applicationContext))
                throw new NetworkUnconnectedException("connection is not connected");
        }
    }

    /**
     * Replaces any previously set listener.
     */
    public void setContactListener(RTContactListener contactListener) {
        this.contactListener = contactListener;
    }
}
