package data.chat.local.db;

/**
 * One chat message as the service stores it (1:1 when groupId is empty).
 */
public class ChatMessage {
    public String content;
    // Peer of a 1:1 message, sender of a group message.
    public String user;
    // Delivery status: -1 trying, 100 pending, 200 delivered, 404 failed, 1000 file in transfer.
    public int status;
    public long timestamp;
    // 0 sent, 1 received.
    public int direction;
    /**
     * An empty value marks a 1:1 message; user then names the peer, not a sender.
     */
    public String groupId;
    // 1 once the message has been seen.
    public int read;
    public String callId;
}
