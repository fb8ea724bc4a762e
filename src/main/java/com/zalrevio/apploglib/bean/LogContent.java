package com.zalrevio.apploglib.bean;

/**
 * A log entry: where it comes from, and its data.
 */
public class LogContent<T> {

    private String source;
    private T data;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
