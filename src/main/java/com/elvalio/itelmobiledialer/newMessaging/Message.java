package com.elvalio.itelmobiledialer.newMessaging;

/**
 * One instant message, as received from or sent to the switch.
 */
public class Message {

    /**
     * Immutable: every field is final and set once in the constructor.
     */
    private final String callID;
    private final String user;
    private final String fromUser;
    private final String msgContent;
    private final String groupId;
    private final String groupName;
    private final String groupMembers;
    private final long timeStamp;

    /**
     * @param callID       the SIP Call-ID of the MESSAGE, used as the message id
     * @param user         the peer of the conversation (the recipient of an outgoing message)
     * @param fromUser     the sender
     * @param groupId      "" when the message is not a group message
     * @param groupMembers members joined by ";"
     */
    public Message(String callID, String user, String fromUser, String msgContent, String groupId, String groupName,
                   String groupMembers, long timeStamp) {
        // callID, user, fromUser and msgContent are stored as given and may be null.
        this.callID = callID;
        this.user = user;
        this.fromUser = fromUser;
        this.msgContent = msgContent;
        // The group fields turn null into "", so getGroupId().isEmpty() is enough to tell a
        // one-to-one message.
        this.groupId = groupId == null ? "" : groupId;
        this.groupName = groupName == null ? "" : groupName;
        // An empty member list is "" here, not null.
        this.groupMembers = groupMembers == null ? "" : groupMembers;
        this.timeStamp = timeStamp;
    }

    public String getCallID() {
        return callID;
    }

    public String getUser() {
        return user;
    }

    public String getFromUser() {
        return fromUser;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
