/*
 * Tests small plugins (MUtils, Keyboard, MBaiduMobStat) and the statistics and crash-report setup
 * done at app start. One app is started per test, and exec looks a plugin up by service name and
 * returns its last result. The StatService flags are static, so setUp clears them before startApp;
 * any true value then comes from that start. The keyboard test lays out the decor view taller than
 * the visible frame and dispatches global layout to make the plugin report.
 */
package com.zalrevio.plugin;

import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.plugin;
import static com.zalrevio.AppTestSupport.startApp;
import static com.zalrevio.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.baidu.mobstat.StatService;
import com.tencent.bugly.crashreport.CrashReport;
import com.zalrevio.RecordingCallback;
import com.zalrevio.core.activity.MysoftActivity;
import com.zalrevio.core.utils.PrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class UtilityPluginsTest {

    private ActivityController<MysoftActivity> controller;
    private MysoftActivity activity;

    @Before
    public void setUp() {
        StatService.autoTrace = false;
        // Cleared before startApp, so baiduStatistics sees only what this start set.
        StatService.authorized = false;
        controller = startApp();
        activity = controller.get();
    }

    private String exec(String service, String action, Object... args) throws Exception {
        // Looks the plugin up each time, so it works with the activity the test currently holds.
        return RecordingCallback.exec(plugin(activity, service), action, args).last();
    }

    @Test
    public void mUtils() throws Exception {
        exec("MUtils", "saveTextToClipboard", "copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("OK \"1.0.0\"", exec("MUtils", "getAppVersion"));
        assertEquals("OK \"com.zalrevio\"", exec("MUtils", "getAppID"));
        // substring(3) drops "OK " to parse the JSON.
        JSONObject size = new JSONObject(exec("MUtils", "getDeviceScreenResolution").substring(3));
        assertTrue(size.getInt("width") > 0 && size.getInt("height") > 0);
        // Uppercase hex, 64 digits for the 32-byte HMAC-SHA256.
        assertEquals("OK \"F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8\"",
                exec("MUtils", "digestStringWithHMACSha256", "key", "The quick brown fox jumps over the lazy dog"));

        // Started from the activity, so its shadow holds the intent.
        RecordingCallback.exec(plugin(activity, "MUtils"), "openUrlInBrowser", "http://localhost/page");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/page", intent.getDataString());
    }

    @Test
    public void mUtilsEncryption() throws Exception {
        File plain = new File(activity.getCacheDir(), "plain.txt");
        File encrypted = new File(activity.getCacheDir(), "plain.enc");
        File decrypted = new File(activity.getCacheDir(), "plain.dec");
        Files.write(plain.toPath(), "secret text".getBytes());
        assertEquals("OK \"OK\"", exec("MUtils", "encryptFile", plain.getPath(), encrypted.getPath()));
        // The encrypted file must not hold the plain text.
        assertFalse(new String(Files.readAllBytes(encrypted.toPath())).contains("secret"));
        assertEquals("OK \"OK\"", exec("MUtils", "decryptFile", encrypted.getPath(), decrypted.getPath()));
        assertEquals("secret text", new String(Files.readAllBytes(decrypted.toPath())));
        // a file that was never encrypted: an IV and two blocks whose padding is wrong
        Files.write(plain.toPath(), "this plain file was never encrypted by this app.".getBytes());
        // Only the prefix is checked, as the reason text varies.
        assertTrue(exec("MUtils", "decryptFile", plain.getPath(), decrypted.getPath()).startsWith("ERROR \"解密失败:"));
        assertEquals("ERROR \"文件不存在\"", exec("MUtils", "encryptFile", "/no/such/file", encrypted.getPath()));
        // An empty output path is refused before any file is written.
        assertEquals("ERROR \"文件加密后路径不能为空\"", exec("MUtils", "encryptFile", plain.getPath(), ""));
        assertEquals("ERROR \"文件解密后路径不能为空\"", exec("MUtils", "decryptFile", encrypted.getPath(), ""));

        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Base64.DEFAULT wraps lines and ends with a newline, so the END line can follow at once.
        String publicPem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT) + "-----END PUBLIC KEY-----\n";
        String cipher = exec("MUtils", "encryptStringWithRSA", publicPem, "你好 RSA");
        // Drops the 4 characters of "OK \"" and the closing quote, leaving the base64 ciphertext.
        cipher = cipher.substring(4, cipher.length() - 1);
        // The private key goes in as bare PKCS#8 base64 without PEM lines.
        String privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);
        assertEquals("OK \"你好 RSA\"", exec("MUtils", "decryptStringWithRSA", privateKey, cipher));
    }

    @Test
    public void keyboard() throws Exception {
        // init answers OK and then keeps reporting keyboard changes to the same callback.
        RecordingCallback events = RecordingCallback.exec(plugin(activity, "Keyboard"), "init");
        assertEquals("OK \"OK\"", events.last());

        View root = activity.getWindow().getDecorView().getRootView();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        // A root 300 px taller than the visible frame reads as a keyboard 300 px high: "S" then
        // the height.
        root.layout(0, 0, root.getWidth(), frame.bottom + 300);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("OK \"S300\"", events.last());
        // Root and frame equal: keyboard hidden, "H".
        root.layout(0, 0, root.getWidth(), frame.bottom);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("OK \"H\"", events.last());
        root.layout(0, 0, root.getWidth(), frame.bottom + 250);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("OK \"S250\"", events.last());
        // Pausing the activity reports the keyboard hidden.
        controller.pause();
        assertEquals("OK \"H\"", events.last());

        assertEquals("OK \"OK\"", exec("Keyboard", "show"));
        // A second show while shown still answers OK.
        assertEquals("OK \"OK\"", exec("Keyboard", "show"));
        // shown already: it stays shown
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // hide succeeds only while a view has focus, so focus is then cleared to reach the error
        // below.
        if (activity.getCurrentFocus() != null) {
            assertEquals("OK \"OK\"", exec("Keyboard", "hide"));
            activity.getCurrentFocus().clearFocus();
        }
        assertTrue(exec("Keyboard", "hide").contains("No current focus"));
        assertTrue(exec("Keyboard", "copy").contains("not support copy"));
    }

    @Test
    public void baiduStatistics() throws Exception {
        // the plugin's first load authorizes and traces, once, and binds the page
        assertTrue(StatService.autoTrace && StatService.authorized);
        assertEquals(webView(activity), StatService.jsInterfaceView);
        // The authorization is remembered in the baidu_tj_config preferences.
        assertTrue(PrefsHelper.getSharePrefs("baidu_tj_config").getBoolean("allow_init", false));
        StatService.autoTrace = false;
        // A second app start does not trace again.
        activity = startApp().get();
        assertFalse(StatService.autoTrace);

        assertEquals("OK \"OK\"", exec("MBaiduMobStat", "customConfig", "u1", new JSONObject().put("vip", 1)));
        assertEquals("u1", StatService.userId);
        // The property value 1 comes back as the string "1".
        assertEquals("1", StatService.userProperty.get("vip"));
        // The string "null" counts as a missing userId, as no argument does.
        assertTrue(exec("MBaiduMobStat", "customConfig", "null").contains("userId必填参数"));
        assertTrue(exec("MBaiduMobStat", "customConfig").contains("userId必填参数"));

        // at app start: the app key, and the remembered authorization
        assertEquals("baidu_app_key", StatService.appKey);
        StatService.authorized = false;
        // The app-start hook reads the remembered authorization, setting authorized and turning on
        // tracing.
        new com.zalrevio.plugin.baidumobstat.AppInitImpl().onCreate((Application) context());
        assertTrue(StatService.authorized && StatService.autoTrace);
    }

    @Test
    public void buglyStartsWithTheIdOfTheBuild() {
        // bugly_appid holds four ids; build_env "release" picks the fourth
        assertEquals("bugly_release", CrashReport.getAppID());
    }
}
