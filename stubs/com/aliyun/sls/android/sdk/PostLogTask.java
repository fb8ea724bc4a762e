/*
 * Stand-in for the Aliyun SLS Android SDK: a post under way. getResult waits for it and throws a
 * LogException whose cause is the request's own LogException.
 */
package com.aliyun.sls.android.sdk;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class PostLogTask {

    private final Future<Integer> future;

    PostLogTask(Future<Integer> future) {
        this.future = future;
    }

    /** The log service's HTTP status. */
    public Integer getResult() throws LogException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            String code = cause instanceof LogException ? ((LogException) cause).getErrorCode() : "ClientException";
            throw new LogException(code, cause.getMessage(), cause);
        } catch (InterruptedException e) {
            throw new LogException("ClientException", e.getMessage(), e);
        }
    }
}
