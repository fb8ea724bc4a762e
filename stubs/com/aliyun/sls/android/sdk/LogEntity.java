/*
 * Stand-in for the Aliyun SLS Android SDK: one log entry (source, content, time) kept before it is
 * posted.
 */
package com.aliyun.sls.android.sdk;

public class LogEntity {

    private String source;
    private String content;
    private long timestamp;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
