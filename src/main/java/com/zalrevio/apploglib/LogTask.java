package com.zalrevio.apploglib;

/**
 * A log task: action 0 writes its content, 1 uploads what was written.
 */
public class LogTask<T> {

    public static final int ACTION_WRITE = 0;
    public static final int ACTION_UPLOAD = 1;

    private int action;
    private T content;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }
}
