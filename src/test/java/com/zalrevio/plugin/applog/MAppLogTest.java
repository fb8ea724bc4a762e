/*
 * Tests the MAppLog plugin the way a page reaches it. A WebSocket client connects to the bridge
 * port stored in AppPrefs and sends JSON messages naming the plugin, event, args and callbackId.
 * It then matches answers by the same callbackId and reads their code and msg. A MockWebServer
 * stands in for the log service that the upload config points at, so the posted body can be
 * inspected. Observed codes are 0 for success, 1001 for parameter errors and 1000 for a failed
 * upload or an unknown event.
 */
package com.zalrevio.plugin.applog;

import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.plugin;
import static com.zalrevio.AppTestSupport.startApp;
import static com.zalrevio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevio.RecordingCallback;
import com.zalrevio.apploglib.utils.LogPrefs;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.CordovaPlugin;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** MAppLog as the page reaches it: a WebSocket client on the app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class MAppLogTest {

    private final MockWebServer logService = new MockWebServer();
    /**
     * Filled by onMessage on the client's own thread while the test thread scans it, hence a
     * copy-on-write list.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private WebSocketClient page;
    /**
     * Incremented for each send so every request has its own callbackId; pre-increment makes the
     * first id 1.
     */
    private int ids;

    @Before
    public void connect() throws Exception {
        // The bridge's port comes from the same preferences the app uses, so the client reaches
        // the running server on localhost.
        int port = PrefsHelper.getPrefs(AppPrefs.class).getWebSocketPort();
        page = new WebSocketClient(new URI("ws://127.0.0.1:" + port)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                answers.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Blocks for up to five seconds; the test fails immediately if the bridge cannot be
        // reached.
        assertTrue(page.connectBlocking(5, TimeUnit.SECONDS));
    }

    @After
    public void close() throws Exception {
        page.closeBlocking();
        logService.shutdown();
    }

    /** Sends an event and returns the answer {code, msg}. */
    private JSONObject send(String event, Object... args) throws Exception {
        String id = String.valueOf(++ids);
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        page.send(new JSONObject().put("plugin", "MAppLog").put("event", event).put("args", array).put("callbackId", id).toString());
        // Polls until some answer carries this callbackId; the loop below then scans every answer
        // kept so far, since earlier ones are never removed.
        waitUntil(() -> answers.stream().anyMatch(a -> a.contains("\"callbackId\":\"" + id + "\"")));
        for (String answer : answers) {
            JSONObject json = new JSONObject(answer);
            if (id.equals(json.getString("callbackId"))) {
                return json;
            }
        }
        throw new AssertionError();
    }

    /**
     * Uses camelCase keys (logStore, accessKeyId); endpoint /sls makes uploads arrive as
     * /sls/logstores/applog.
     */
    private JSONObject config() throws Exception {
        return new JSONObject().put("endpoint", logService.url("/sls").toString()).put("project", "p")
                .put("logStore", "applog").put("accessKeyId", "ak").put("accessKeySecret", "sk");
    }

    @Test
    public void writeThenUpload() throws Exception {
        assertEquals(0, send("writeLog", "first line").getInt("code"));
        logService.enqueue(new MockResponse().setResponseCode(200));
        assertEquals(0, send("uploadLog", config()).getInt("code"));
        RecordedRequest post = logService.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/sls/logstores/applog", post.getPath());
        String body = post.getBody().readUtf8();
        // Besides the written line, the uploaded body is expected to hold a __deviceInfo__ field
        // and a __web_ field.
        assertTrue(body.contains("first line") && body.contains("__deviceInfo__") && body.contains("__web_"));

        // once uploaded, entries are not sent again; a refused post answers its error
        logService.enqueue(new MockResponse().setResponseCode(500).setBody("{\"errorCode\":\"E\",\"errorMessage\":\"down\"}"));
        JSONObject failed = send("uploadLog", config());
        // A 500 from the log service answers code 1000, with msg taken from the response's
        // errorMessage.
        assertEquals(1000, failed.getInt("code"));
        assertEquals("down", failed.getString("msg"));
        // This second post is taken from the queue and must not repeat the line that the first
        // upload already sent.
        assertFalse(logService.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().contains("first line"));
    }

    @Test
    public void parameterErrors() throws Exception {
        // Each check sends one malformed call: empty content, a missing config, an empty endpoint,
        // setConfig without args, and an event name the plugin lacks.
        JSONObject empty = send("writeLog", "");
        assertEquals(1001, empty.getInt("code"));
        assertEquals("content不能为空", empty.getString("msg"));
        assertEquals("config不能为空", send("uploadLog").getString("msg"));
        assertEquals("endpoint不能为空", send("uploadLog", config().put("endpoint", "")).getString("msg"));
        assertEquals("config不能为空", send("setConfig").getString("msg"));
        assertEquals(1000, send("noSuchEvent").getInt("code"));
    }

    @Test
    public void pluginCallsAreLoggedAtTheSetLevel() throws Exception {
        // startApp is needed so that MBaiduMobStat exists as a plugin whose calls can be logged.
        CordovaPlugin stat = plugin(startApp().get(), "MBaiduMobStat");
        // Level 5 still answers 0, but the stored level reads 0, so the call made right after it
        // is not logged.
        assertEquals(0, send("setConfig", new JSONObject().put("level", 5)).getInt("code"));
        assertEquals(0, LogPrefs.getDefault(context()).getInt("level", -1));
        RecordingCallback.exec(stat, "customConfig", "userLevel0");

        send("setConfig", new JSONObject().put("level", 1));
        RecordingCallback.exec(stat, "customConfig", "userLevel1");
        send("setConfig", new JSONObject().put("level", 2));
        RecordingCallback.exec(stat, "customConfig", "userLevel2");

        logService.enqueue(new MockResponse().setResponseCode(200));
        send("uploadLog", config());
        String body = logService.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        // levels 1 and 2 log the call and its answer under the callback's id; only 1 its arguments
        assertEquals(2, body.split("__request_test__").length - 1);
        // Splitting counts occurrences as pieces minus one: two request markers and two response
        // markers, one pair each from levels 1 and 2.
        assertEquals(2, body.split("__response_test__").length - 1);
        assertTrue(body.contains("userLevel1") && body.contains("customConfig") && body.contains("MBaiduMobStat"));
        assertFalse(body.contains("userLevel0") || body.contains("userLevel2"));
    }
}
