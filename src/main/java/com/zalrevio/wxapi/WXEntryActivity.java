package com.zalrevio.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.zalrevio.plugin.mweixin.MWeixin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by WeChat with its answer to a share or a sign-in: hands it to the page's latest MWeixin
 * call (a sign-in's code and state on success, the answer's error text otherwise) and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MWeixin.mIWXAPI.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            MWeixin.mCallbackContext.error(resp.errStr);
        } else if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            try {
                MWeixin.mCallbackContext.success(new JSONObject().put("code", auth.code).put("state", auth.state));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            MWeixin.mCallbackContext.success();
        }
    }
}
