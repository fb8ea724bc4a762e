/*
 * Checks that the white-screen tracker stores page and app events as rows in its SQLite database
 * and uploads them. Page events come from driving the WebView's client by hand, and app events
 * come from CoreEvent posts. The tests read the stored rows straight from the database file. A
 * MockWebServer plays both the config service and the log endpoint, so posting, deleting, retrying
 * after 401 and keeping rows on failure can all be checked. TrackManager is a shared singleton, so
 * it is told to exit around every test. Tests poll with waitUntil and use fixed sleeps only when
 * proving that something did not happen afterwards.
 */
package com.zalrevio.plugin;

import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.startApp;
import static com.zalrevio.AppTestSupport.waitUntil;
import static com.zalrevio.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.core.activity.MysoftActivity;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.white_screen_tracker.TrackManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WhiteScreenTrackerTest {

    private final MockWebServer server = new MockWebServer();

    /**
     * Runs both before and after each test, so the shared TrackManager singleton is told to exit
     * on both sides and one test's worker state cannot carry into the next.
     */
    @Before
    @After
    public void stopWorker() {
        TrackManager.getInstance().exit();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** tag -> extra of each stored log */
    private static Map<String, String> storedLogs() {
        Map<String, String> logs = new HashMap<>();
        // The database is read by file path rather than through the tracker, so the test sees
        // exactly what was persisted; a missing file means nothing has been written yet, which
        // gives an empty map.
        File file = context().getDatabasePath("white_screen_track.db");
        if (!file.exists()) {
            return logs;
        }
        // Opened read-only so that reading never creates or changes the tracker's database; rows
        // with the same tag collapse into one entry, the last one read.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT tag, extra FROM track_log", null)) {
            while (cursor.moveToNext()) {
                logs.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (SQLiteException e) {
            // not created yet
        }
        return logs;
    }

    @Test
    public void pageEvents() {
        ActivityController<MysoftActivity> controller = startApp();
        WebView webView = webView(controller.get());
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        String url = shadow.getLastLoadedUrl();
        // Fires the start and finish callbacks that a real load would trigger; after the finish,
        // the page is expected to receive a startupInfo script.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertTrue(shadow.getLastEvaluatedJavascript().startsWith("window.startupInfo = {\"id\":"));

        // two reloads 500 ms after an error, then the error is recorded
        for (int reloads = 1; reloads <= 2; reloads++) {
            client.onPageStarted(webView, url, null);
            client.onReceivedError(webView, -2, "failed", url);
            // Copied into an effectively final local so the lambda can compare against this
            // round's count.
            int expected = reloads;
            waitUntil(() -> shadow.getReloadInvocations() == expected);
        }
        // A third error after two reloads: the final assertion shows no third reload happens, and
        // pausing the activity then produces the background event.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, -2, "failed", url);
        controller.pause();
        // Waiting for the background row, which is written last, before checking the earlier tags
        // avoids racing the worker's writes.
        waitUntil(() -> storedLogs().containsKey("app_enter_background"));
        for (String tag : new String[]{"webview_init_finish", "app_enter_foreground", "begin_load_local_index_html",
                "load_local_index_html_finish", "load_local_index_html_error"}) {
            assertTrue(tag, storedLogs().containsKey(tag));
        }
        assertEquals(2, shadow.getReloadInvocations());
    }

    @Test
    public void appEventsWithTag() {
        // Six posts but only four stored rows: the post with no tag and the one with an empty tag
        // are not stored; a third argument is not kept as the extra (three_args ends up null), and
        // an explicit null extra stays null.
        CoreEvent.post(1300, "one_arg");
        CoreEvent.post(1300, "two_args", "the extra");
        CoreEvent.post(1300, "three_args", "a", "b");
        CoreEvent.post(1300);
        CoreEvent.post(1300, "");
        CoreEvent.post(1300, "null_extra", null);
        waitUntil(() -> storedLogs().size() == 4);
        Map<String, String> logs = storedLogs();
        assertEquals("the extra", logs.get("two_args"));
        assertTrue(logs.containsKey("one_arg") && logs.get("one_arg") == null);
        assertTrue(logs.containsKey("null_extra") && logs.get("null_extra") == null);
        assertTrue(logs.containsKey("three_args") && logs.get("three_args") == null);
    }

    /**
     * Written from the MockWebServer's dispatcher thread and read by the test thread, hence a
     * thread-safe list; it is never cleared, so counts add up across serve calls in one test.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** The log-config server and the log endpoint; the endpoint answers the given statuses in turn. */
    private void serve(int... logStatuses) {
        // Counts only log posts, so the status picked for each post does not depend on how often
        // the config is fetched.
        AtomicInteger posts = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath() + " " + request.getHeader("x-log-project") + " " + request.getBody().readUtf8());
                if (request.getPath().startsWith("/config")) {
                    // The config reply points the endpoint back at this same server's /log path,
                    // so uploads land in the same dispatcher.
                    return new MockResponse().setBody("{\"code\":0,\"data\":{\"id\":1,\"project\":\"p\",\"log_store\":\"startup\","
                            + "\"endpoint\":\"" + server.url("/log") + "\",\"access_key_id\":\"ak\",\"access_key_secret\":\"sk\"}}");
                }
                // Clamped index: serve(401, 200) answers the first post 401 and every later one
                // 200, while serve(500) answers every post 500.
                int status = logStatuses[Math.min(posts.getAndIncrement(), logStatuses.length - 1)];
                return new MockResponse().setResponseCode(status).setBody(status == 401 ? "{\"errorCode\":\"Unauthorized\"}" : "");
            }
        });
        // Stores the config URL in the AppPrefs shared preferences under slsConfigUrl, where the
        // tracker is expected to look for it.
        PrefsHelper.getSharePrefs(AppPrefs.class.getName()).edit()
                .putString("slsConfigUrl", server.url("/config").toString()).commit();
    }

    private long count(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void storedLogIsPostedThenDeleted() {
        serve(200);
        TrackManager.getInstance().record(context(), "uploaded", "x");
        // The post path joins the endpoint with the config's log_store, and the recorded header
        // value is the config's project; an empty table means the row was deleted after the 200.
        waitUntil(() -> count("/log/logstores/startup p ") == 1 && storedLogs().isEmpty());
        assertTrue(requests.get(0).startsWith("/config?device_id="));
        assertTrue(requests.get(1).contains("\"tag\":\"uploaded\""));
    }

    @Test
    public void failedPostKeepsTheRow() throws Exception {
        serve(500);
        TrackManager.getInstance().record(context(), "kept");
        waitUntil(() -> count("/log") == 1);
        // Gives the worker time to act after the failed post, so the row's presence shows it was
        // kept rather than not yet deleted.
        Thread.sleep(300);
        assertTrue(storedLogs().containsKey("kept"));

        // unauthorized again after a new config: the row stays, no third post
        serve(401);
        TrackManager.getInstance().record(context(), "refused");
        // Three counts the earlier 500 post plus two 401 posts, one made before the config is
        // fetched again and one after it.
        waitUntil(() -> count("/log") == 3);
        Thread.sleep(300);
        assertEquals(3, count("/log"));
        assertTrue(storedLogs().containsKey("refused"));
    }

    @Test
    public void unauthorizedFetchesNewConfigAndPostsAgain() {
        // The first post gets 401 and later ones 200; counts use at least because the config may
        // be fetched more than twice.
        serve(401, 200);
        TrackManager.getInstance().record(context(), "retried");
        waitUntil(() -> count("/log") >= 2 && storedLogs().isEmpty());
        assertTrue(count("/config") >= 2);
    }

    @Test
    public void noConfigServerKeepsTheRow() throws Exception {
        // No serve call here, so no config URL pointing at the mock server is stored and the row
        // can only stay.
        TrackManager.getInstance().record(context(), "no_server");
        waitUntil(() -> storedLogs().containsKey("no_server"));
        Thread.sleep(200);
        assertFalse(storedLogs().isEmpty());
    }
}
