/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; WeChat sign-in
 * and pay are services that are not rebuilt here. Told of the WeChat app's answer by
 * IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
