/*
 * Stand-in for the RongCloud IM SDK (io.rong), whose API as the app calls it no registry serves and
 * whose IM service is out of reach here. A text message of a conversation.
 */
package io.rong.imlib.model;

public class Message {

    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final int messageId;
    private final String senderUserId;
    private final String content;
    private final long sentTime;

    public Message(Conversation.ConversationType conversationType, String targetId, int messageId,
                   String senderUserId, String content, long sentTime) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.messageId = messageId;
        this.senderUserId = senderUserId;
        this.content = content;
        this.sentTime = sentTime;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getContent() {
        return content;
    }

    public long getSentTime() {
        return sentTime;
    }
}
