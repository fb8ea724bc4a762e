/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; WeChat sign-in
 * and pay are services that are not rebuilt here. A request handed on to the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}
