/*
 * Receives XMPP packets and turns chat messages that have a body and aren't repeats into RTMessage
 * objects, which it stores in RTChatDB, caches in the chat manager and then announces through
 * notifyMessage. Offline messages are stored and cached but held back from notification until
 * processOfflineMessages runs; resetOfflineFlags makes later offline messages be held again.
 * Messages with a file body get a local path, and non-FILE ones have their data fetched on a
 * cached thread pool by ReceiveMessageThread. The static ackMessage sends a receipt to the server
 * domain and, for chat messages when the option asks for it, a delivery notice to the sender.
 */
package cn.com.garrolix.chat;

import cn.com.garrolix.corelib.utils.DateUtils;
import cn.com.garrolix.utils.PathUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

class RTChatListener implements PacketListener {
	private static final String TAG = "chat";
	/**
	 * At most 20 packet IDs are kept in memory. Once the queue is full, the oldest ID is dropped
	 * before a new one is added.
	 */
	protected static final int RECENT_QUEUE_SIZE = 20; // 消息ID保存个数
	protected ArrayBlockingQueue<String> recentMsgIdQueue;

	/**
	 * These three fields hold the last message seen by isDuplicateMsg, updated on every call, for
	 * the one-second repeat check.
	 */
	protected String previousFrom = "";
    protected String previousBody = "";
    protected long previousTime = System.currentTimeMillis();
    protected RTChatManager chatManager = null;
    protected ExecutorService recvThreadPool = null;

    private long lastOfflineMsgTime = 0;
    private static final long OFFLINE_INTERVAL = 5000;
    private boolean offlineMsgProcessed = false;
    Set<String> offlineMsgUserSenders;
    Set<String> offlineMsgGrpSenders;
    private RTMessage lastOfflineMsg;

    public RTChatListener(RTChatManager chatMgr) {
    	this.chatManager = chatMgr;

    	// A cached pool starts new threads as needed, so several file downloads can run at once.
    	recvThreadPool = Executors.newCachedThreadPool();

    	recentMsgIdQueue = new ArrayBlockingQueue<String>(RECENT_QUEUE_SIZE);
    	offlineMsgUserSenders = Collections.synchronizedSet(new HashSet<String>());
    	offlineMsgGrpSenders = Collections.synchronizedSet(new HashSet<String>());
    	lastOfflineMsg = null;
    }

    /**
     * Returns without sending anything when the message has no packet ID or already carries a
     * receipts extension. Otherwise the receipt reuses the original packet ID and also carries it
     * as the "id" value of a "received" extension.
     */
    protected static void ackMessage(Message ackedMessage) {
    	String msgId = ackedMessage.getPacketID();
    	if (msgId == null || msgId.equals("")) {
    		return;
    	}

    	// 消息本身已带回执扩展时，不再发送回执
		if (ackedMessage.getExtension("urn:xmpp:receipts") != null) {
			return;
		}

    	//发送message received.
        RTDefaultPacketExtension received = new RTDefaultPacketExtension("received");
        Message ack = new Message();
        ack.setPacketID(msgId);
        ack.setTo(RTChatConfig.DOMAIN);
        ack.setFrom(ackedMessage.getTo());

        received.setValue("id", msgId);

        ack.addExtension(received);
        XmppConnectionManager.getInstance().getConnection().sendPacket(ack);

        //发送message delivery.如果需要的话
        if (ackedMessage.getType() == Message.Type.chat && RTChatManager.getInstance().getChatOptions().getRequireDeliveryAck()) {
        	RTDefaultPacketExtension delivery = new RTDefaultPacketExtension("delivery");
            Message deliverMsg = new Message();
            deliverMsg.setTo(ackedMessage.getFrom());
            deliverMsg.setFrom(ackedMessage.getTo());

            delivery.setValue("id", msgId);

            deliverMsg.addExtension(delivery);
            // The delivery notice carries the ID twice, as the extension's "id" value and as the
            // body.
            deliverMsg.setBody(msgId);
            deliverMsg.setType(Message.Type.normal);
            XmppConnectionManager.getInstance().getConnection().sendPacket(deliverMsg);
            // 更新送达状态
            RTChatDB.getInstance().updateMessageDelivered(msgId, true);
        }
    }

