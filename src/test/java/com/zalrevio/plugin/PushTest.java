/*
 * Checks how the MGtPush plugin handles the push SDK's broadcasts: the events it sends the page
 * listener registered in setUp, the notifications it posts and the launches it starts. broadcast
 * sends the intent and idles the main looper so receivers finish before the asserts. A payload's
 * fields choose what happens, and the tests read the event number and payload the listener gets
 * for each.
 */
package com.zalrevio.plugin;

import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.plugin;
import static com.zalrevio.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalrevio.RecordingCallback;
import com.zalrevio.core.activity.LauncherActivity;
import com.zalrevio.core.activity.MysoftActivity;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private MysoftActivity activity;
    private CordovaPlugin push;
    /**
     * One listener per test, registered in setUp before any broadcast.
     */
    private final RecordingCallback events = new RecordingCallback();
    private ShadowApplication app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        activity = startApp().get();
        push = plugin(activity, "MGtPush");
        push.execute("addEventListener", new JSONArray(), events);
        app = shadowOf((Application) context());
        // Clears launches left from startup, so getNextStartedActivity returns only what a push
        // starts.
        app.clearNextStartedActivities();
        notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Action 10001 carries the payload as bytes under "payload"; any other action carries it as a
     * string under "pushData".
     */
    private static void broadcast(int action, String payload) {
        Intent intent = new Intent("com.igexin.sdk.action.push_app_id").putExtra("action", action);
        if (action == 10001) {
            intent.putExtra("payload", payload.getBytes());
        } else {
            intent.putExtra("pushData", payload);
        }
        context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payloadBroadcasts() throws Exception {
        broadcast(10001, "{\"isPush\":true,\"id\":1}");
        // isPush gives event 2 and starts an activity holding the payload as pushData.
        assertEquals("OK 2,{\"isPush\":true,\"id\":1}", events.last());
        Intent started = app.getNextStartedActivity();
        assertEquals("{\"isPush\":true,\"id\":1}", started.getStringExtra("pushData"));
        // that start lands on top of the open page: the page comes to the front, with no second
        // one and no second delivery
        ActivityController<LauncherActivity> again = Robolectric.buildActivity(LauncherActivity.class, started);
        // Not the task root means the launcher starts over the open page: it finishes and starts
        // nothing.
        shadowOf(again.get()).setIsTaskRoot(false);
        again.create();
        assertTrue(again.get().isFinishing());
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        int delivered = events.results.size();
        // Adding the listener again does not deliver the push a second time.
        push.execute("addEventListener", new JSONArray(), events);
        assertEquals(delivered, events.results.size());

        broadcast(10001, "{\"isShow\":true,\"title\":\"T\",\"content\":\"C\"}");
        // isShow gives event 1 and posts a notification with that title and content.
        assertEquals("OK 1,{\"isShow\":true,\"title\":\"T\",\"content\":\"C\"}", events.last());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", notification.extras.getString(Notification.EXTRA_TEXT));

        broadcast(10001, "{\"n\":3}");
        assertEquals("OK 3,{\"n\":3}", events.last());
        int count = events.results.size();
        // A payload that is not JSON sends no event.
        broadcast(10001, "not json");
        assertEquals(count, events.results.size());

        // a tap on the notification
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        context().sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OK 2,{\"isShow\":true,\"title\":\"T\",\"content\":\"C\"}", events.last());
        // The tap also starts the app, flagged isPushLaunch.
        assertTrue(app.getNextStartedActivity().getBooleanExtra("isPushLaunch", false));

        // clearing sends the page nothing: the notifications are gone
        assertTrue(RecordingCallback.exec(push, "clearPushBadgeNumber").results.isEmpty());
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void coldStartPushIsDeliveredOnce() throws Exception {
        // A cold start: the launch intent itself carries pushData.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())
                .putExtra("pushData", "{\"from\":\"push\"}");
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        RecordingCallback listener = new RecordingCallback();
        push.execute("addEventListener", new JSONArray(), listener);
        // A listener added after launch gets that push as event 2, the payload a quoted string.
        assertEquals("OK 2,\"{\\\"from\\\":\\\"push\\\"}\"", listener.last());
        RecordingCallback again = new RecordingCallback();
        push.execute("addEventListener", new JSONArray(), again);
        // A later listener gets nothing: the push is delivered once.
        assertTrue(again.results.isEmpty());
    }

    @Test
    public void bindInfo() throws Exception {
        // substring(3) drops the "OK " prefix to parse the JSON.
        JSONObject info = new JSONObject(RecordingCallback.exec(push, "getBindInfo").last().substring(3));
        assertTrue(info.getString("clientId").length() > 0);
        // A new PushManager reports no client id here, yet the plugin's clientId is non-empty.
        assertNull(new com.igexin.sdk.PushManager().getClientid(context()));
    }
}
