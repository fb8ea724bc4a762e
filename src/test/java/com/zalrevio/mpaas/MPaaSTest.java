/*
 * Drives the MPaaS plugin through a page's exec calls against a local mock web server. It checks
 * the plugin's answers, the files it writes under the app's files dir, its saved preferences and
 * the paths it requests. setUp builds a zip holding a web page and a meta.json, takes the zip's
 * MD5 as the ETag, and installs a dispatcher that builds each answer from the mutable fields
 * below. Each test therefore sets those fields first and then execs. The requests list proves
 * whether a call reached the server, and checkDone reads the plugin's static running flag so a
 * next check is not refused.
 */
package com.zalrevio.mpaas;

import static com.zalrevio.AppTestSupport.busyConnections;
import static com.zalrevio.AppTestSupport.plugin;
import static com.zalrevio.AppTestSupport.startApp;
import static com.zalrevio.AppTestSupport.waitUntil;
import static com.zalrevio.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalrevio.RecordingCallback;
import com.zalrevio.core.activity.MysoftActivity;
import com.zalrevio.core.utils.ResFinder;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MPaaSTest {

    /**
     * Its URLs go into the configs passed to the plugin, so every request the plugin makes in
     * these tests lands here.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher adds to this on the server's threads while the test thread reads it, hence a
     * concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MysoftActivity activity;
    private CordovaPlugin mpaas;
    private File files;

    // what the servers answer
    private String appUrl = "";
    /**
     * Sent quoted as the ETag of /zip; downloadErrors sets one that cannot match the zip's MD5.
     */
    private String etag;
    /**
     * The tenant_id in the meta answer; a value other than the requested tenant_code gives getMeta
     * an error.
     */
    private String metaTenant = "t1";
    /**
     * Milliseconds before /version sends its headers; checkErrors uses 500 to keep one check
     * running while a second is sent.
     */
    private long versionDelay;
    /**
     * Milliseconds before the meta answer's headers, set above a config's timeout to force the
     * timeout error.
     */
    private long metaDelay;
    /**
     * HTTP status of the /version and meta answers only; /zip keeps the default 200.
     */
    private int status = 200;
    /**
     * The bytes served at /zip.
     */
    private byte[] zip;

    @Before
    public void setUp() throws Exception {
        activity = startApp().get();
        mpaas = plugin(activity, "MPaaS");
        files = activity.getFilesDir();
        // Unpacked, app/index.html is the file noNewVersionDownloadsTheWebFiles reads back, and
        // meta.json's tenant t1 matches updateConfig's params.
        zip = zip("app/index.html", "new version", "meta.json",
                "{\"params\":{\"tenant_code\":\"t1\"},\"data\":{\"publish_time\":\"7\",\"tenant_id\":\"t1\"}}");
        // Lowercase hex of the 16-byte digest, 32 digits, so the download's MD5 equals its ETag
        // unless a test changes etag.
        etag = hex(MessageDigest.getInstance("MD5").digest(zip));
        // A static field, so it is zeroed here before each test rather than left from an earlier
        // one.
        MPaaS.failTime = 0;
        // Routes by path prefix: /version, /zip, and everything else, including /meta?..., gets
        // the meta answer.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                requests.add(path);
                if (path.startsWith("/version")) {
                    // Points webapp_zip_url at this server's /zip and gives webapp_version "2",
                    // which later shows up as app_assets_version=2 on the meta request.
                    return new MockResponse().setResponseCode(status).setHeadersDelay(versionDelay, TimeUnit.MILLISECONDS).setBody(
                            "{\"code\":0,\"data\":{\"app_url\":\"" + appUrl + "\",\"webapp_zip_url\":\"" + server.url("/zip")
                                    + "\",\"webapp_version\":\"2\",\"metadata_version\":{\"default\":\"7\"}}}");
                } else if (path.startsWith("/zip")) {
                    // Never delayed and never given status, so a check's download always gets the
                    // zip.
                    return new MockResponse().setHeader("ETag", "\"" + etag + "\"").setBody(new Buffer().write(zip));
                }
                return new MockResponse().setResponseCode(status).setHeadersDelay(metaDelay, TimeUnit.MILLISECONDS).setBody(
                        "{\"code\":0,\"msg\":\"ok\",\"data\":{\"publish_time\":\"7\",\"tenant_id\":\"" + metaTenant + "\"}}");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Frees the server's port and threads after each test.
        server.shutdown();
    }

    /**
     * Takes names and texts in pairs, e.g. ("a", "x", "b", "y") gives two entries; an odd count
     * throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are read only after
        // the try block.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // "%02x" gives two lowercase digits per byte, a negative byte such as -1 giving "ff",
            // so the length is always twice the byte count.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The tenant_code t1 is the same as in the zip's meta.json.
     */
    private String updateConfig() {
        return "{\"version\":{\"url\":\"" + server.url("/version") + "\"},\"meta\":{\"url\":\"" + server.url("/meta")
                + "\",\"params\":{\"tenant_code\":\"t1\"}}}";
    }

    private RecordingCallback exec(String action, Object... args) throws Exception {
        return RecordingCallback.exec(mpaas, action, args);
    }

    @Test
    public void newAppVersionShowsTheDialog() throws Exception {
        appUrl = "http://localhost/new.apk";
        // A non-empty app_url means a new app version.
        exec("checkAppUpgrade", updateConfig());
        // the update dialog (Cordova's load-timeout dialog of an earlier test's page may show too)
        int titleId = ResFinder.viewId(activity, "tv_title");
        // The dialog appears asynchronously; it is found by whether it holds the tv_title view.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(titleId) != null));
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(titleId) != null).findFirst().get();
        TextView title = dialog.findViewById(titleId);
        TextView update = dialog.findViewById(ResFinder.viewId(activity, "btn_update"));
        assertEquals("发现新版本", title.getText().toString());
        assertEquals("立即更新", update.getText().toString());

        // The update button opens the app URL in a browser and keeps that URL in the default
        // preferences.
        update.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(appUrl, browser.getDataString());
        assertEquals(appUrl, PreferenceManager.getDefaultSharedPreferences(activity).getString("MPaaS_UPDATE_URL", null));
        // A new app version stops the check before any web-file download.
        assertFalse(requests.stream().anyMatch(p -> p.startsWith("/zip")));
    }

    @Test
    public void noNewVersionDownloadsTheWebFiles() throws Exception {
        // Registered before the check so this listener sees every progress result, each being a
        // step number and a value.
        RecordingCallback process = exec("resourceUpdateProcess");
        RecordingCallback check = exec("checkAppUpgrade", updateConfig());
        assertEquals("OK \"OK\"", check.await(1));

        assertEquals("OK 1,\"resDownloadStart\"", process.results.get(0));
        // Step 2's value is not fixed, so only its prefix is checked, and step 3 is looked for
        // anywhere in the list.
        assertTrue(process.results.get(1).startsWith("OK 2,"));
        assertTrue(process.results.contains("OK 3,\"resDownloadComplete\""));
        // last waits for at least one result; step 4 is the final one after unzipping.
        assertEquals("OK 4,\"resUnzipComplete\"", process.last());
        assertEquals("new version", read(new File(files, "hotupdate/app/index.html")));
        assertTrue(requests.stream().anyMatch(p -> p.startsWith("/meta?") && p.contains("app_assets_version=2")));
        // The first request is the version check.
        assertTrue(requests.get(0).contains("platform=Android"));

        // files/hotupdate now exists: reported at once
        RecordingCallback again = exec("resourceUpdateProcess");
        // Step 6 comes at once because files/hotupdate is left from the download above.
        assertEquals("OK 6,\"resFileAlreadyExist\"", again.await(1));
    }

    @Test
    public void downloadErrors() throws Exception {
        // the MD5 of the download is not its ETag
        etag = "0123";
        // The listener must exist before the check for the failure to reach it.
        RecordingCallback process = exec("resourceUpdateProcess");
        exec("checkAppUpgrade", updateConfig()).await(1);
        // A multipart result: step 5, the reason, then resUpdateFail.
        assertEquals("OK 5,\"MD5 Check failed\",\"resUpdateFail\"", process.last());
        assertFalse(new File(files, "hotupdate").exists());

        // the same MD5 as the last download: not downloaded again
        etag = hex(MessageDigest.getInstance("MD5").digest(zip));
        // commit writes synchronously, so the plugin sees this MD5 on the check that follows.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("PAAS_HOTUPDATE_MD5", etag).commit();
        RecordingCallback same = exec("resourceUpdateProcess");
        // Counted before the check, so equality after it shows no connection was left busy by the
        // skipped download.
        int busy = busyConnections();
        exec("checkAppUpgrade", updateConfig()).await(1);
        // A skipped download sends the listener nothing at all.
        assertTrue(same.results.isEmpty());
        assertEquals(busy, busyConnections());
        assertFalse(new File(files, "hotupdate").exists());
    }

    @Test
    public void checkErrors() throws Exception {
        // a check while one runs is refused
        versionDelay = 500;
        RecordingCallback first = exec("checkAppUpgrade", updateConfig());
        // The first check still waits on its 500 ms delay, so this one is refused.
        assertEquals("ERROR \"checkAppUpgrade task on running\"", exec("checkAppUpgrade", updateConfig()).await(1));
        first.await(1);
        // Each later check here needs the running flag down first.
        checkDone();

        // a refused check, its connection back in the pool
        status = 500;
        int busy = busyConnections();
        // The error text starts with the HTTP status.
        assertEquals("ERROR \"500接口请求错误,错误码\"", exec("checkAppUpgrade", updateConfig()).await(1));
        assertEquals(busy, busyConnections());
        checkDone();

        // an unreachable server: an error each time, the poor-network toast on the third
        String config = updateConfig();
        server.shutdown();
        for (int i = 1; i <= 3; i++) {
            assertTrue(exec("checkAppUpgrade", config).await(1).startsWith("ERROR \"java.net.ConnectException"));
            checkDone();
            if (i < 3) {
                // No toast on the first or second failure.
                assertEquals(null, ShadowToast.getTextOfLatestToast());
            }
        }
        // Waited for, since the toast may come after the page's answer.
        waitUntil(() -> "您的网络状况似乎不太好".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The check answers the page just before it lets a next check run: waits for that. */
    private static void checkDone() {
        // Reads the private static field by name, so the field in MPaaS must keep this name and
        // stay static.
        waitUntil(() -> !ReflectionHelpers.<Boolean>getStaticField(MPaaS.class, "onCheckAppUpgrade"));
    }

    private String metaConfig(String tenant, int timeout) {
        return "{\"url\":\"" + server.url("/meta") + "\",\"params\":{\"tenant_code\":\"" + tenant + "\"},\"timeout\":" + timeout + "}";
    }

    @Test
    public void getMetaFromSavedDefaultOrServer() throws Exception {
        // the bundled default_meta.json, whose params match; it is saved
        assertEquals("OK \"{\\\"publish_time\\\":\\\"1\\\",\\\"tenant_id\\\":\\\"default\\\"}\"",
                exec("getMeta", metaConfig("default", 1000)).await(1));
        assertTrue(new File(files, "metaData").list().length == 1 && requests.isEmpty());

        // the server, then the saved answer without asking again
        assertEquals("OK \"{\\\"publish_time\\\":\\\"7\\\",\\\"tenant_id\\\":\\\"t1\\\"}\"",
                exec("getMeta", metaConfig("t1", 1000)).await(1));
        // The save may finish after the answer, so the second file is awaited.
        waitUntil(() -> new File(files, "metaData").list().length == 2);
        assertEquals("OK \"{\\\"publish_time\\\":\\\"7\\\",\\\"tenant_id\\\":\\\"t1\\\"}\"",
                exec("getMeta", metaConfig("t1", 1000)).await(1));
        // The third getMeta came from the saved t1 meta, so only one request was ever made.
        assertEquals(1, requests.size());

        // with no timeout, the server's meta still answers
        metaTenant = "t3";
        assertEquals("OK \"{\\\"publish_time\\\":\\\"7\\\",\\\"tenant_id\\\":\\\"t3\\\"}\"",
                exec("getMeta", metaConfig("t3", 0)).await(1));
    }

    @Test
    public void getMetaErrors() throws Exception {
        metaTenant = "other";
        // A tenant that differs from the requested one is an error made of a code and the server's
        // msg.
        assertEquals("ERROR \"-1098ok\"", exec("getMeta", metaConfig("t1", 1000)).await(1));
        status = 500;
        int busy = busyConnections();
        // MockWebServer's status line for 500 says "Server Error", which follows the code in the
        // answer.
        assertEquals("ERROR \"500Server Error\"", exec("getMeta", metaConfig("t4", 1000)).await(1));
        assertEquals(busy, busyConnections());
        status = 200;
        metaDelay = 1000;
        // The 1000 ms delay is longer than the 100 ms timeout.
        assertEquals("ERROR \"请求超时\"", exec("getMeta", metaConfig("t2", 100)).await(1));

        // the meta cannot be saved: it answers once, with the meta
        metaDelay = 0;
        metaTenant = "t5";
        // A plain file named metaData takes the directory's place, so saving fails.
        assertTrue(new File(files, "metaData").createNewFile());
        RecordingCallback unsaved = exec("getMeta", metaConfig("t5", 0));
        assertTrue(unsaved.await(1).startsWith("OK"));
        // Leaves time for any second answer before the count is checked.
        Thread.sleep(300);
        assertEquals(1, unsaved.results.size());
    }

    @Test
    public void useResourceRightnow() throws Exception {
        // With no files/hotupdate the call answers with an error naming that folder.
        assertTrue(exec("useResourceRightnow").await(1).contains("hotupdate文件夹不存在"));

        File hotupdate = new File(files, "hotupdate");
        assertTrue(new File(hotupdate, "app").mkdirs());
        Files.write(new File(hotupdate, "app/index.html").toPath(), "hot".getBytes());
        Files.write(new File(hotupdate, "meta.json").toPath(),
                "{\"params\":{\"tenant_code\":\"t9\"},\"data\":{\"publish_time\":\"9\",\"tenant_id\":\"t9\"}}".getBytes());
        assertEquals("OK \"OK\"", exec("useResourceRightnow").await(1));

        // The files moved into www, hotupdate was removed, and the web view was reloaded once.
        assertEquals("hot", read(new File(files, "www/app/index.html")));
        assertFalse(hotupdate.exists());
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        // the meta that came with the files is the saved meta
        assertEquals("OK \"{\\\"publish_time\\\":\\\"9\\\",\\\"tenant_id\\\":\\\"t9\\\"}\"",
                exec("getMeta", metaConfig("t9", 1000)).await(1));
        // That meta came from the moved meta.json, not from a request.
        assertTrue(requests.isEmpty());
    }
}
