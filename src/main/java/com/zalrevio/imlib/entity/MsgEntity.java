package com.zalrevio.imlib.entity;

/**
 * A new message as the page gets it.
 */
public class MsgEntity {

    public String sender;
    public String text;
    public long timestamp;
}
