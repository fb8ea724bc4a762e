/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; WeChat sign-in
 * and pay are services that are not rebuilt here. A sign-in request, and its answer: a code for
 * the app's server, with the request's state.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
