/*
 * Wraps one Smack XMPPConnection for one account: it builds the connection settings, connects,
 * authenticates, announces presence and keeps the link up with a background reconnection thread.
 * connectSync is the main path: connect opens the socket, initConnection attaches the listeners
 * and advertises service-discovery features, login authenticates and sends presence, and then
 * RTChatManager is told the connection succeeded. Failures can hand over to
 * startReconnectionThread, which keeps calling reconnectSync with a delay until the link is up or
 * disconnect sets isDone. The inner listener restarts that loop when the connection closes on an
 * error other than a conflict. The most recently constructed manager is kept as the static
 * instance.
 */
package cn.com.garrolix.chat;

import android.content.Context;
import android.os.PowerManager;

import cn.com.garrolix.chat.exceptions.AuthenticationException;
import cn.com.garrolix.chat.exceptions.EaseMobException;
import cn.com.garrolix.chat.exceptions.NetworkUnconnectedException;
import cn.com.garrolix.utils.RTLog;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.VCardProvider;

public class XmppConnectionManager {
	private static final String TAG = XmppConnectionManager.class.getSimpleName();

	private static final int DEFAULT_XMPP_PORT = 5222;
	private static final String RESOURCE = "Xmobile";
	private static final String LOCK = "acme.lock";
	/**
	 * Each constructor call overwrites this, so getInstance returns the last manager built until
	 * resetInstance clears it.
	 */
	private static XmppConnectionManager instance = null;

	private Context context;

	private final String jid;
	private final String host;
	private final int port;
	private final String password;
	
	private XMPPConnection connection;
	private ConnectionConfiguration connectionConfig;
	private final XmppConnectionListener connectionListener = new XmppConnectionListener();
	private ConnectionListener chatConnectionListener = null;

	/**
	 * False by default; only when it is true does login create and acquire a partial wake lock,
	 * and only once per manager.
	 */
	boolean enableWakeLock = false;
	PowerManager.WakeLock wakeLock = null;
	private boolean isForcedDisconnect = false;
	/**
	 * Within this class it is only ever set to true, by disconnect, after which connectSync,
	 * reconnectSync, reConnect and the reconnection loop all do nothing.
	 */
	boolean isDone = false;
	/**
	 * Number of retry waits since the last reset; timeDelay reads it to choose between a short and
	 * a long pause.
	 */
	private int attempts = 0;
	private Thread reconnectionThread = null;

	boolean autoreconnect = false;

	public XmppConnectionManager(String jid, String password, String host, Context context) {
		this(jid, password, host, DEFAULT_XMPP_PORT, context);
	}

	public XmppConnectionManager(final String jid, final String password, final String host, final int port, final Context context) {
		this.jid = jid;
		this.password = password;
		this.host = host;
		this.port = port;
		this.context = context;
		// The settings must exist before the XMPPConnection is built, because the connection takes
		// them at construction.
		this.initConnectionConfig();
		this.connection = new XMPPConnection(connectionConfig);
		XmppConnectionManager.instance = this;
	}

	/**
	 * try to get an existing single instance 
	 * @return XmppConnectionManager instance if there is, otherwise null.
	 */
	public static XmppConnectionManager getInstance() {
		return instance;
	}

	/**
	 * release the singleton instance 
	 */
	public static void resetInstance() {
		instance = null;
	}

	/**
	 * setting common parameters
	 */
	private void initConnectionConfig() {
		// Runs on every construction, even before the null check below.
		configure(ProviderManager.getInstance());

		// Only the constructor calls this, so connectionConfig is still null here. The three
		// static calls change Smack settings for the whole process, including a 60000 ms reply
		// timeout.
		if (null == connectionConfig) {
			Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
			SASLAuthentication.supportSASLMechanism("PLAIN");
			SmackConfiguration.setPacketReplyTimeout(60000);

			connectionConfig = new ConnectionConfiguration(this.host, this.port, RTChatConfig.getInstance().getDomain());

			connectionConfig.setDebuggerEnabled(RTChatConfig.debugMode);
			connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			connectionConfig.setSASLAuthenticationEnabled(true);
			connectionConfig.setRosterLoadedAtLogin(false);
			// Presence is not sent automatically at login; login and reconnectionSuccessful send
			// it themselves.
			connectionConfig.setSendPresence(false);
			connectionConfig.setReconnectionAllowed(true);
			autoreconnect = true;
		}

	}

	/**
	 * Connect and login synchronously.
	 */
	public synchronized void connectSync(boolean reConnectOnFailed) throws EaseMobException {
		if (isDone) {
			return;
		}

		isForcedDisconnect = false;

		// Failures to open the socket are rethrown at once, so reConnectOnFailed only applies to
		// the setup and login steps below.
		try {
			if (!connection.isConnected()) {
				connect();
			}
		} catch (EaseMobException e) {
			throw e;
		}

		
		try {
			initConnection();

			if (!connection.isAuthenticated()) {
				login();
			}

			RTChatManager.getInstance().onConnectionSuccessful();
		} catch (EaseMobException e) {
			if (reConnectOnFailed) {
				// reConnect drops the socket and starts the background retry loop; the exception
				// still reaches the caller.
				reConnect();
			}
			throw e;
		}

	}



