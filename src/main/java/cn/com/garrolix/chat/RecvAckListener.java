/*
 * Handles incoming messages that may carry a urn:xmpp:receipts extension. Every message first goes
 * to RTChatListener.ackMessage. It is then checked for a client read ack ("acked") or delivery ack
 * ("delivery"); these mark the stored message, whose id is the body, and notify listeners.
 * Otherwise a "received" server receipt passes that id to SendMessageThread.notifySendLock.
 */
package cn.com.garrolix.chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class RecvAckListener implements PacketListener {

    private static final String TAG = "acklistener";

    @Override
    public void processPacket(Packet packet) {
        // The cast throws ClassCastException for any packet that is not a Message.
        Message message = (Message) packet;

        RTChatListener.ackMessage(message);
        // A true result means the packet was consumed as a client ack, so the server-receipt check
        // is skipped.
        if (processClientAckMessage(message)) {
            //处理客户端的ack
            return;
        }

        // 处理服务器的delivery ack
        PacketExtension pe = packet.getExtension("urn:xmpp:receipts");

        if (pe != null && pe.getElementName().equals("received")) {
            SendMessageThread.notifySendLock(message.getBody());
        }
    }


    /**
     * Synchronized, so acks are applied to the message flags, the database and the listeners one
     * at a time.
     */
    private synchronized boolean processClientAckMessage(Message message) {
        PacketExtension pe = message.getExtension("urn:xmpp:receipts");

        if (pe == null) {
            return false;
        }
        if (pe.getElementName().equals("acked")) {
            // 消息接收方返回消息接收ack。
            boolean notReqAck = !RTChatManager.getInstance().getChatOptions().getRequireAck();
            // Even when read acks are disabled the packet counts as consumed, so it is never
            // mistaken for a server receipt.
            if (notReqAck) {
                return true;
            }

            String msgId = message.getBody();
            RTMessage msg = RTChatManager.getInstance().getMessage(msgId);
            // An id with no matching message is ignored, but the ack is still consumed.
            if (msg != null) {
                msg.isAcked = true;
                RTChatDB.getInstance().updateMessageAck(msgId, true);
                // Listeners are notified with the username of the message's recipient, the peer
                // who sent this ack.
                String username = RTContactManager.getUserNameFromEid(msg.getTo());
                RTChatManager.getInstance().notifyReadAckMessage(username, msgId);
            }
            return true;
        } else if (pe.getElementName().equals("delivery")) {
            // A processed delivery ack falls through to return false, so processPacket goes on to
            // the "received" check; it returns true only when delivery acks are disabled.
            boolean notReqAck = !RTChatManager.getInstance().getChatOptions().getRequireDeliveryAck();
            if (notReqAck) {
                return true;
            }
            String msgId = message.getBody();
            RTMessage msg = RTChatManager.getInstance().getMessage(msgId);
            if (msg != null) {
                msg.isDelivered = true;
                RTChatDB.getInstance().updateMessageDelivered(msgId, true);
                String username = RTContactManager.getUserNameFromEid(msg.getTo());
                RTChatManager.getInstance().notifyDeliveryAckMessage(username, msgId);
            }
        }
        return false;
    }
}
