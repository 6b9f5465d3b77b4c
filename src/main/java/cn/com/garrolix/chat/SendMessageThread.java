/*
 * Sends one chat message on a background thread, either through a one-to-one Chat or through a
 * MultiUserChat room. run first waits out a lost connection, finds the room if only a group id was
 * given, and then sends by message type. Images are uploaded over HTTP first, and the upload
 * callback then sends the XMPP message carrying the remote URL. Two static tables map message ids
 * to lock objects. Outside code calls notifySendLock when the server acknowledges one message, and
 * notifySendMsgLocks when the connection returns, waking the threads blocked on those locks.
 */
package cn.com.garrolix.chat;

import android.content.ContentValues;
import android.graphics.BitmapFactory;

import cn.com.garrolix.utils.ImageUtils;
import cn.com.garrolix.utils.RTLog;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class SendMessageThread implements Runnable {
	private static final String TAG = "sender";

	/**
	 * Seconds to wait for the connection to come back; it is multiplied by 1000 before being
	 * passed to wait.
	 */
	private static final int WAIT_SEND_TIME_OUT = 60;

	private RTMessage msg;

	private Chat chat;

	private RTCallback callback;

	private MultiUserChat muc;

	private String groupId;

	/**
	 * Per-instance lock that the sending thread waits on for the server acknowledgement of this
	 * message.
	 */
	private Object mutex = new Object();

	/**
	 * Shared across all senders and keyed by packet id; an entry that is still present after the
	 * wait means no acknowledgement arrived.
	 */
	static Hashtable<String, Object> sendLocks;

	private static final int WAIT_TIME_OUT = 60;

	/**
	 * Per-instance lock used only by checkConnection while it waits for the connection to come
	 * back.
	 */
	private Object sendMutex = new Object();

	static Hashtable<String, Object> sendMsgLocks;

	/**
	 * Package-level constructor for group messages where only the group id is known; run then
	 * looks up the MultiUserChat.
	 */
	SendMessageThread(String groupId, RTMessage msg,
					  RTCallback callback) {
		this.groupId = groupId;
		this.msg = msg;
		this.callback = callback;
	}

	public SendMessageThread(Chat chat, RTMessage msg,
							 RTCallback callback) {
		this.chat = chat;
		this.msg = msg;
		this.callback = callback;
	}

	public SendMessageThread(MultiUserChat muc, RTMessage msg,
							 RTCallback callback) {
		this.muc = muc;
		this.msg = msg;
		this.callback = callback;
	}

	static synchronized void addSendLock(String msgid, Object mutex) {
		if (sendLocks == null) {
			sendLocks = new Hashtable<String, Object>();
		}
		sendLocks.put(msgid, mutex);
	}

	/**
	 * Removes the entry before notifying, so the waiting sender sees it gone and treats the send
	 * as acknowledged; an unknown id does nothing.
	 */
	static synchronized void notifySendLock(String msgid) {
		if (sendLocks == null) {
			return;
		}
		Object mutex = sendLocks.remove(msgid);
		if (mutex != null) {
			synchronized (mutex) {
				mutex.notify();
			}
		}
	}

	@Override
	public void run() {
		checkConnection();
		// A group message built from a groupId has no room yet; a failed lookup marks the message
		// FAIL and ends the thread before anything is sent.
		if (msg.chatType == RTMessage.ChatType.GroupChat && muc == null) {
			if (groupId != null) {
				String eid = RTContactManager.getEidFromGroupId(groupId);
				try {
					muc = RTGroupManager.getInstance().getMUC(eid);
				} catch (Exception e) {
					msg.status = RTMessage.Status.FAIL;
					updateMsgState(msg);
					if (callback != null) {
						callback.onError(-2, e.getMessage());
					}
					return;
				}
			}
		}

		RTLog.d(TAG, "sending msg:" + msg.toString());
		msg.status = RTMessage.Status.INPROGRESS;
		// TXT deliberately falls through to LOCATION, and any other type is also sent as a plain
		// XMPP message.
		switch (msg.type) {
			case TXT:
				// handle location msg in this type
			case LOCATION:
				sendMessageXmpp(msg);
				break;
			case IMAGE:
				sendImageMessage(msg, callback);
				break;
			case VOICE:
				sendFileMessage(msg, callback);
				break;
			case FILE:
				sendFileMessage(msg, callback);
				break;
			case VIDEO:
				sendVideoMessage(msg, callback);
				break;
			default:
				sendMessageXmpp(msg);
		}
	}

	private void sendMessageXmpp(final RTMessage message) {
		try {
			// Builds the JSON body; the packet id is set to the message id so the server
			// acknowledgement can be matched against sendLocks.
			String jsonBody = MessageEncoder.getJSONMsg(message, false);

			Message msg = new Message();
			msg.setPacketID(message.getMsgId());

			RTChatOptions options = RTChatManager.getInstance()
					.getChatOptions();
			if (options.getUseEncryption()) {
				jsonBody = RTEncryptUtils.encryptMessage(jsonBody,
						message.getTo());
				msg.addExtension(new EncryptPacketExtension());
			}

			msg.setBody(jsonBody);

			// The lock is registered before sending, so an acknowledgement that arrives before the
			// wait below still removes the entry.
			if (options.getRequireServerAck()) {
				addSendLock(msg.getPacketID(), mutex);
			}

			if (message.chatType == RTMessage.ChatType.GroupChat) {
				msg.setType(Message.Type.groupchat);
				msg.setTo(muc.getRoom());
				muc.sendMessage(msg);
			} else {
				chat.sendMessage(msg);
			}

			if (options.getRequireServerAck()) {
				synchronized (mutex) {
					// Waits only if the entry is still present, which avoids waiting the full 60
					// seconds when the acknowledgement has already been handled.
					if (sendLocks.containsKey(message.getMsgId())) {
						mutex.wait(WAIT_TIME_OUT * 1000);
					}
				}
				// A non-null result means nobody removed the entry within the timeout, so the send
				// counts as failed.
				Object lock = sendLocks.remove(msg.getPacketID());
				if (lock != null) {
					message.status = RTMessage.Status.FAIL;

					updateMsgState(message);

					if (callback != null) {
						callback.onError(-2, "no response from server");
					}
					return;
				}
			}

			message.status = RTMessage.Status.SUCCESS;
			updateMsgState(message);

			if (callback != null) {
				callback.onSuccess();
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.status = RTMessage.Status.FAIL;
			updateMsgState(message);

			if (callback != null) {
				callback.onError(-2, e.toString());
			}
		}
	}

	/**
	 * Resolves the local file (falling back to its thumbnail), optionally scales it, and records
	 * the pixel size. It then optionally encrypts and uploads the file, and sends the XMPP message
	 * only from the upload success callback.
	 */
	private void sendImageMessage(final RTMessage message,
								  final RTCallback callback) {
		ImageMessageBody body = (ImageMessageBody) message.body;
		String filePath = body.localUrl;
		File file = null;
		if (filePath != null) {
			file = new File(filePath);
			if (!file.exists()) {
				// fall back to the thumbnail image
				filePath = getThumbnailImagePath(filePath);
				file = new File(filePath);
			}
		}

		if (file == null || (!file.exists())) {
			if (callback != null) {
				callback.onError(-3, "file doesn't exist");
			}
			return;
		}

		// When the original is not requested, a scaled copy may be produced; the file is replaced
		// only if a different path came back.
		if (!body.isSendOriginalImage()) {
			String originFilePath = filePath;
			filePath = ImageUtils.getScaledImage(
					RTChatConfig.getInstance().applicationContext, filePath);
			if (!filePath.equals(originFilePath)) {
				file = new File(filePath);
			}

		}

		// Reads width and height from the scaled (but not yet encrypted) file, so the body carries
		// the dimensions of what the receiver decodes.
		BitmapFactory.Options options = ImageUtils.getBitmapOptions(filePath);
		body.width = options.outWidth;
		body.height = options.outHeight;

		HttpFileManager hfm = new HttpFileManager(
				RTChatConfig.getInstance().applicationContext,
				RTChatConfig.USER_SERVER);
		String uploadUrl = getUploadUrl();

		if (RTChatManager.getInstance().getChatOptions().getUseEncryption()) {
			filePath = RTEncryptUtils.encryptFile(filePath, message.getTo());
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("restrict-access", "true");
		params.put("Authorization", "Basic "
				+ RTChatManager.getInstance().getAccessToken());
		hfm.uploadFile(filePath, uploadUrl, null, null, params,
				new CloudOperationCallback() {

					@Override
					public void onProgress(int progress) {
						message.progress = progress;
						if (callback != null) {
							callback.onProgress(progress, null);
						}
					}

					@Override
					public void onError(String errorMessage) {
						message.status = RTMessage.Status.FAIL;
						updateMsgState(message);
						if (callback != null) {
							callback.onError(-2, errorMessage);
						}
					}

					@Override
					public void onSuccess(String data) {
						// The upload response is used as the remote URL after stripping double
						// quotes. For example, "\"/chatfile/abc\"" becomes /chatfile/abc.
						body.remoteUrl = data.replace("\"", "");
						body.thumbnailUrl = null;
						body.secret = null;
						body.thumbnailSecret = null;
						sendMessageXmpp(message);
					}
				});
	}

	/**
	 * Prefixes th to the file name and keeps the directory. For example, /a/b/pic.jpg gives
	 * /a/b/thpic.jpg; a path with no slash gives thpic.jpg, because lastIndexOf returns -1.
	 */
	private String getThumbnailImagePath(String imagePath) {
		String newThumbnailFileName = "th"
				+ imagePath.substring(imagePath
				.lastIndexOf("/") + 1, imagePath.length());
		return imagePath.substring(0,
				imagePath.lastIndexOf("/") + 1)
				+ newThumbnailFileName;
	}

	private void sendFileMessage(final RTMessage message,
								 final RTCallback callback) {
		throw new RuntimeException("未实现");

	}

	private void sendVideoMessage(final RTMessage message,
								  final RTCallback callback) {
		throw new RuntimeException("未实现");
	}


	/**
	 * Stores the status enum's ordinal, so reordering RTMessage.Status changes the meaning of rows
	 * already in the database.
	 */
	private void updateMsgState(RTMessage message) {
		ContentValues values = new ContentValues();
		values.put("status", message.status.ordinal());
		RTChatDB.getInstance().updateMessage(message.msgId, values);
	}

	private String getUploadUrl() {
		String uploadUrl = "";
		if (RTChatConfig.USER_SERVER.contains("http")) {
			uploadUrl = RTChatConfig.USER_SERVER + "/chatfile/";
		} else {
			if (RTChatConfig.getInstance().getIsHttps()) {
				uploadUrl = "https://" + RTChatConfig.USER_SERVER + "/chatfile/";
			} else {
				uploadUrl = "http://" + RTChatConfig.USER_SERVER + "/chatfile/";
			}

		}
		return uploadUrl;
	}

	/**
	 * if there is a connection problem, we wait here for up to 60 seconds
	 * until notifySendMsgLocks wakes us, then the message is sent
	 * */
	private void checkConnection() {
		try {
			RTChatManager.getInstance().checkConnection();
		} catch (Exception e) {
			// The lock is registered while sendMutex is held, so a notify from notifySendMsgLocks
			// cannot slip in before the wait starts.
			synchronized (sendMutex) {
				addSendMsgLock(msg.getMsgId(), sendMutex);
				try {
					sendMutex.wait(WAIT_SEND_TIME_OUT * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	static synchronized void addSendMsgLock(String msgid, Object mutex) {
		if (sendMsgLocks == null) {
			sendMsgLocks = new Hashtable<String, Object>();
		}
		sendMsgLocks.put(msgid, mutex);
	}

	/**
	 * Wakes every thread waiting for the connection at once and empties the table; a thread that
	 * timed out has its stale entry removed here.
	 */
	static synchronized void notifySendMsgLocks() {
		if (sendMsgLocks == null || sendMsgLocks.size() == 0) {
			return;
		}
		for (Object mutex : sendMsgLocks.values()) {
			synchronized (mutex) {
				mutex.notify();
			}
		}
		sendMsgLocks.clear();
	}

}
