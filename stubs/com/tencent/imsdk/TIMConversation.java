/*
 * Stand-in for Tencent IM (com.tencent.imsdk): the served SDK runs only through Android native
 * libraries, and the IM service is out of reach. It keeps the IM state in this process. A conversation with one peer: its messages and how many are unread.
 */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TIMConversation {

    private final String peer;
    private final List<TIMMessage> messages = new ArrayList<>();
    private int unread;

    TIMConversation(String peer) {
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    public synchronized List<TIMMessage> getMessages() {
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    public synchronized TIMMessage getLastMsg() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMessageNum() {
        return unread;
    }

    public synchronized void setReadMessage() {
        unread = 0;
    }

    synchronized void add(TIMMessage message, boolean incoming) {
        messages.add(message);
        if (incoming) {
            unread++;
        }
    }

    /** Sends a text from the logged-in user. */
    public void sendMessage(String text, TIMCallBack callBack) {
        TIMManager.getInstance().send(this, text, callBack);
    }
}
