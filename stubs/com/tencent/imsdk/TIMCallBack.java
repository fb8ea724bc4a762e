/*
 * Stand-in for Tencent IM (com.tencent.imsdk): the served SDK runs only through Android native
 * libraries, and the IM service is out of reach. It keeps the IM state in this process. The answer to a call.
 */
package com.tencent.imsdk;

public interface TIMCallBack {

    void onError(int code, String desc);

    void onSuccess();
}