    @Override
    public synchronized void processPacket( Packet packet )
    {
    	// Non-Message packets are ignored. Because this method is synchronized, packets are
    	// handled one at a time, which keeps the previous* fields and the ID queue consistent.
    	if( !(packet instanceof Message) )
    		return;

    	processMessage((Message)packet);
    }

    /**
     * Returns true for messages treated as handled (empty body, duplicate), false for any type
     * other than chat, and otherwise the result of processRTMessage.
     */
    protected boolean processMessage(Message xmppMessage)
    {
    	if (xmppMessage.getBody() == null || xmppMessage.getBody().equals("")) {
    		return true;
    	}

        if (isDuplicateMsg(xmppMessage)) {
            return true;
        }

        if (xmppMessage.getType() == Message.Type.chat) {
        	RTMessage msgObj = MessageEncoder.parseXmppMsg(xmppMessage);
        	// The encrypt flag set here is read back as "isencrypted" when the file data thread is
        	// started.
        	PacketExtension encryptExt = xmppMessage.getExtension("encrypt", "jabber:client");
        	if(encryptExt!=null)
        	{
        		msgObj.setAttribute("isencrypted", true);
        	}
        	return processRTMessage(msgObj);
        }

        return false;
    }

	/**
	 * Returns false for a null or deleted message and true for CMD messages, which are neither
	 * stored nor notified.
	 */
	protected boolean processRTMessage(final RTMessage message) {
		if (message == null) {
			return false;
		}

		//被删除的消息，不再予以处理
		if (RTChatDB.getInstance().isMessageDeleted(message.msgId)) {
			return false;
		}

		if (message.type == RTMessage.Type.CMD) {
        	//内部的命令消息，暂不取出
			return true;
        }

		if (message.getMsgId() == null) {
			//没有消息id时，用时间戳生成
			message.msgId = DateUtils.getTimestampString();
		}

		// The message is saved and notified right away while the download thread runs in parallel,
		// so its status is not set here.
		if (message.body instanceof FileMessageBody && message.getType() != RTMessage.Type.FILE) {
			//预先设置本地路径
			setLocalUrl(message);

			//这个时候需要去取相应的文件数据
			boolean encrypted = message.getBooleanAttribute("isencrypted", false);
			ReceiveMessageThread getDataThread = new ReceiveMessageThread(message, encrypted);
			recvThreadPool.execute(getDataThread);
		} else if (message.getType() == RTMessage.Type.FILE) {
			//文件的本地路径使用文件名
			setLocalUrl(message);
			// FILE messages get only a local path and are marked SUCCESS without any download
			// being started.
			message.status = RTMessage.Status.SUCCESS;
		} else {
			message.status = RTMessage.Status.SUCCESS;
		}

		RTChatDB.getInstance().saveMessage(message);

		//缓存至内存
		chatManager.addMessage(message);

		// Offline messages that arrive before offlineMsgProcessed is set are stored and cached but
		// not notified until processOfflineMessages notifies the last one. Only the senders, the
		// last message and its time are kept. Group messages are keyed by recipient (the group),
		// others by sender.
		if(message.offline && !offlineMsgProcessed)//离线消息先进行入库、内存处理
		{
			lastOfflineMsgTime = System.currentTimeMillis();
			lastOfflineMsg = message;

			if(message.getChatType() == RTMessage.ChatType.GroupChat)
			{
				String groupId = message.getTo();
				if(!offlineMsgGrpSenders.contains(groupId))
				{
					offlineMsgGrpSenders.add(groupId);
				}
			}
			else
			{
				String userName = message.getFrom();
				if(!offlineMsgUserSenders.contains(userName))
				{
					offlineMsgUserSenders.add(userName);
				}
			}
		}
		else
		{
			chatManager.notifyMessage(message);
		}

		return true;
	}

