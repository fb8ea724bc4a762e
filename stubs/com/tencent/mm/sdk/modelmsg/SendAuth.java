/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; WeChat sign-in
 * and pay are services that are not rebuilt here. A sign-in request.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
