/*
 * Reports an mPaaS call's outcome: a result string, or an error code and message.
 */
package com.zalrevio.mpaas;

public interface MPaaSCallback {

    void success(String result);

    void fail(int code, String msg);
}
