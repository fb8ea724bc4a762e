/*
 * Stand-in for Tencent IM (com.tencent.imsdk): the served SDK runs only through Android native
 * libraries, and the IM service is out of reach. It keeps the IM state in this process. A message: its sender, the conversation's peer, its text (none for other kinds) and time.
 */
package com.tencent.imsdk;

public class TIMMessage {

    private final String sender;
    private final String peer;
    private final String text;
    private final long timestamp = System.currentTimeMillis() / 1000;

    public TIMMessage(String sender, String peer, String text) {
        this.sender = sender;
        this.peer = peer;
        this.text = text;
    }

    public String getSender() {
        return sender;
    }

    public String getPeer() {
        return peer;
    }

    public String getText() {
        return text;
    }

    /** Seconds since the epoch. */
    public long timestamp() {
        return timestamp;
    }
}
