/*
 * Runs the chat session lifecycle as a process-wide singleton bound to the application context.
 * login runs loginSync on a background thread, guarded by the loginOngoing flag. loginSync opens
 * the per-user database and builds a fresh XMPP connection. It then creates the user's
 * directories, connects, and initialises the contact, group and chat managers in that order before
 * starting the chat service. logout closes the connection and database and clears the cached
 * access token on another thread, and scheduleNextHeartBeat arms a repeating wake-up alarm.
 */
package cn.com.garrolix.chat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.com.garrolix.chat.exceptions.AuthenticationException;
import cn.com.garrolix.utils.NetUtils;
import cn.com.garrolix.utils.PathUtil;

class RTSessionManager {
    private static final String TAG = "Session";
    private Context appContext = null;
    private XmppConnectionManager xmppConnectionManager = null;

    /**
     * Set by login and cleared on every exit path of loginSync and at the end of logout; while it
     * is true, further login calls return without calling their callback.
     */
    private boolean loginOngoing = false;
    public RTContact currentUser = null;

    String username;
    String password;
    private static RTSessionManager instance = null;

    public static synchronized RTSessionManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to a shorter-lived
            // context passed by the caller.
            instance = new RTSessionManager(context.getApplicationContext());
        }
        return instance;

    }


    private RTSessionManager(Context context) {
        appContext = context;
    }


    /**
     * Synchronized so the check-and-set of loginOngoing is atomic between callers. The callback
     * runs on the new background thread, not on the caller's thread.
     */
    public synchronized void login(final String username, final String password, final boolean resume, final RTCallback callback) {
        if (loginOngoing) {
            return;
        }
        loginOngoing = true;
        (new Thread() {
            @Override
            public void run() {
                try {
                    loginSync(username, password, resume);
                } catch (Exception e) {
                    // Every failure is reported with code -1 and the exception message, for
                    // example the fixed credentials message from loginSync.
                    if (callback != null)
                        callback.onError(-1, e.getMessage());
                    return;
                }
                if (callback != null)
                    callback.onSuccess();
            }
        }).start();
    }


    public void logout() {
        (new Thread() {
            public void run() {
                if (xmppConnectionManager != null)
                    xmppConnectionManager.disconnect();
                if(RTChatDB.getInstance()!=null)
                    RTChatDB.getInstance().closeDatabase();
                RTChatConfig.getInstance().AccessToken=null;
                RTChatConfig.getInstance().AccessTokeSavedTime=0;
                // The flag is cleared last, only after the connection and database have been
                // closed.
                loginOngoing = false;
            }
        }).start();

    }

    public void loginSync(String username, String password, boolean resume) throws Exception {
        String eid = RTContactManager.getBareEidFromUserName(username);

        // If a session is already connected and authenticated, it returns early and leaves
        // currentUser, the stored credentials and the database of the earlier login untouched.
        if (isConnected()) {
            loginOngoing = false;
            return;
        }

        // currentUser and the credentials are recorded before any connection exists, and they stay
        // set if a later step throws.
        currentUser = new RTContact(eid, username);
        this.username = username;
        this.password = password;
        // The database is opened before the connection is built; a failure in either clears the
        // flag and rethrows unchanged.
        try {
            //create databases
            RTChatDB.initDB(appContext, username);
            //init xmpp connection
            initXmppConnection(eid, password);
        } catch (Exception e) {
            loginOngoing = false;
            throw e;
        }


        // connect to the server
        try {
            PathUtil.getInstance().initDirs(null, username, appContext);
            // The managers are initialised only after connectSync returns, so they receive a
            // connection manager that has already connected.
            xmppConnectionManager.connectSync(resume);
            RTContactManager.getInstance().init(appContext,xmppConnectionManager);
            RTGroupManager.getInstance().init(appContext,xmppConnectionManager);
            RTChatManager.getInstance().init(appContext,xmppConnectionManager);

            RTChatManager.getInstance().doStartService();
        } catch (AuthenticationException e) {
            loginOngoing = false;
            // An authentication failure is replaced by a plain Exception whose fixed message says
            // the username or password is wrong, so the original cause is not passed on.
            throw new Exception("用户名或密码错误");
        } catch (Exception e) {
            loginOngoing = false;
            throw e;
        }


        loginOngoing = false;
    }

    /**
     * init xmpp connection
     *
     * @param username
     * @param password
     */
    private void initXmppConnection(String username, String password) {

        // 重复登录时先断开并释放已有的连接
        if (xmppConnectionManager != null) {
            // On a repeated login the old connection is disconnected, with errors printed and
            // ignored. The shared instance is then reset before a new one is created.
            try {
                xmppConnectionManager.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            XmppConnectionManager.resetInstance();

            xmppConnectionManager = null;
        }


        xmppConnectionManager = new XmppConnectionManager(username, password,
                RTChatConfig.CHATSERVER, RTChatConfig.CHATPORT, appContext);

        // Roster storage is attached while the connection is still unconnected, since connectSync
        // runs later in loginSync.
        if (RTContactManager.getInstance().enableRosterVersion) {
            xmppConnectionManager.getConnection().setRosterStorage(RTContactManager.getInstance().getRosterStorage(appContext));
            //load contacts
            RTContactManager.getInstance().loadContacts();
        }
        // Packet listeners are registered on the new connection before it connects, so packets
        // arriving right after login reach them.
        RTChatManager.getInstance().addPacketListeners(xmppConnectionManager.getConnection());
    }


    public boolean isConnected() {
        if (xmppConnectionManager == null)
            return false;
        // The non-short-circuit & calls both checks; the result is true only when the connection
        // is both connected and authenticated.
        return xmppConnectionManager.isConnected() & xmppConnectionManager.isAuthenticated();
    }


    void resetDbToken() {
    }

    private PendingIntent heartbeatIntent = null;
    private HeartBeatReceiver heartbeatReceiver = null;

    void scheduleNextHeartBeat() {

        try {
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            if (heartbeatIntent == null) {
                Intent intent = new Intent("garrolix.chat.heatbeat");
                // The PendingIntent is created once and reused, so each call replaces the pending
                // alarm instead of adding another.
                heartbeatIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
            }
            if (heartbeatReceiver == null) {
                heartbeatReceiver = new HeartBeatReceiver();
                IntentFilter intentFilterHeartBeat = new IntentFilter("garrolix.chat.heatbeat");
                // The receiver is registered only once, on the application context.
                appContext.registerReceiver(heartbeatReceiver, intentFilterHeartBeat);
            }

            // The delay is 120 s on Wi-Fi and 180 s otherwise; off Wi-Fi, nextTime = now + 180 *
            // 1000 = now + 180000 ms.
            int delayInSecond = 120;

            if (!NetUtils.isWifiConnection(appContext))
                delayInSecond = 180;
            long nextTime = (System.currentTimeMillis() + delayInSecond * 1000);
            // From KitKat on, set() may be deferred and batched by the system, so setExact keeps
            // the heartbeat on time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, nextTime, heartbeatIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, nextTime, heartbeatIntent);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, and in that case no next heartbeat is
            // scheduled.
            e.printStackTrace();
        }
    }
}