	/**
	 * The file ID is the text after the last '/' of remoteUrl, so "a/b/c9" gives "c9", and a URL
	 * with no '/' is used whole. Voice files gain ".amr" when the option is on, and types not
	 * listed fall back to the video directory.
	 */
	protected void setLocalUrl(final RTMessage msg) {
		FileMessageBody fileBody = (FileMessageBody) msg.body;
    	String fileId = fileBody.remoteUrl.substring(fileBody.remoteUrl.lastIndexOf("/") + 1);//使用从服务器返回的文件操作句柄
    	if (msg.type == RTMessage.Type.IMAGE) {
    		fileBody.localUrl = PathUtil.getInstance().getImagePath() + "/" + fileId;
    	} else if (msg.type == RTMessage.Type.VOICE) {
    		if (!RTChatManager.getInstance().getChatOptions().getAudioFileWithExt()) {
    			fileBody.localUrl = PathUtil.getInstance().getVoicePath() + "/" + fileId;
    		} else {
    			fileBody.localUrl = PathUtil.getInstance().getVoicePath() + "/" + fileId + ".amr";
    		}
    	} else if (msg.type == RTMessage.Type.VIDEO) {
    		fileBody.localUrl = PathUtil.getInstance().getVideoPath() + "/" + fileId;
    	} else if (msg.type == RTMessage.Type.FILE) {
    		fileBody.localUrl = PathUtil.getInstance().getFilePath() + "/" + localFileName(fileBody.fileName, fileId);
    	} else {
    		fileBody.localUrl = PathUtil.getInstance().getVideoPath() + "/" + fileId;
    	}
	}

	private static String localFileName(String fileName, String fallback) {
		if (fileName == null) {
			return fallback;
		}
		// Backslashes become slashes before taking the last path element, so "a\\b.txt" and
		// "a/b.txt" both give "b.txt". A missing or empty name, "." or ".." falls back to the server file
		// id.
		String name = new File(fileName.replace('\\', '/')).getName();
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			return fallback;
		}
		return name;
	}

	//检测是否是短期发生的相同信息，时间短内的相同消息会被判为重复消息
    protected boolean isDuplicateMsg(Message msg)
    {
    	// A message counts as a repeat if it has the same sender and body as the previous one
    	// within 1000 ms. Because previousTime moves on each call, identical messages at 0, 800
    	// and 1600 ms are all caught after the first, since each gap is 800 ms.
    	boolean quickSend;
    	if(msg.getFrom().equals(previousFrom) && msg.getBody().equals(previousBody)
    			&& (System.currentTimeMillis() - previousTime) < 1000)
    	{
    		quickSend = true;
    	}
    	else
    	{
    		quickSend = false;
    	}

    	previousFrom = msg.getFrom();
    	previousBody = msg.getBody();
    	previousTime = System.currentTimeMillis();
    	if(quickSend)
    		return true;

		// 获取msgId
		String msgId = msg.getPacketID();
		// Without a packet ID only the timing check applies, and it has already failed here, so
		// the result is false.
		if (msgId == null)
			return quickSend;

		for (String id : recentMsgIdQueue) {
			if (msgId.equals(id))
				return true;
		}

		// The database lookup catches IDs that have already left the 20-entry queue.
		if (RTChatDB.getInstance().findMessage(msgId) != null) {
			return true;
		}

		// Freeing a slot first keeps add from throwing IllegalStateException on a full queue.
		if (recentMsgIdQueue.size() == RECENT_QUEUE_SIZE) {
			try {
				recentMsgIdQueue.poll();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		recentMsgIdQueue.add(msgId);
		return false;
    }

    /**
     * After clearing, repeats are still found through the database lookup and the timing check.
     */
    void clearRecentMsgIdQueue()
    {
    	recentMsgIdQueue.clear();
    }

    /**
     * Sets the flag so that later messages are notified at once. Of the held offline messages only
     * the last one is notified, once, and the sender sets and the held message are then cleared.
     */
    synchronized void processOfflineMessages()
    {
    	offlineMsgProcessed = true;
    	if (lastOfflineMsg != null) {
    		chatManager.notifyMessage(lastOfflineMsg);
    	}
    	offlineMsgUserSenders.clear();
    	offlineMsgGrpSenders.clear();
    	lastOfflineMsg = null;
    }

    /**
     * The sender sets are left untouched here; only the flag, the held message and its time are
     * reset.
     */
    void resetOfflineFlags()
    {
    	offlineMsgProcessed = false;
    	lastOfflineMsg = null;
    	lastOfflineMsgTime = 0;
    }

}
