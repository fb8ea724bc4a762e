/*
 * Robolectric tests of the app's start as the launcher runs it, through AppTestSupport: the page
 * unpacked to files/www/app/index.html and loaded from there, the prompt bridge from page to
 * plugins, a second start that reuses the page, a start without the launcher's intent, and a start
 * whose zip copy fails.
 */
package com.zalrevio;

import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.launch;
import static com.zalrevio.AppTestSupport.loadedUrl;
import static com.zalrevio.AppTestSupport.startApp;
import static com.zalrevio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalrevio.core.activity.MysoftActivity;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Where the unpacked page lies; the tests compare the loaded URL with this file's URI.
     */
    private final File index = new File(context().getFilesDir(), "www/app/index.html");

    /** The start, as README's start command runs it: prints the page and the plugins. */
    @Test
    public void start() throws Exception {
        MysoftActivity activity = startApp().get();

        String url = loadedUrl(activity);
        System.out.println("page: " + url);
        System.out.println(new String(Files.readAllBytes(index.toPath()), "UTF-8"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity.getResources().getXml(ResFinder.getId(activity, "app", "xml")));
        for (PluginEntry entry : parser.getPluginEntries()) {
            // A plugin named in the app xml but not returned by the plugin manager is marked not
            // loaded instead of failing the test.
            boolean loaded = AppTestSupport.appView(activity).getPluginManager().getPlugin(entry.service) != null;
            System.out.println("plugin: " + entry.service + " " + entry.pluginClass + (loaded ? "" : " (not loaded)"));
        }

        assertEquals(Uri.fromFile(index).toString(), url);
        assertTrue(index.exists());
        // The unpacked page's version is recorded in the app's prefs as 1.0.0.
        assertEquals("1.0.0", PrefsHelper.getPrefs(AppPrefs.class).getLocalWebVersion());
    }

    /** The page's cordova.js: gap_init from the page's URL, then exec with the secret that it got. */
    @Test
    public void pageCallsReachPluginsOverTheBridge() throws Exception {
        MysoftActivity activity = startApp().get();
        String url = loadedUrl(activity);

        // The first bridge call, gap_init:0, returns the secret that each later gap exec must lead
        // with.
        String secret = prompt(activity, url, "", "gap_init:0");
        // An exec puts the JSON args in the message and the array of secret, service, action and
        // callback id in the default value; the answer is checked for that callback id and the
        // result text.
        String version = prompt(activity, url, "[]", "gap:[" + secret + ",\"MUtils\",\"getAppVersion\",\"MUtils1\"]");
        String stat = prompt(activity, url, "[\"\"]", "gap:[" + secret + ",\"MBaiduMobStat\",\"customConfig\",\"MBaiduMobStat2\"]");

        assertTrue(secret, secret.matches("-?\\d+"));
        assertTrue(version, version.contains("MUtils1") && version.contains("1.0.0"));
        assertTrue(stat, stat.contains("MBaiduMobStat2") && stat.contains("1001"));
    }

    private static String prompt(MysoftActivity activity, String origin, String message, String defaultValue) {
        WebView webView = AppTestSupport.webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The handler is driven directly, as the page's prompt() would drive it; the result's
        // receiver does nothing, and getStringResult reads what the handler confirmed.
        JsPromptResult result = new JsPromptResult(done -> { });
        chrome.onJsPrompt(webView, origin, message, defaultValue, result);
        return result.getStringResult();
    }

    @Test
    public void secondStartLoadsWithoutUnpacking() throws Exception {
        startApp();
        try (FileWriter writer = new FileWriter(index)) {
            writer.write("kept");
        }
        // Built from a fresh launcher intent after the page was overwritten with kept.
        MysoftActivity activity = Robolectric.buildActivity(MysoftActivity.class, launch()).setup().get();
        // loaded at once, before any background work could run
        assertEquals(Uri.fromFile(index).toString(), loadedUrl(activity));
        // The page still reads kept, so the second start did not unpack the zip over it.
        assertEquals("kept", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
    }

    @Test
    public void noIdentifierFinishes() {
        // A bare intent lacks what launch() adds, and create alone is enough for the activity to
        // finish itself.
        MysoftActivity activity = Robolectric.buildActivity(MysoftActivity.class,
                new Intent(context(), MysoftActivity.class)).create().get();
        assertTrue(activity.isFinishing());
        // what the framework checks after onCreate (else SuperNotCalledException)
        assertTrue(ReflectionHelpers.getField(activity, "mCalled"));
    }

    @Test
    public void missingZipShowsToastAndFinishes() throws Exception {
        // the zip cannot be had: a folder stands where its copy would go
        File blocker = new File(context().getCacheDir(), "temp/app.zip/x");
        // mkdirs makes temp/app.zip a folder, so no file can be written at that path.
        assertTrue(blocker.mkdirs());
        MysoftActivity activity = Robolectric.buildActivity(MysoftActivity.class, launch()).setup().get();
        // The failure comes after background work, so the looper is run until the activity
        // finishes.
        waitUntil(activity::isFinishing);
        // The toast text must match the app's message exactly.
        assertEquals("页面不存在", ShadowToast.getTextOfLatestToast());
    }
}
