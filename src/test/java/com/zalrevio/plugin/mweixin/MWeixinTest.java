/*
 * Drives the MWeixin Cordova plugin through execute in a Robolectric app. WeChat's presence is
 * faked by registering its package at a chosen version code. Each check reads the SDK request the
 * plugin built from the static WXAPIFactory.lastRequest, then opens the entry activity the answer
 * started so the RecordingCallback receives its final result. Because sent() returns as soon as
 * lastRequest is non-null, setUp and every later step that expects a new request must clear that
 * field first. Ordering and image downloads are answered by a MockWebServer, whose queued answers
 * are taken in order and which is shut down after each test.
 */
package com.zalrevio.plugin.mweixin;

import static com.zalrevio.AppTestSupport.busyConnections;
import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.plugin;
import static com.zalrevio.AppTestSupport.startApp;
import static com.zalrevio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalrevio.RecordingCallback;
import com.zalrevio.wxapi.WXEntryActivity;
import com.zalrevio.wxapi.WXPayEntryActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class MWeixinTest {

    /**
     * Never started here; its first url(...) call brings it up, and the pay and share tests queue
     * answers that the plugin's HTTP requests consume in order.
     */
    private final MockWebServer server = new MockWebServer();
    private CordovaPlugin weixin;
    /**
     * Replaced on each call so that last() and results only hold what the latest action reported.
     */
    private RecordingCallback callback;

    @Before
    public void setUp() {
        // The static lastRequest survives from earlier tests in the same JVM; left set, it would
        // satisfy sent() before the plugin sent anything.
        weixin = plugin(startApp().get(), "MWeixin");
        WXAPIFactory.lastRequest = null;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Registers a package under the WeChat package name with the given versionCode. The tests use
     * 1 for a plain install, and 0x21020001 and 0x21020000, which the timeline tests show fall on
     * either side of the plugin's cutoff for timeline sharing.
     */
    private static void installWechat(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = WXAPIFactory.WECHAT_PACKAGE;
        info.versionCode = versionCode;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /**
     * Builds the Cordova argument array as [parsed json, or null when json is null, then each of
     * more]. For example, exec("shareText", "{...}", 1) sends [{...}, 1].
     */
    private void exec(String action, String json, Object... more) throws Exception {
        callback = new RecordingCallback();
        JSONArray args = new JSONArray();
        args.put(json == null ? null : new JSONObject(json));
        for (Object arg : more) {
            args.put(arg);
        }
        // A false return would mean the plugin did not handle the action.
        assertTrue(weixin.execute(action, args, callback));
    }

    /**
     * Polls because the plugin may hand over its request after execute returns. The caller's
     * declared type picks the cast, so a request of another class fails at the assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends BaseReq> T sent() {
        waitUntil(() -> WXAPIFactory.lastRequest != null);
        return (T) WXAPIFactory.lastRequest;
    }

    /** The entry screen that WeChat started with its answer, opened as Android opens it. */
    private static void answer(Class<? extends Activity> screen) {
        // The activity start is polled for, then matched against the expected entry class.
        // Building it with the started intent and calling create() runs onCreate on the answer's
        // extras.
        ShadowApplication app = shadowOf((Application) context());
        waitUntil(() -> app.peekNextStartedActivity() != null);
        Intent started = app.getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(screen, started).create();
    }

    @Test
    public void installedAndLogin() throws Exception {
        // Without the package, isInstalled reports 0, and after installWechat(1) it reports 1.
        exec("isInstalled", null);
        assertEquals("OK 0", callback.last());
        // without WeChat, nothing is started
        ThreadPoolExecutor workers = (ThreadPoolExecutor) weixin.cordova.getThreadPool();
        // Counts pool tasks not yet finished. After login, the wait ends when that count is back
        // to this value. For example, 2 pending before, 3 while login runs, back to 2, so any
        // background work of login has ended before the check that no activity was started.
        long running = workers.getTaskCount() - workers.getCompletedTaskCount();
        exec("login", "{\"scope\":\"snsapi_userinfo\",\"state\":\"s0\"}");
        waitUntil(() -> workers.getTaskCount() - workers.getCompletedTaskCount() == running);
        assertNull(shadowOf((Application) context()).peekNextStartedActivity());
        installWechat(1);
        exec("isInstalled", null);
        assertEquals("OK 1", callback.last());

        // The SendAuth request must carry the scope and state unchanged.
        exec("login", "{\"scope\":\"snsapi_userinfo\",\"state\":\"s1\"}");
        SendAuth.Req auth = sent();
        assertEquals("snsapi_userinfo", auth.scope);
        assertEquals("s1", auth.state);
        answer(WXEntryActivity.class);
        // substring(3) strips the "OK " prefix, leaving the JSON that echoes the state with a
        // non-empty code.
        JSONObject signedIn = new JSONObject(callback.last().substring(3));
        assertEquals("s1", signedIn.getString("state"));
        assertFalse(signedIn.getString("code").isEmpty());
        // A login without a state ends in the login failure error.
        exec("login", "{\"scope\":\"snsapi_userinfo\"}");
        assertTrue(callback.last().startsWith("ERROR \"授权登录失败"));
    }

    @Test
    public void pay() throws Exception {
        installWechat(1);
        // Three answers, one per pay call below. The first is a success. The second fails with
        // errcode 40001 and errmsg. The third has errcode as the string "0" but success false, so
        // its err_code_des becomes the reason. Each failure message is the order-failed prefix, a
        // comma and the reason.
        server.enqueue(new MockResponse().setBody("{\"errcode\":0,\"data\":{\"success\":true,\"mch_id\":\"m1\","
                + "\"nonce_str\":\"n1\",\"prepay_id\":\"p1\",\"app_sign\":\"sig\",\"timestamp\":\"123\"}}"));
        server.enqueue(new MockResponse().setBody("{\"errcode\":40001,\"errmsg\":\"bad order\"}"));
        server.enqueue(new MockResponse().setBody("{\"errcode\":\"0\",\"data\":{\"success\":false,\"err_code_des\":\"no money\"}}"));
        JSONArray args = new JSONArray().put(server.url("/order").toString()).put("{\"goods\":1}");

        callback = new RecordingCallback();
        weixin.execute("pay", args, callback);
        PayReq pay = sent();
        // The answer delivered to the pay entry screen here ends as the user-cancelled error.
        answer(WXPayEntryActivity.class);
        assertEquals("ERROR \"用户取消支付\"", callback.last());
        // appId is not in the order answer, so it comes from the app's own setup. partnerId,
        // prepayId and sign map from mch_id, prepay_id and app_sign, and packageValue is fixed.
        assertEquals("wx_release", pay.appId);
        assertEquals("m1", pay.partnerId);
        assertEquals("p1", pay.prepayId);
        assertEquals("Sign=WXPay", pay.packageValue);
        assertEquals("sig", pay.sign);
        assertEquals("{\"goods\":1}", server.takeRequest().getBody().readUtf8());

        callback = new RecordingCallback();
        weixin.execute("pay", args, callback);
        assertEquals("ERROR \"下单失败,bad order\"", callback.last());
        callback = new RecordingCallback();
        weixin.execute("pay", args, callback);
        assertEquals("ERROR \"下单失败,no money\"", callback.last());

        // a refused order, its connection back in the pool
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        // A 500 answer gives the bare failure with no reason. busyConnections() must be back to
        // its earlier value, so the failed response was closed rather than left holding a
        // connection.
        int busy = busyConnections();
        callback = new RecordingCallback();
        weixin.execute("pay", args, callback);
        assertEquals("ERROR \"下单失败\"", callback.last());
        assertEquals(busy, busyConnections());
    }

    @Test
    public void share() throws Exception {
        // The extra argument 1 selects the timeline scene, which this version code allows.
        installWechat(0x21020001);
        exec("shareText", "{\"text\":\"hello\"}", 1);
        SendMessageToWX.Req text = sent();
        assertEquals("hello", ((WXTextObject) text.message.mediaObject).text);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, text.scene);
        answer(WXEntryActivity.class);
        assertEquals("OK \"OK\"", callback.last());

        // A 400×300 PNG in the cache dir serves as the local image.
        File image = new File(context().getCacheDir(), "share.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The text request is still stored, so it is cleared before waiting for the image request.
        WXAPIFactory.lastRequest = null;
        exec("shareImage", "{\"url\":\"" + image.getPath() + "\"}");
        SendMessageToWX.Req local = sent();
        assertEquals(image.getPath(), ((WXImageObject) local.message.mediaObject).imagePath);
        // A local path goes into imagePath. The thumbnail must be non-empty and at most 32 × 1024
        // = 32768 bytes. With no scene argument, the scene is the chat session.
        assertTrue(local.message.thumbData.length > 0 && local.message.thumbData.length <= 32 * 1024);
        assertEquals(SendMessageToWX.Req.WXSceneSession, local.scene);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The same PNG is the server's answer for /a.png. An http URL ends up in imageUrl rather
        // than imagePath.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        WXAPIFactory.lastRequest = null;
        exec("shareImage", "{\"url\":\"" + server.url("/a.png") + "\"}");
        assertEquals(server.url("/a.png").toString(), ((WXImageObject) ((SendMessageToWX.Req) sent()).message.mediaObject).imageUrl);

        WXAPIFactory.lastRequest = null;
        // thumbData here is a file path, yet the request carries non-null thumb bytes, so the
        // plugin reads the file itself.
        exec("shareMusic", "{\"musicUrl\":\"m\",\"musicDataUrl\":\"d\",\"title\":\"t\",\"description\":\"x\",\"thumbData\":\""
                + image.getPath() + "\"}");
        SendMessageToWX.Req music = sent();
        assertEquals("d", ((WXMusicObject) music.message.mediaObject).musicDataUrl);
        assertNotNull(music.message.thumbData);

        exec("shareWebPage", "{\"webpageUrl\":\"http://localhost/p\",\"title\":\"t\"}");
        // With no image address, the web-page share fails. Share errors are the failure prefix
        // directly followed by the reason.
        assertEquals("ERROR \"分享网页失败图片地址不能为空\"", callback.last());
    }

    @Test
    public void timelineNeedsASupportingApp() throws Exception {
        // One version code below the accepting one: timeline sharing is refused with an error
        // instead of a request.
        installWechat(0x21020000);
        exec("shareText", "{\"text\":\"hello\"}", 1);
        assertEquals("ERROR \"分享文本失败不支持朋友圈分享\"", callback.last());
    }
}
