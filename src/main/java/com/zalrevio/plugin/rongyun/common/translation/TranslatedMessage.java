/*
 * Copies six fields of an IM SDK message into plain final fields, all read once in the
 * constructor, so the page reads a fixed snapshot of the message.
 */
package com.zalrevio.plugin.rongyun.common.translation;

import io.rong.imlib.model.Message;

/**
 * A message in the form the page reads.
 */
public class TranslatedMessage {

    private final String conversationType;
    private final String targetId;
    private final int messageId;
    private final String senderUserId;
    private final String content;
    private final long sentTime;

    public TranslatedMessage(Message message) {
        // Keeps the enum constant's name rather than its ordinal, so the page gets readable text.
        conversationType = message.getConversationType().name();
        targetId = message.getTargetId();
        messageId = message.getMessageId();
        senderUserId = message.getSenderUserId();
        content = message.getContent();
        sentTime = message.getSentTime();
    }
}
