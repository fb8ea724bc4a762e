/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; WeChat sign-in
 * and pay are services that are not rebuilt here. What it reports follows from the device: whether the WeChat app is installed, and its
 * version code as the API level it supports. sendReq hands a request on (kept as lastRequest) only
 * when the app is installed, and answers as the WeChat app does, by starting the app's entry
 * screen (<package>.wxapi.WXEntryActivity, WXPayEntryActivity for a pay) with the response: a
 * share succeeds, a sign-in gets a code made here, and a pay is never paid (the user cancelled).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.UUID;

public class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static volatile BaseReq lastRequest;
    private static final String RESPONSE = "wxapi_response";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        Context app = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                return wechat() != null;
            }

            @Override
            @SuppressWarnings("deprecation")
            public int getWXAppSupportAPI() {
                PackageInfo info = wechat();
                return info == null ? 0 : info.versionCode;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                lastRequest = req;
                BaseResp resp = new BaseResp();
                String screen = "WXEntryActivity";
                if (req instanceof PayReq) {
                    resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                    resp.errStr = "用户取消支付";
                    screen = "WXPayEntryActivity";
                } else if (req instanceof SendAuth.Req) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = UUID.randomUUID().toString().replace("-", "");
                    auth.state = ((SendAuth.Req) req).state;
                    resp = auth;
                }
                app.startActivity(new Intent().setClassName(app, app.getPackageName() + ".wxapi." + screen)
                        .putExtra(RESPONSE, resp).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp = (BaseResp) intent.getSerializableExtra(RESPONSE);
                if (resp == null) {
                    return false;
                }
                handler.onResp(resp);
                return true;
            }

            private PackageInfo wechat() {
                try {
                    return app.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }
        };
    }
}
