/*
 * A Cordova plugin that passes JavaScript actions to the WeChat open SDK: checking that the app is
 * installed, paying, logging in, and sharing text, images, web pages and music. initialize picks
 * one app id out of a colon-separated resource string according to the build type, and registers
 * the static IWXAPI client that every other method uses. onExecute answers the install check at
 * once and runs every other action on Cordova's thread pool, where a thrown exception becomes an
 * error callback. The share methods build a WXMediaMessage, load a thumbnail through
 * getThumbBitmapByte where needed, and hand the message to shareToWeixin, which chooses between
 * chat and timeline.
 */
package com.zalrevio.plugin.mweixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidParameterException;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWeixin extends MCordovaPlugin {
    private static final String TAG = "MWeixin";
    private static final String ACTION_PAY = "pay";
    private static final String ACTION_ISINSTALLED = "isInstalled";
    private static final String ACTION_SHARETEXT = "shareText";
    private static final String ACTION_SHAREIMAGE = "shareImage";
    private static final String ACTION_SHAREWEBPAGE = "shareWebPage";
    private static final String ACTION_SHAREMUSIC = "shareMusic";
    private static final String ACTION_LOGIN = "login";


    /**
     * Passed to MBitmapUtils.getBitmapTargetSize as the limit for the thumbnail bytes.
     */
    private static final int LIMIT_SIZE = 32;
    /**
     * Thumbnails are scaled to this width and height in pixels, square whatever the source's
     * aspect ratio.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * These fields are static, so the app id and client chosen by the most recent initialize are
     * shared across instances.
     */
    public static String mAppid;
    public static IWXAPI mIWXAPI;

    public static MWeixin mWeixin;
    /**
     * Overwritten by every onExecute call, so it holds only the latest action's callback.
     */
    public static CallbackContext mCallbackContext;

    /**
     * Raw body of the last order response, kept after pay parses it.
     */
    public static String body;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        L.d(TAG, "微信平台初始化");
        mWeixin = this;
        final Activity activity = cordova.getActivity();
        String appids = activity.getResources().getString(ResourceUtils.string(activity, "weixin_appid"));
        // The resource needs four colon-separated ids, indexed as remote 0, other builds 1, beta 2
        // and release 3. Release is checked first, and a string with fewer parts throws
        // ArrayIndexOutOfBoundsException for any build whose index is missing.
        String[] array = appids.split(":");

        if (MBuildConfig.isRelease()) {//正式环境
            mAppid = array[3];
        } else if (MBuildConfig.isRemote()) {//远程调试
            mAppid = array[0];
        } else if (MBuildConfig.isBeta()) {//测试环境
            mAppid = array[2];
        } else {
            mAppid = array[1];
        }
        // The client is created and registered once here, and every later call goes through this
        // static instance.
        mIWXAPI = WXAPIFactory.createWXAPI(activity, mAppid, true);
        mIWXAPI.registerApp(mAppid);
    }

    @Override
    public boolean onExecute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException, MArgumentException {
        mCallbackContext = callbackContext;
        // The install check answers synchronously with 1 or 0. Every other recognised action runs
        // on the thread pool, so onExecute returns before that action completes.
        if (action.equals(ACTION_ISINSTALLED)) {
            //是否安装
            if (isInstalled()) {
                success(callbackContext, 1);
            } else {
                success(callbackContext, 0);
            }
        } else if (action.equals(ACTION_PAY)) {
            //下单
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        pay(args,callbackContext);
                    } catch (Exception e) {
                        // Network and parsing failures in pay arrive here and are reported along
                        // with the exception message.
                        L.d(TAG, "下单失败" + e.getMessage());
                        error(callbackContext, "下单失败," + e.getMessage());
                    }

                }
            });

        } else if (action.equals(ACTION_SHARETEXT)) {
            //分享文本
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareText(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享文本失败" + e.getMessage());
                    }
                }
            });
        } else if (action.equals(ACTION_SHAREIMAGE)) {
            //分享图片
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareImg(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享图片失败" + e.getMessage());
                    }

                }
            });

        } else if (action.equals(ACTION_SHAREWEBPAGE)) {
            //分享网页
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareWeb(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享网页失败" + e.getMessage());
                    }

                }
            });

        } else if (action.equals(ACTION_SHAREMUSIC)) {
            //分享音乐
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareMusic(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享音乐失败" + e.getMessage());
                    }

                }
            });
        } else if (action.equals(ACTION_LOGIN)) {
            //授权登录
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        login(args);
                    } catch (Exception e) {
                        error(callbackContext, "授权登录失败" + e.getMessage());
                    }
                }
            });
        } else {
            // Unknown actions return false. Recognised ones return true even before their
            // background work has run.
            return false;
        }
        return true;
    }

    private void pay(JSONArray args, CallbackContext callbackContext) throws Exception {
        // args[0] is the order endpoint and args[1] is the request body, posted as JSON.
        Response response = OkHttpUtil.postString(args.getString(0), "application/json", args.getString(1));
        if (response.isSuccessful()) {
            body = response.body().string();
            JSONObject json = new JSONObject(body);
            // errcode is compared as a string, and optString turns a numeric 0 into "0", so that
            // also passes. A missing errcode gives an empty string and fails.
            if (json.optString("errcode").equals("0")) {
                json = json.optJSONObject("data");
                L.d(TAG, json.toString());
                // A successful order sends no callback from this method; only the payment request
                // goes to the app.
                if (json.optBoolean("success")) {
                    String partnerid = json.optString("mch_id");//商户号
                    String noncestr = json.optString("nonce_str");
                    String prepayid = json.optString("prepay_id");//微信返回的支付交易会话ID
                    String sign = json.optString("app_sign");
                    String timestamp = json.optString("timestamp");
                    PayReq request = new PayReq();
                    request.appId = mAppid;
                    request.partnerId = partnerid;
                    request.prepayId = prepayid;
                    // The package value is a constant. Every other field except appId comes
                    // verbatim from the server's data object.
                    request.packageValue = "Sign=WXPay";
                    request.nonceStr = noncestr;
                    request.timeStamp = timestamp;
                    request.sign = sign;
                    mIWXAPI.sendReq(request);
                } else {
                    error(callbackContext, "下单失败," + json.optString("err_code_des"));
                }
            } else {
                error(callbackContext, "下单失败," + json.optString("errmsg"));
            }

        } else {
            // A non-2xx response is closed without reading its body and reported with a generic
            // message.
            response.close();
            error(callbackContext, "下单失败");
        }
    }

    private void login(JSONArray args) throws Exception {
        // optJSONObject returns null when the first argument is missing or not an object. The
        // getString calls then throw, and the error reaches the callback.
        JSONObject jsonObject = args.optJSONObject(0);
        SendAuth.Req req = new SendAuth.Req();
        // scope and state are both required; a missing key throws JSONException.
        req.scope = jsonObject.getString("scope");
        req.state = jsonObject.getString("state");
        mIWXAPI.sendReq(req);
    }

    private void shareText(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        WXTextObject textObject = new WXTextObject();
        // The text is reused as the message description.
        textObject.text = jsonObject.getString("text");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = textObject.text;
        // args[1] selects the scene; optInt gives 0 when it is absent, which means a chat share.
        shareToWeixin(args.optInt(1), msg, "text");
    }

    private void shareImg(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        // The same url supplies both image and thumbnail, and getThumbBitmapByte also sets
        // imageUrl or imagePath on imgObj.
        String url = jsonObject.getString("url");
        WXImageObject imgObj = new WXImageObject();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.thumbData = getThumbBitmapByte(url, imgObj);//需要根据图片地址获取图片
        shareToWeixin(args.optInt(1), msg, "img");
    }


    public void shareWeb(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = jsonObject.getString("webpageUrl");
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = jsonObject.optString("title");
        msg.description = jsonObject.optString("description");
        // thumbData is optional in the JSON, but an empty value makes getThumbBitmapByte throw, so
        // a web page share without a thumbnail reports an error.
        String thumbData = jsonObject.optString("thumbData");
        msg.thumbData = getThumbBitmapByte(thumbData, null);
        shareToWeixin(args.optInt(1), msg, "webpage");
    }

    private void shareMusic(JSONArray args) throws Exception {
        JSONObject jsonObject = args.optJSONObject(0);
        WXMusicObject musicObject = new WXMusicObject();
        musicObject.musicUrl = jsonObject.getString("musicUrl");
        musicObject.musicDataUrl = jsonObject.getString("musicDataUrl");
        WXMediaMessage wxMediaMessage = new WXMediaMessage(musicObject);
        // Unlike the web page share, title and description are required here.
        wxMediaMessage.title = jsonObject.getString("title");
        wxMediaMessage.description = jsonObject.getString("description");
        String thumbData = jsonObject.optString("thumbData");
        wxMediaMessage.thumbData = getThumbBitmapByte(thumbData, null);
        shareToWeixin(args.optInt(1), wxMediaMessage, "music");
    }

    private void shareToWeixin(int isTimeline, WXMediaMessage wxMediaMessage, String transaction) throws Exception {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(transaction);
        req.message = wxMediaMessage;
        // Only the value 1 selects the timeline; any other number shares to a chat.
        req.scene = isTimeline == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // A timeline share throws before sending when the installed app reports an API level below
        // TIMELINE_SUPPORTED_VERSION.
        if (req.scene == SendMessageToWX.Req.WXSceneTimeline && !isSupportTimeLine()) {
            throw new UnsupportedOperationException("不支持朋友圈分享");
        }
        mIWXAPI.sendReq(req);
    }

    private byte[] getThumbBitmapByte(String picUrl, WXImageObject imgObj) throws Exception {
        if (TextUtils.isEmpty(picUrl)) {
            throw new InvalidParameterException("图片地址不能为空");
        }
        Bitmap bmp;
        // Only http and https prefixes are fetched over the network. Anything else is read as a
        // local file path, so other schemes fail to decode.
        if (picUrl.startsWith("http://") || picUrl.startsWith("https://")) {
            // try-with-resources closes the stream even if decoding throws.
            try (InputStream in = new URL(picUrl).openStream()) {
                bmp = BitmapFactory.decodeStream(in);
            }
            if (imgObj != null)
                imgObj.imageUrl = picUrl;
        } else {
            bmp = BitmapFactory.decodeFile(picUrl);
            if (imgObj != null)
                imgObj.imagePath = picUrl;
        }
        // decodeStream and decodeFile return null for unreadable data, which is turned into an
        // exception here.
        if (bmp == null) {
            throw new NullPointerException("分享图片不能为空");
        }
        // The image is forced to 150x150, so non-square images are stretched. The source is
        // recycled unless createScaledBitmap handed back the same object.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        if (thumbBmp != bmp) {
            MBitmapUtils.recycle(bmp);
        }
        // MBitmapUtils converts the thumbnail to bytes, using LIMIT_SIZE as the limit.
        return MBitmapUtils.getBitmapTargetSize(thumbBmp, LIMIT_SIZE);
    }


    private String buildTransaction(final String type) {
        // Tags the request with its type plus the current millisecond count, e.g. "img" at 1234567
        // ms gives "img1234567". A null type gives the number alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private boolean isInstalled() {
        return mIWXAPI.isWXAppInstalled();
    }

    /**
     * Compared against the API level that the installed app reports.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    private boolean isSupportTimeLine() {
        return mIWXAPI.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
    }

}
