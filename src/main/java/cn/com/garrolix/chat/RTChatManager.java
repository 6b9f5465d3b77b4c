/*
 * Central singleton for the chat layer on top of a Smack XMPP connection. It keeps an in-memory
 * cache of messages keyed by id and of conversations keyed by user or group name, persists
 * messages through RTChatDB, and hands outgoing messages to SendMessageThread tasks on a cached
 * thread pool. loginSync first pulls host, port and service name from a REST endpoint and then
 * logs in through RTSessionManager; init binds the manager to the connection's ChatManager and a
 * connection listener. Smack connection events are relayed to registered RTConnectionListener
 * objects by posting to a Handler, and message, ack and call events go out through RTNotifier.
 * logout clears the caches and stops the service.
 */
package cn.com.garrolix.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.com.garrolix.chat.RTMessage.ChatType;
import cn.com.garrolix.chat.RTMessage.Direct;
import cn.com.garrolix.chat.RTMessage.Status;
import cn.com.garrolix.chat.exceptions.EaseMobException;
import cn.com.garrolix.chat.exceptions.NetworkUnconnectedException;
import cn.com.garrolix.chat.utils.CryptoUtils;
import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.utils.NetUtils;
import cn.com.garrolix.utils.RTLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class RTChatManager {
    private static final String TAG = "CHAT";

    /**
     * Created lazily by either getInstance overload; both are synchronized on the class, so only
     * one instance is ever built.
     */
    private static RTChatManager instance = null;

    private Context applicationContext;

    private XmppConnectionManager xmppConnectionManager;

    private ChatManager xmppChatManager;

    private final RTChatListener chatListener = new RTChatListener(this);

    private RTChatManagerListener chatManagerListener = new RTChatManagerListener();

    private final RTGroupChatListener groupChatListener = new RTGroupChatListener(this);

    private String accessToken;

    private RTNotifier notifier;

    /**
     * Smack Chat objects keyed by participant JID. sendMessage and ackMessageRead add the chats
     * they create, and RTChatManagerListener adds every chat the ChatManager reports, so a send
     * can reuse a chat opened by an incoming message when the keys match.
     */
    private Map<String, Chat> chats = new Hashtable<String, Chat>();

    private CryptoUtils cryptoUtils = new CryptoUtils();

    private EncryptProvider encryptProvider = null;

    /**
     * Every known message keyed by msgId; addMessage uses it to drop duplicates, and the send
     * methods use it to decide whether a message still has to be written to the database.
     */
    private Hashtable<String, RTMessage> allMessages = new Hashtable<String, RTMessage>();

    /**
     * One-to-one conversations are keyed by the other party's username and group conversations by
     * group name, so both kinds share one key space.
     */
    private Hashtable<String, RTConversation> conversations = new Hashtable<String, RTConversation>();

    /**
     * Synchronized list, so listeners can be added from any thread while the handler's runnables
     * iterate it.
     */
    private final List<RTConnectionListener> connectionListeners = Collections.synchronizedList(new ArrayList<RTConnectionListener>());

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that first
     * creates the singleton. Every listener callback below runs on that thread, and the
     * constructor throws if that thread has no Looper.
     */
    private Handler handler = new Handler();

    private final XmppConnectionListener xmppConnectionListener = new XmppConnectionListener();

    ExecutorService sendThreadPool = null;

    ExecutorService msgCountThreadPool;

    private RTChatOptions chatOptions;

    /**
     * Presence packets that arrive before RTChat reports appInited; SingleInvitationListener
     * appends to it, and processOfflinePresenceMessages replays and empties it.
     */
    private ArrayList<Presence> offlineRosterPresenceList = new ArrayList<Presence>();

    /**
     * Set by doStopService and cleared by doStartService; it records whether the chat service was
     * last asked to stop or to start.
     */
    boolean stopService;

    private RTChatManager() {
        // With a cached pool, each SendMessageThread can run at the same time as the others, while
        // the single-thread executor runs its tasks one at a time in submission order.
        sendThreadPool = Executors.newCachedThreadPool();
        msgCountThreadPool = Executors.newSingleThreadExecutor();
        chatOptions = new RTChatOptions();
    }

    public static synchronized RTChatManager getInstance() {
        if (instance == null) {
            instance = new RTChatManager();
        }

        return instance;
    }

    /**
     * The context is stored only the first time one is supplied and later ones are ignored, so the
     * first caller decides the context used for services, sessions and the REST call in loginSync.
     */
    public static synchronized RTChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new RTChatManager();
        }
        if (instance.applicationContext == null) {
            instance.applicationContext = context;
        }

        return instance;
    }

    public ChatManager getXmppChatManager() {
        return xmppChatManager;
    }

    /**
     * add packet listeners.
     */
    void addPacketListeners(XMPPConnection connection) {
        // Listeners are attached only while the connection is not both connected and
        // authenticated; on a live authenticated connection this returns without adding anything.
        // Chat-type packets go to chatListener and groupchat-type packets go to groupChatListener.
        if (connection.isConnected() && connection.isAuthenticated()) {
            return;
        }
        MessageTypeFilter msgFilter = new MessageTypeFilter(Message.Type.chat);
        connection.addPacketListener(chatListener, msgFilter);

        msgFilter = new MessageTypeFilter(Message.Type.groupchat);
        connection.addPacketListener(groupChatListener, msgFilter);
    }

    void init(Context context, XmppConnectionManager manager) {
        this.applicationContext = context;
        this.notifier = RTNotifier.getInstance(context);
        // Without a manager or a connection, only the context and notifier are set.
        // xmppChatManager then stays null, so a later sendMessage fails at createChat and marks
        // the message FAIL.
        if (manager != null && manager.getConnection() != null) {
            xmppChatManager = manager.getConnection().getChatManager();
            this.xmppConnectionManager = manager;
            xmppChatManager.addChatListener(chatManagerListener);
            manager.setChatConnectionListener(this.xmppConnectionListener);
        }
    }

    void processOfflinePresenceMessages() {
        // Replays the presences buffered while the app was not initialised, then empties the
        // buffer so that a second call does nothing.
        for (Presence presence : offlineRosterPresenceList) {
            processRosterPresence(presence);
        }
        offlineRosterPresenceList.clear();
    }

    void processOfflineMessages() {
        chatListener.processOfflineMessages();
    }

    public void logout() {
        // Session, contacts, listener id queues and the three caches are cleared in one try block.
        // Group logout sits in its own block, so it still runs if anything in the first block
        // throws.
        try {
            RTSessionManager.getInstance(applicationContext).logout();
            RTContactManager.getInstance().reset();
            this.groupChatListener.clearRecentMsgIdQueue();
            this.chatListener.clearRecentMsgIdQueue();
            this.chatListener.resetOfflineFlags();
            this.allMessages.clear();
            this.conversations.clear();
            this.chats.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RTGroupManager.getInstance().logout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After this, presence packets are buffered again instead of processed, and the chat
        // service is stopped.
        RTChat.getInstance().appInited = false;
        doStopService();
    }

    void doStartService() {
        // Clears the flag that doStopService sets, then starts RTChatService with the stored
        // context.
        stopService = false;
        Intent intent = new Intent(applicationContext, RTChatService.class);
        applicationContext.startService(intent);
    }

    public void login(String currentUser, String password, final RTCallback callback) {
        // The username is lowercased so mixed-case input reaches the same account. The wrapper
        // passes success and error on to the caller's callback, which must be non-null, and drops
        // progress updates.
        currentUser = currentUser.toLowerCase();
        RTSessionManager.getInstance(applicationContext).login(currentUser, password, true, new RTCallback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(final int error, final String message) {
                callback.onError(error, message);
            }
        });
    }

    public void loginSync(String currentUser, String password) throws Exception {
        String configInfoJson = null;
        try {
            // This call needs applicationContext to be a BaseActivity. If the cast or the request
            // throws, the exception is swallowed, configInfoJson stays null and chat is marked
            // unsupported without an error.
            String url = AppUtils.getServerUrl(applicationContext) + "api/chat/config";
            configInfoJson = ((BaseActivity) applicationContext).getRestClient().getSync(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty response or a missing Host quietly disables chat, while a Host with no valid
        // Port or ServiceName throws. For example, {"Host":"h"} with no Port makes getIntValue
        // return 0, which raises the Port exception.
        if (StringUtils.isNullOrEmpty(configInfoJson)) {
            RTChatConfig.getInstance().setIsSupport(false);
            return;
        }
        JSONObject config = JSON.parseObject(configInfoJson);
        String host = config.getString("Host");
        if (StringUtils.isNullOrEmpty(host)) {
            RTChatConfig.getInstance().setIsSupport(false);
            return;
        }
        int port = config.getIntValue("Port");
        if (port <= 0) {
            throw new RuntimeException("服务器端未配置[Port]参数！");
        }
        String domain = config.getString("ServiceName");
        if (StringUtils.isNullOrEmpty(domain)) {
            throw new RuntimeException("服务器端未配置[ServiceName]参数！");
        }
        // Server address and domain are stored before the session login is attempted.
        RTChatConfig.getInstance().setChatServer(host, port);
        RTChatConfig.getInstance().setDomain(domain);
        currentUser = currentUser.toLowerCase();
        // Only a network-unconnected failure is turned into a plain Exception carrying a
        // user-facing message. Other login failures pass through unchanged and leave isSupport as
        // it was.
        try {
            RTSessionManager.getInstance(applicationContext).loginSync(currentUser, password, true);
        } catch (NetworkUnconnectedException e) {
            throw new Exception("无法连接到聊天服务器，请联系系统管理员。");
        }
        // Groups are joined and chat is marked supported only after the login call returns
        // normally.
        RTGroupManager.getInstance().joinGroupsAfterLogin();
        RTChatConfig.getInstance().setIsSupport(true);
    }

    public EncryptProvider getEncryptProvider() {

        // Built on the first call and reused after that; both directions go through the shared
        // CryptoUtils instance.
        if (encryptProvider == null) {
            encryptProvider = new EncryptProvider() {

                @Override
                public byte[] encrypt(byte[] content, String defMsg) {

                    // defMsg is not read. An encryption failure is rethrown as an unchecked
                    // RuntimeException.
                    try {
                        return cryptoUtils.encrypt(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public byte[] decrypt(byte[] aesKey, String alg) {
                    // Starts from the input, so a decryption failure returns the original bytes
                    // unchanged instead of throwing.
                    byte[] data = aesKey;
                    try {
                        data = cryptoUtils.decrypt(aesKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return data;
                }

            };

        }

        return encryptProvider;
    }

    public RTMessage getMessage(String msgId) {
        return this.allMessages.get(msgId);
    }

    public void sendMessage(RTMessage msg, final RTCallback callback) {
        // Group messages take the group path entirely and never touch the chats map.
        if (msg.getChatType() == ChatType.GroupChat) {
            sendGroupMessage(msg, callback);
            return;
        }

        try {
            if (msg.msgId == null) {
                msg.msgId = getUniqueMessageId();
            }
            // A message already in the cache, such as one being resent, is not saved or added
            // again; only its status changes and a new send task is queued.
            if (!this.allMessages.containsKey(msg.msgId)) {
                RTChatDB.getInstance().saveMessage(msg);
                this.addMessage(msg);
            }
            msg.status = Status.INPROGRESS;
            // The recipient username becomes a JID. The Chat for that JID is reused, or created
            // and cached, so later sends to the same JID share one Chat.
            String jid = RTContactManager.getEidFromUserName(msg.to.username);
            Chat chat = this.chats.get(jid);
            if (chat == null) {
                chat = this.xmppChatManager.createChat(jid, null);
                chats.put(jid, chat);
            }

            // Delivery happens off the caller's thread. This method returns once the task is
            // queued, and the callback goes to the task.
            SendMessageThread sendThread = new SendMessageThread(chat, msg, callback);
            sendThreadPool.execute(sendThread);
        } catch (Exception e) {
            // Any failure before queuing marks the message FAIL in memory and in the database,
            // storing the enum ordinal in the status column, and reports error code -2 to the
            // callback if one was given.
            msg.status = Status.FAIL;
            ContentValues values = new ContentValues();
            values.put("status", msg.status.ordinal());
            RTChatDB.getInstance().updateMessage(msg.msgId, values);
            e.printStackTrace();
            if (callback != null) {
                callback.onError(-2, e.getLocalizedMessage());
            }
        }
    }

    public void sendGroupMessage(RTMessage msg, final RTCallback callback) {
        try {
            // Forcing GroupChat makes addMessage file the message under the group named in to, and
            // from is set to the session's current user.
            msg.setChatType(ChatType.GroupChat);
            if (msg.msgId == null) {
                msg.msgId = getUniqueMessageId();
            }
            if (!this.allMessages.containsKey(msg.msgId)) {
                RTChatDB.getInstance().saveMessage(msg);
                this.addMessage(msg);
            }
            msg.status = Status.INPROGRESS;
            msg.from = RTSessionManager.getInstance(null).currentUser;
            String jid = msg.getTo();
            // Unlike a one-to-one send, the thread gets the target as a plain JID string rather
            // than a Chat.
            SendMessageThread sendThread = new SendMessageThread(jid, msg, callback);
            sendThreadPool.execute(sendThread);
        } catch (Exception ex) {
            msg.status = Status.FAIL;
            ContentValues values = new ContentValues();
            values.put("status", msg.status.ordinal());
            RTChatDB.getInstance().updateMessage(msg.msgId, values);
            ex.printStackTrace();

            if (callback != null) {
                callback.onError(-2, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * The cache add skips a msgId it already holds, but the database save runs on every call.
     */
    public void saveMessage(RTMessage message) {
        this.addMessage(message);
        RTChatDB.getInstance().saveMessage(message);
    }

    /**
     * addIfNotExists is passed on to the conversation's own addMessage.
     */
    public void saveMessage(RTMessage message, boolean addIfNotExists) {
        this.addMessage(message, addIfNotExists);
        RTChatDB.getInstance().saveMessage(message);
    }

    public int getUnreadMsgsCount() {
        int unreadMsgCount = 0;
        // Locks the conversations Hashtable itself, so puts and removes made through its
        // synchronized methods wait until the sum is finished.
        synchronized (this.conversations) {

            for (RTConversation c : this.conversations.values()) {
                unreadMsgCount += c.getUnreadMsgCount();
            }
        }

        return unreadMsgCount;
    }

    public void asyncFetchMessage(RTMessage message) {

    }

    public void ackMessageRead(String to, String msgId) throws EaseMobException {
        // Read acks are sent only when the options require them; otherwise the call returns at
        // once and the database ack flag is left as it was.
        if (!chatOptions.getRequireAck()) {
            return;
        }

        this.checkConnection();

        String jid = RTContactManager.getEidFromUserName(to);
        Chat chat = this.chats.get(jid);
        if (chat == null) {
            chat = this.xmppChatManager.createChat(jid, null);
            chats.put(jid, chat);
        }
        // The ack is a normal-type message whose body and acked extension both carry the message
        // id, sent from the current user's JID to the peer's JID.
        Message xmppMs = new Message();
        try {
            RTDefaultPacketExtension pe = new RTDefaultPacketExtension("acked");
            pe.setValue("id", msgId);
            xmppMs.addExtension(pe);
            xmppMs.setBody(msgId);
            xmppMs.setType(Message.Type.normal);
            xmppMs.setTo(jid);
            xmppMs.setFrom(RTContactManager.getEidFromUserName(this.getCurrentUser()));
            // Sent through the XmppConnectionManager singleton. The database row is marked acked
            // only after sendPacket returns, so a send failure leaves the flag unset and reaches
            // the caller as the wrapped exception.
            XmppConnectionManager.getInstance().getConnection().sendPacket(xmppMs);

            // update message
            RTChatDB.getInstance().updateMessageAck(msgId, true);
        } catch (Exception e) {
            e.printStackTrace();

            throw new EaseMobException(e.getMessage());
        }
    }

    void checkConnection() throws EaseMobException {

        // A null manager or a null connection always fails the check.
        if (this.xmppConnectionManager == null) {
            throw new NetworkUnconnectedException("xmppConnectionManager is null");
        }
        if (this.xmppConnectionManager.getConnection() == null) {
            throw new NetworkUnconnectedException("connection is null");
        }
        // A connection that is not connected or not authenticated fails only when the device has a
        // data connection; without one, the check passes. For example, a connected but
        // unauthenticated session throws while a data connection is up, but the same state in
        // airplane mode returns normally.
        if ((!this.xmppConnectionManager.getConnection().isConnected() || !this.xmppConnectionManager.getConnection().isAuthenticated()) && NetUtils
                .hasDataConnection(RTChatConfig.getInstance().applicationContext)) {
            throw new NetworkUnconnectedException("connection is not connected");
        }
    }

    public void onReconnectionSuccessful() {
        // The callbacks are posted to the handler's thread, and null entries in the list are
        // skipped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RTConnectionListener connectionListener : connectionListeners) {
                    if (connectionListener != null) {
                        connectionListener.onReConnected();
                    }
                }
            }
        });
    }

    private void notifySendMsgLocks() {
        SendMessageThread.notifySendMsgLocks();
    }

    public void onConnectionSuccessful() {
        // SendMessageThread's locks are notified before any listener callback is posted.
        notifySendMsgLocks();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RTConnectionListener connectionListener : connectionListeners) {
                    if (connectionListener != null) {
                        connectionListener.onConnected();
                    }
                }
            }
        });
    }

    public RTChatOptions getChatOptions() {
        return chatOptions;
    }

    public void setChatOptions(RTChatOptions chatOptions) {
        this.chatOptions = chatOptions;
    }

    /**
     * Deletes the database rows through the group or single delete chosen by the conversation's
     * own flag, empties the conversation and drops it from the map. When no conversation is loaded
     * for the name, it returns false and changes nothing.
     */
    public boolean clearConversation(String username) {
        RTConversation conversation = this.conversations.get(username);
        if (conversation == null) {
            return false;
        }
        if (conversation.isGroup()) {
            RTChatDB.getInstance().deleteGroupConversions(username);
        } else {
            RTChatDB.getInstance().deleteConversions(username);
        }
        conversation.clear();
        this.conversations.remove(username);
        return true;
    }

    /**
     * Returns the live table, not a copy, so changes made by callers act directly on this
     * manager's state.
     */
    public Hashtable<String, RTConversation> getAllConversations() {
        return this.conversations;
    }

    /**
     * Never returns null: a missing conversation is created and registered, so a lookup alone adds
     * an empty entry.
     */
    public RTConversation getConversation(String username) {
        RTConversation conversation = this.conversations.get(username);
        if (conversation == null) {
            conversation = new RTConversation(username);
            this.conversations.put(username, conversation);
        }

        return conversation;
    }

    /**
     * isGroup matters only when the conversation is created; an existing conversation is returned
     * as it is.
     */
    public RTConversation getConversation(String username, boolean isGroup) {
        RTConversation conversation = this.conversations.get(username);
        if (conversation == null) {
            conversation = new RTConversation(username, isGroup);
            this.conversations.put(username, conversation);
        }

        return conversation;
    }

    public boolean deleteConversation(String username) {
        RTConversation conversation = this.conversations.get(username);
        if (conversation == null) {
            return false;
        }
        // Same as clearConversation, except the unread count is reset first.
        conversation.resetUnsetMsgCount();
        if (conversation.isGroup()) {
            RTChatDB.getInstance().deleteGroupConversions(username);
        } else {
            RTChatDB.getInstance().deleteConversions(username);
        }
        conversation.clear();
        this.conversations.remove(username);
        return true;
    }

    public boolean deleteConversation(String username, boolean isGroup) {
        RTConversation conversation = this.conversations.get(username);
        if (conversation == null) {
            return false;
        }

        // Here the caller's flag, not the conversation's own flag, picks which table the rows are
        // deleted from.
        if (isGroup) {
            RTChatDB.getInstance().deleteGroupConversions(username);
        } else {
            RTChatDB.getInstance().deleteConversions(username);
        }
        conversation.clear();
        this.conversations.remove(username);
        return true;
    }

    void addMessage(RTMessage message) {
        String msgId = message.msgId;
        // A message id already in the cache returns at once, so a repeated delivery is neither
        // cached nor filed twice.
        if (this.allMessages.containsKey(msgId)) {
            return;// avoid the message is duplicate
        }
        this.allMessages.put(msgId, message);

        String userName = null;
        // Group messages are filed under the group named in to, and one-to-one messages under the
        // other party. A RECEIVE from user a goes to conversation a, and a message sent to user b
        // goes to conversation b.
        if (message.getChatType() == ChatType.GroupChat) {
            userName = message.to.username;
            RTConversation conversation = getConversation(userName, true);
            conversation.addMessage(message);
        } else {
            userName = message.direct == Direct.RECEIVE ? message.from.username : message.to.username;
            RTConversation conversation = getConversation(userName, false);
            conversation.addMessage(message);
        }
    }

    /**
     * Same filing rules as the addMessage above; the only difference is that addIfNotExists is
     * passed to the conversation.
     */
    void addMessage(RTMessage message, boolean addIfNotExists) {
        String msgId = message.msgId;
        if (this.allMessages.containsKey(msgId)) {
            return;// avoid the message is duplicate
        }
        this.allMessages.put(msgId, message);

        String userName = null;
        if (message.getChatType() == ChatType.GroupChat) {
            userName = message.to.username;
            RTConversation conversation = getConversation(userName, true);
            conversation.addMessage(message, addIfNotExists);
        } else {
            userName = message.direct == Direct.RECEIVE ? message.from.username : message.to.username;
            RTConversation conversation = getConversation(userName, false);
            conversation.addMessage(message, addIfNotExists);
        }
    }

    /**
     * add connection listener
     */
    public void addConnectionListener(final RTConnectionListener connectionListener) {
        if (connectionListener == null) {
            return;
        }
        connectionListeners.add(connectionListener);
        // A new listener gets the current state at once, posted to the handler thread. It hears
        // disconnected when there is no manager, no connection, or the connection is not
        // connected, and connected otherwise.
        if (xmppConnectionManager == null || xmppConnectionManager.getConnection() == null || !this.xmppConnectionManager.getConnection().isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onDisConnected("connection is disconnected");
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onConnected();
                }
            });
        }
    }

    void loadConversations() {
        // Rebuilds conversations from the database, one per participant and one per group, each
        // filled by a query limited to 20 messages. A group name equal to a user name replaces
        // that user's entry.
        List<String> conversationUserNames = RTChatDB.getInstance().findAllParticipantsWithMsg();
        for (String user : conversationUserNames) {
            List<RTMessage> list = RTChatDB.getInstance().findMessages(user, null, 20);
            RTConversation conversation = new RTConversation(user, list, false);
            this.conversations.put(user, conversation);
        }
        List<String> conversationGroupNames = RTChatDB.getInstance().findAllGroupsWithMsg();
        for (String g : conversationGroupNames) {
            List<RTMessage> list = RTChatDB.getInstance().findGroupMessages(g, null, 20);
            RTConversation conversation = new RTConversation(g, list, true);
            this.conversations.put(g, conversation);
        }
        // register to cache
        synchronized (this.conversations) {
            // Every loaded message is registered in allMessages, so addMessage later rejects
            // copies of it.
            for (RTConversation c : this.conversations.values()) {
                for (RTMessage m : c.messages) {
                    synchronized (allMessages) {
                        this.allMessages.put(m.msgId, m);
                    }
                }
            }
        }
    }

    public boolean isConnected() {
        return RTSessionManager.getInstance(applicationContext).isConnected();
    }

    static String getUniqueMessageId() {
        // Takes the hex form of the current time and drops its first six digits. For example,
        // 18c5a2b3f40 becomes b3f40, which is appended to Smack's next packet id after a dash.
        String t = Long.toHexString(System.currentTimeMillis()).substring(6);

        return Packet.nextID() + "-" + t;
    }

    public String getCurrentUser() {
        // Needs a logged-in session, since currentUser is dereferenced here.
        return RTSessionManager.getInstance(applicationContext).currentUser.username;
    }

    public List<String> getContactUserNames() throws EaseMobException {
        return RTContactManager.getInstance().getRosterUserNames();
    }

    public List<RTContact> getContacts() throws EaseMobException {
        return RTContactManager.getInstance().getRosterContacts();
    }

    /**
     * 获取签权令牌
     */
    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * 设置签权令牌
     */
    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    /**
     * 重置签权令牌
     */
    public void resetAccessToken() {
        // Clears the token held in RTChatConfig and the one the session stores; this manager's own
        // accessToken field keeps its value.
        RTChatConfig.getInstance().AccessToken = null;
        RTSessionManager.getInstance(this.applicationContext).resetDbToken();
    }

    void doStopService() {
        try {
            // The flag is set before stopping, so it is recorded even if stopService throws; that
            // exception is caught and logged.
            stopService = true;
            Intent intent = new Intent(applicationContext, RTChatService.class);
            this.applicationContext.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void activityResumed() {
        // Guarded because init may not have set the notifier yet; the notify methods below need
        // init to have run.
        if (this.notifier != null) {
            this.notifier.resetNotificationCount();
            this.notifier.cancelNotificaton();
        }
    }

    void notifyMessage(RTMessage message) {
        this.notifier.notifyChatMsg(message);
    }

    void broadcastMessage(RTMessage message) {
        this.notifier.sendBroadcast(message);
    }

    void notifyReadAckMessage(String username, String msgId) {
        this.notifier.sendReadAckMsgBroadcast(username, msgId);
    }

    void notifyDeliveryAckMessage(String username, String msgId) {
        this.notifier.sendDeliveryAckMsgBroadcast(username, msgId);
    }

    void notifyIncomingCall(String from) {
        this.notifier.sendIncomingVoiceCallBroadcast(from);
    }

    public String getNewMessageBroadcastAction() {
        // Each action string is a fixed prefix followed by the broadcast suffix, so receivers must
        // register with exactly these values.
        return "garrolix.newmsg." + getBroadcastSuffix();
    }

    public String getAckMessageBroadcastAction() {
        return "garrolix.ackmsg." + getBroadcastSuffix();
    }

    public String getDeliveryAckMessageBroadcastAction() {
        return "garrolix.deliverymsg." + getBroadcastSuffix();
    }

    public String getContactInviteEventBroadcastAction() {
        return "garrolix.contact.invite." + getBroadcastSuffix();
    }

    public String getOfflineMessageBroadcastAction() {
        return "garrolix.offlinemsg." + getBroadcastSuffix();
    }

    public String getIncomingVoiceCallBroadcastAction() {
        return "garrolix.incomingvoicecall.invite" + getBroadcastSuffix();
    }

    public void changeNickName(String nickName, RTCallback callback) {
        RTContactManager.getInstance().changeNickName(nickName, callback);
    }

    public void changePhone(String phone, RTCallback callback) {
        RTContactManager.getInstance().changePhone(phone, callback);
    }

    public void changeAvatar(byte[] bytes, RTCallback callback) {
        RTContactManager.getInstance().changeAvatar(bytes, callback);
    }

    private String getBroadcastSuffix() {
        return "CHAT";
    }

    private class SingleInvitationListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            // Presences are processed at once when RTChat reports the app initialised; before
            // that, they are kept in offlineRosterPresenceList for processOfflinePresenceMessages.
            if (packet instanceof Presence) {
                Presence response = (Presence) packet;
                if (RTChat.getInstance().appInited) {
                    processRosterPresence(response);
                } else {
                    RTLog.d("chat", "received roster presence, but app is not ready");
                    offlineRosterPresenceList.add(response);
                }
            }
        }

    }

    private void processRosterPresence(Presence presence) {

    }

    private class XmppConnectionListener implements ConnectionListener {

        @Override
        public void connectionClosed() {
            RTLog.d("chat", "closing connection");
            // Each connection event is relayed to the listeners on the handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (RTConnectionListener connectionListener : connectionListeners) {
                        connectionListener.onDisConnected("connectionClosed");
                    }

                }
            });
        }

        @Override
        public void connectionClosedOnError(final Exception e) {
            RTLog.d("chat", "connectionClosedOnError");
            // Group chat rooms are removed through RTGroupManager before the listeners hear of the
            // error, and the error text is appended to the reason they receive.
            RTGroupManager.getInstance().removeMucs();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (RTConnectionListener connectionListener : connectionListeners) {
                        connectionListener.onDisConnected("connectionClosedOnError:" + e.getMessage());
                    }

                }
            });
        }

        @Override
        public void reconnectingIn(int seconds) {
            // The reconnect countdown is only logged and is not passed on to listeners.
            RTLog.d("chat", "reconnectingIn in " + seconds);
        }

        @Override
        public void reconnectionFailed(final Exception e) {
            RTLog.d("chat", "reconnectionFailed");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (RTConnectionListener connectionListener : connectionListeners) {
                        connectionListener.onDisConnected(e.getMessage());
                    }

                }
            });
        }

        @Override
        public void reconnectionSuccessful() {
            RTLog.d("chat", "reconnectionSuccessful");
            // Passed on through onReconnectionSuccessful, which posts onReConnected; unlike
            // onConnectionSuccessful, it does not notify the send locks.
            RTChatManager.this.onReconnectionSuccessful();
        }
    }

    private class RTChatManagerListener implements ChatManagerListener {

        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            // Each chat the ChatManager creates, whether locally or from an incoming message, is
            // stored under its participant and replaces any chat already stored for that key.
            String participant = chat.getParticipant();
            RTChatManager.this.chats.put(participant, chat);
        }

    }

}
