package com.zalrevio.plugin.rongyun;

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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.zalrevio.RecordingCallback;
import com.zalrevio.core.activity.MysoftActivity;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.rongyun.activity.ConversationActivity;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MRongCloudTest {

    private MysoftActivity activity;
    private CordovaPlugin rong;

    @Before
    public void setUp() throws Exception {
        activity = startApp().get();
        rong = plugin(activity, "MRongCloud");
        shadowOf((Application) context()).clearNextStartedActivities();
    }

    /**
     * Arguments are the current user (id, name, portrait), the chat partner (id, name), and
     * options holding subTitle. The returned callback receives every result for that screen: "OK
     * 1" when it opens, "OK 3,<partner>" for the right-image tap and "OK 2" when it is destroyed.
     */
    private RecordingCallback openIm(String subTitle) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        rong.execute("openIm", new JSONArray()
                .put(new JSONObject().put("userId", "me").put("name", "Me").put("portraitUri", "http://localhost/me.png"))
                .put(new JSONObject().put("userId", "u2").put("name", "Alice"))
                .put(new JSONObject().put("subTitle", subTitle)), callback);
        return callback;
    }

    private ActivityController<ConversationActivity> chatScreen() {
        // getNextStartedActivity consumes the intent. The partner's id and name must appear in the
        // rong URI, and resolveActivity shows the package manager maps that URI to
        // ConversationActivity. setup() runs the screen through create, start, resume and visible.
        Intent chat = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals("rong://com.zalrevio/conversation/private?targetId=u2&title=Alice", chat.getDataString());
        assertEquals(ConversationActivity.class.getName(),
                chat.resolveActivity(context().getPackageManager()).getClassName());
        return Robolectric.buildActivity(ConversationActivity.class, chat).setup();
    }

    @Test
    public void openImShowsTheChatScreen() throws Exception {
        RecordingCallback callback = openIm("online");
        assertEquals("OK 1", callback.last());
        ActivityController<ConversationActivity> controller = chatScreen();
        ConversationActivity screen = controller.get();
        assertEquals("Alice", ((TextView) screen.findViewById(ResFinder.viewId(screen, "title"))).getText().toString());
        TextView subTitle = screen.findViewById(ResFinder.viewId(screen, "sub_title"));
        assertEquals(View.VISIBLE, subTitle.getVisibility());
        assertEquals("online", subTitle.getText().toString());

        // Tapping img_right adds the partner as the second result (index 1) and finishes the
        // screen. Destroying it then adds "OK 2".
        screen.findViewById(ResFinder.viewId(screen, "img_right")).performClick();
        assertEquals("OK 3,{\"userId\":\"u2\",\"name\":\"Alice\"}", callback.results.get(1));
        assertTrue(screen.isFinishing());
        controller.destroy();
        assertEquals("OK 2", callback.last());
        // the kit's context keeps no listener of the closed screen
        assertNull(ReflectionHelpers.getField(RongContext.getInstance(), "requestPermissionsListener"));

        // on a Turkish device too
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            openIm("");
            ConversationActivity second = chatScreen().get();
            assertEquals(View.GONE, second.findViewById(ResFinder.viewId(second, "sub_title")).getVisibility());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void receivedMessagesReachThePage() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        rong.execute("setOnReceiveMessageListener", new JSONArray(), callback);
        // The second argument becomes "left" in the result. Each message goes to the page as a
        // separate result, so two calls leave exactly two.
        RongIM.receiveMessageListener.onReceived(new Message(Conversation.ConversationType.PRIVATE, "u2", 7, "u2", "hi", 100L), 2);
        RongIM.receiveMessageListener.onReceived(new Message(Conversation.ConversationType.PRIVATE, "u2", 8, "u2", "again", 200L), 1);
        // substring(3) drops "OK ". The message is reported with its content and the conversation
        // type's enum name.
        JSONObject result = new JSONObject(callback.results.get(0).substring(3)).getJSONObject("result");
        assertEquals(2, result.getInt("left"));
        assertEquals("hi", result.getJSONObject("message").getString("content"));
        assertEquals("PRIVATE", result.getJSONObject("message").getString("conversationType"));
        assertEquals(2, callback.results.size());
    }

    @Test
    public void connectBroadcast() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        List<Intent> answers = new ArrayList<>();
        // One receiver catches both the success and the error answers.
        IntentFilter filter = new IntentFilter("com.zalrevio.imkit.connect.success");
        filter.addAction("com.zalrevio.imkit.connect.error");
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);

        // (LocalBroadcastManager outlives a test's app: earlier tests' plugins may answer too)
        manager.sendBroadcast(new Intent("com.zalrevio.imkit.connect").putExtra("token", "u1:signed"));
        // LocalBroadcastManager delivers through the main looper, so it must be idled before the
        // answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        // allMatch is also true on an empty list, so this check holds even if no answer arrived.
        // The rejected token below additionally requires at least one answer.
        assertTrue(answers.stream().allMatch(i -> "u1".equals(i.getStringExtra("userid"))));
        answers.clear();
        manager.sendBroadcast(new Intent("com.zalrevio.imkit.connect").putExtra("token", "rejected"));
        shadowOf(Looper.getMainLooper()).idle();
        // The errorCode extra defaults to 0 when missing, so an error answer without that extra
        // fails the check.
        assertTrue(!answers.isEmpty() && answers.stream().allMatch(i -> "com.zalrevio.imkit.connect.error".equals(i.getAction())
                && i.getIntExtra("errorCode", 0) == 31004));
        assertTrue(RongCloudLibPlugin.mRongClient != null);
    }

    @Test
    public void notificationTapStartsTheApp() {
        // A posted notification, then a click broadcast limited to the app's package, carrying a
        // push message. After idling, the notification count is 0 and the launcher activity was
        // started.
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification());
        context().sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICKED).setPackage(context().getPackageName())
                .putExtra("message", new PushNotificationMessage("flag", "hello")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        Intent started = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals("com.zalrevio.core.activity.LauncherActivity", started.getComponent().getClassName());
    }
}