	private synchronized void login() throws EaseMobException {
		if (null == connection) {
			setupConnection();
		}

		try {
			if (connection.isAuthenticated()) {
				return;
			}

			if (!connection.isConnected()) {
				throw new NetworkUnconnectedException(
						"Connection is not connected as expected");
			}

			// The resource is always the fixed value returned by getXmppResource.
			connection.login(jid, password, getXmppResource(context));

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			if ((null == wakeLock) && enableWakeLock) {
				wakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), LOCK);
				wakeLock.acquire();
			}
		} catch(IllegalStateException e) {
			// An "already logged in" error is ignored, so control still reaches the presence send
			// below.
			if(e.toString().indexOf(" Already logged in to server") >= 0) {
				// this exception can be ignored safely.
			} else {
				throw new EaseMobException(e.toString());
			}
		} catch (Exception e) {
			// Server errors become AuthenticationException by substring, checked in order: a
			// message containing both "401" and "not-authorized" yields "401". A null message or
			// no match gives a plain EaseMobException.
			String errorMessage = e.getMessage();
			if (null != errorMessage) {
				if (errorMessage.contains("401")) {
					throw new AuthenticationException("401");
				} else if (errorMessage.contains("not-authorized")) {
					throw new AuthenticationException("not-authorized");
				} else if (errorMessage.contains("SASL authentication failed using mechanism PLAIN")) {
					throw new AuthenticationException("SASL authentication failed using mechanism PLAIN");
				}
			} 
			throw new EaseMobException(errorMessage);
		}

		// Needed because setSendPresence(false) stops Smack from announcing the user after login.
		Presence presence = new Presence(Presence.Type.available);
		connection.sendPacket(presence);
	}

	private synchronized void reConnect() {
		connection.disconnect();
		if (!isDone) {
			startReconnectionThread();
		}
	}

	private void resetAttempts() {
		attempts = 0;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	private synchronized void startReconnectionThread() {
		if (isDone) {
			return;
		}

		// If a loop is already running, only the counter is reset, so its next wait is back to 5
		// seconds.
		if ((null != reconnectionThread) && reconnectionThread.isAlive()) {
			resetAttempts();
			return;
		}

		resetAttempts();

		reconnectionThread = new Thread() {
			public void run() {
				// Thread.interrupted clears the flag it reads. An interrupt that arrives during
				// the one-second sleeps ends the thread through the catch below instead.
				while (!isConnected() && !isDone && !this.interrupted()) {
					try {
						reconnectSync();
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
					// The wait is counted down in one-second steps, so a restored link or
					// disconnect is noticed within about a second.
					int timeDelay = timeDelay();
					while ((!isConnected()) && (!isDone) && timeDelay > 0) {
						try {
							sleep(1000);
							timeDelay--;
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
			}
		};

		reconnectionThread.setName("ACME Reconnection Thread");
		// A daemon thread, so it does not keep the process alive on its own.
		reconnectionThread.setDaemon(true);
		reconnectionThread.start();
	}

	public void reconnectSync() throws EaseMobException {
		if (isDone) {
			return;
		}
		// Passing false keeps a failure inside the retry loop from calling reConnect, since the
		// loop itself will try again.
		connectSync(false);
	}

	private int timeDelay() {
		attempts++;
		// For example, attempts 1 to 9 each wait 5 seconds, and the 10th and later wait 15
		// seconds.
		if (attempts > 9) {
			return 15;
		}
		return 5;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoreconnect = autoReconnect;
		// Also switches Smack's own reconnection setting on the shared configuration.
		this.connectionConfig.setReconnectionAllowed(autoReconnect);
	}

	public boolean isAuthenticated() {
		if (null == connection) {
			return false;
		}
		return connection.isAuthenticated();
	}


	public boolean isConnected() {
		if (null == connection) {
			return false;
		}
		return connection.isConnected();
	}

	public boolean disconnect() {
		try {
			// Set before the interrupt and disconnect, so the retry loop and any later connectSync
			// stop instead of reconnecting.
			isDone = true;
			
			if (null != reconnectionThread) {
				reconnectionThread.interrupt();
			}
			
			setAutoReconnect(false);
			autoreconnect = false;
			
			if (null != connection) {
				isForcedDisconnect = true;
				connection.disconnect();
			}
			
			if (null != wakeLock) {
				wakeLock.release();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Registers parsers with Smack's process-wide ProviderManager, keyed by element name and
	 * namespace, so incoming disco, privacy, delay, vCard, MUC, invitation, offline, chat-state
	 * and data-form payloads are parsed into typed objects.
	 */
	private void configure(ProviderManager pm) {

		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());

		// Delayed Delivery
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());

		// VCard
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());

		// Multi User Chat
		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());

		// MUC invitations
		pm.addExtensionProvider("x", "jabber:x:conference", new GroupChatInvitation.Provider());

		// Offline Message Requests
		pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());

		// Offline Message Indicator
		pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());

		// Chat State Provider
		ChatStateExtension.Provider chatStateProvider = new ChatStateExtension.Provider();
		// One provider instance handles all five chat-state elements, which share the same
		// namespace.
		pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", chatStateProvider);
		pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", chatStateProvider);
		pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", chatStateProvider);
		pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", chatStateProvider);
		pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", chatStateProvider);

		// Data Form Provider
		pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());
	}

	/**
	 * Attached to the current connection at once; initConnection attaches it again on each
	 * successful connect.
	 */
	public void setChatConnectionListener(ConnectionListener chatConnectionListener) {
		this.chatConnectionListener = chatConnectionListener;
		connection.addConnectionListener(chatConnectionListener);
	}

	public void connect() throws NetworkUnconnectedException {
		if (null == connection) {
			setupConnection();
		}
		
		if (null == connection) {
			throw new NetworkUnconnectedException("fail to setup connection");
		}
		
		if(connection.isConnected()) {
			return;
		}

		try {
			connection.connect();
		} catch (Exception e) {
			// An exception with a null or empty message falls back to its toString text.
			String errMessage = e.getMessage() != null && !"".equals(e.getMessage()) ? e.getMessage() : e.toString();
			throw new NetworkUnconnectedException(errMessage);
		}
	}

	private void setupConnection() {
		try {
			// Builds a fresh connection from the stored settings.
			this.connection = new XMPPConnection(connectionConfig);
		} catch (Throwable e) {
			connection.disconnect();
		}
	}

	private void initConnection() throws NetworkUnconnectedException {
		if(!connection.isConnected()) {
			throw new NetworkUnconnectedException("Connection is not connected as expected");
		}
		// Listeners are attached only once the socket is open; on a closed socket, connectSync's
		// catch can trigger a reconnect.
		connection.addConnectionListener(connectionListener);
		connection.addConnectionListener(chatConnectionListener);

		initFeatures();
	}

	private void initFeatures() {
		// Reuses the discovery manager already bound to this connection, creating one only when
		// none exists.
		ServiceDiscoveryManager sdManager = ServiceDiscoveryManager.getInstanceFor(connection);
		if (null == sdManager) {
			sdManager = new ServiceDiscoveryManager(connection);
		}

		sdManager.setIdentityName("Acme_IM");
		sdManager.setIdentityType("phone");

		sdManager.addFeature("http://jabber.org/protocol/disco#info");
		sdManager.addFeature("http://jabber.org/protocol/caps");

		// avatar
		 sdManager.addFeature("urn:xmpp:avatar:metadata");
		 sdManager.addFeature("urn:xmpp:avatar:metadata+notify");
		 sdManager.addFeature("urn:xmpp:avatar:data");

		 sdManager.addFeature("urn:xmpp:ping");

		 // nick and nick+notify
		 sdManager.addFeature("http://jabber.org/protocol/nick");
		 sdManager.addFeature("http://jabber.org/protocol/nick+notify");

		 // multi user chat
		 sdManager.addFeature("http://jabber.org/protocol/muc");
		 sdManager.addFeature("http://jabber.org/protocol/muc#rooms");

		 sdManager.addFeature("http://jabber.org/protocol/disco#info");
		 sdManager.addFeature("jabber:iq:privacy");
		
	}
	
	/**
	 * Runs for every close path reported by XmppConnectionListener; it logs only when a context is
	 * set.
	 */
	private void onDisconnected() {
		if(null != wakeLock) {
			wakeLock.release();
		}
		
		if(null == context) {
			return;
		}
		
		RTLog.d(TAG, "connection disconnected.");
	}
	
	/**
	 * The context argument is not used; every session uses the same resource string.
	 */
	public static String getXmppResource(Context context) {
		return RESOURCE;
	}
	
	/**
	 * listener of connection
	 */
	private class XmppConnectionListener implements ConnectionListener {

		@Override
		public void connectionClosed() {
			onDisconnected();

		}

		/**
		 * A "conflict" error turns reconnection off so this client does not keep retrying. Any
		 * other error, or a null message, restarts the background retry loop.
		 */
		@Override
		public void connectionClosedOnError(Exception e) {
			if((e != null) && (null != e.getMessage()) && (e.getMessage().contains("conflict"))) {
				setAutoReconnect(false);
			} else {
				startReconnectionThread();
			}
			
			onDisconnected();
		}

		@Override
		public void reconnectingIn(int seconds) {

		}

		@Override
		public void reconnectionFailed(Exception e) {			
			onDisconnected();
		}

		/**
		 * Presence is sent again because the settings disable the automatic presence at login.
		 */
		@Override
		public void reconnectionSuccessful() {
			Presence presence = new Presence(Presence.Type.available);
			connection.sendPacket(presence);
		}
	}
}
