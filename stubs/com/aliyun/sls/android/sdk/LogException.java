/*
 * Stand-in for the Aliyun SLS Android SDK: a failed post, with the log service's error code and
 * the HTTP status (responseCode, -1 when the service was not reached).
 */
package com.aliyun.sls.android.sdk;

public class LogException extends Exception {

    public int responseCode = -1;
    private final String errorCode;

    public LogException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
