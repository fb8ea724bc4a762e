/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; WeChat sign-in
 * and pay are services that are not rebuilt here. The WeChat app's answer to a request, handed to
 * the app's entry screen.
 */
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

public class BaseResp implements Serializable {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
}
