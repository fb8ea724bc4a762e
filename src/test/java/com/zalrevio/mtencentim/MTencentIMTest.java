/*
 * Drives the MTencentIM plugin through a page's exec calls and checks its answers, the state of
 * TIMManager and the screens it starts. Tests raise IM events themselves through TIMManager
 * (disconnect, forced offline, received messages) and read what the plugin forwards to listener
 * callbacks. Screens are started from the application context, so their intents are taken from the
 * application's shadow and built with Robolectric. setUp resets state that lives beyond one test's
 * app: ImManager's static context and the login.
 */
package com.zalrevio.mtencentim;

import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.plugin;
import static com.zalrevio.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.zalrevio.RecordingCallback;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.imlib.ImManager;
import com.zalrevio.imlib.activity.ChatActivity;
import com.zalrevio.imlib.activity.ConversationListActivity;

import org.apache.cordova.CordovaPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class MTencentIMTest {

    private CordovaPlugin im;

    @Before
    public void setUp() throws Exception {
        // the IM library outlives a test's app: it starts again with this one
        Field context = ImManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        im = plugin(startApp().get(), "MTencentIM");
        exec("logout"); // the IM state outlives a test's app
        // Clears launches left over from startup, so each test's getNextStartedActivity sees only
        // its own screens.
        shadowOf((Application) context()).clearNextStartedActivities();
    }

    private String exec(String action, Object... args) throws Exception {
        // last waits for the first result, so actions that answer asynchronously still return
        // their answer.
        return call(action, args).last();
    }

    /**
     * Keeps the callback, for listeners that receive more results later.
     */
    private RecordingCallback call(String action, Object... args) throws Exception {
        return RecordingCallback.exec(im, action, args);
    }

    @Test
    public void loginAndLogout() throws Exception {
        // An empty user id is refused with code 1001 before anything reaches TIMManager.
        assertEquals("ERROR {\"code\":1001,\"msg\":\"调用插件接口传参错误（参数不合法，参数不匹配，参数校验失败）\"}", exec("login", ""));
        assertEquals("OK \"OK\"", exec("login", "alice"));
        assertEquals("alice", TIMManager.getInstance().getLoginUser());
        assertEquals("OK \"OK\"", exec("logout"));
        // A second logout fails with code 1000.
        assertEquals("ERROR {\"code\":1000,\"msg\":\"not logged in\"}", exec("logout"));
    }

    @Test
    public void statusEvents() throws Exception {
        RecordingCallback status = call("addStatusListener");
        exec("login", "alice");
        // Each status result is an event number with a value: 2 connected, 4 disconnected, 5
        // forced offline, 6 sig expired, 8 a new message, 10 a profile update.
        assertEquals("OK 2,\"onConnected\"", status.last());
        TIMManager.getInstance().disconnect(1, "lost");
        assertEquals("OK 4,\"onDisconnected\"", status.last());
        TIMManager.getInstance().forceOffline();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A second forced offline 600 ms after the first gives no second event.
        TIMManager.getInstance().forceOffline();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("OK 5,\"onForceOffline\"", status.last());
        assertEquals(1, status.results.stream().filter(r -> r.contains("onForceOffline")).count());
        TIMManager.getInstance().expireUserSig();
        assertEquals("OK 6,\"onUserSigExpired\"", status.last());
        TIMManager.getInstance().receive(new TIMMessage("bob", "bob", "hi there"));
        // Only the prefix is checked, since the timestamp varies.
        assertTrue(status.last().startsWith("OK 8,\"{\\\"sender\\\":\\\"bob\\\",\\\"text\\\":\\\"hi there\\\",\\\"timestamp\\\":"));
        TIMManager.getInstance().updateFriendProfile();
        assertEquals("OK 10,\"onFriendProfileUpdate\"", status.last());
    }

    @Test
    public void notificationsAndCounts() throws Exception {
        RecordingCallback notifications = call("addNotificationListener");
        // An empty token still answers OK, with the failure text.
        assertEquals("OK \"token为空，注册失败！\"", exec("registerNotification", ""));
        assertEquals("OK \"注册成功！\"", exec("registerNotification", "tok1"));
        assertEquals("tok1", TIMManager.getInstance().getPushToken());

        exec("login", "alice");
        TIMManager.getInstance().receive(new TIMMessage("bob", "bob", "one"));
        TIMManager.getInstance().receive(new TIMMessage("bob", "bob", "two"));
        // Carol's message has no text and raises no notification, so two notifications arrive, the
        // last with "two".
        TIMManager.getInstance().receive(new TIMMessage("carol", "carol", null));
        assertEquals("OK \"two\"", notifications.last());
        assertEquals(2, notifications.results.size());
        // The unread count includes carol's textless message, three in all.
        assertEquals("OK 3", exec("getUnReadNums"));
        // "false" and no argument both give only the number of conversations; "true" gives the
        // list.
        assertEquals("OK 2", exec("getConversationList", "false"));
        assertEquals("OK 2", exec("getConversationList"));
        assertTrue(exec("getConversationList", "true").contains("\\\"peer\\\":\\\"bob\\\",\\\"unread\\\":2,\\\"lastMessage\\\":\\\"two\\\""));
    }

    @Test
    public void screens() throws Exception {
        // Before login the answer is still OK: result 2 with code 6014.
        assertEquals("OK 2,{\"code\":6014,\"msg\":\"未登录\"}", exec("openConversationList", "alice"));
        exec("login", "alice");
        TIMManager.getInstance().receive(new TIMMessage("bob", "bob", "hello"));
        assertEquals("OK 1,\"打开成功\"", exec("openConversationList", "alice"));
        Intent list = shadowOf((Application) context()).getNextStartedActivity();
        ConversationListActivity listScreen = Robolectric.buildActivity(ConversationListActivity.class, list).setup().get();
        ListView rows = listScreen.findViewById(ResFinder.viewId(listScreen, "conversation_list"));
        // Each row reads peer, last text and unread count in brackets.
        assertEquals("bob: hello (1)", rows.getAdapter().getItem(0));
        // Tapping a row opens its chat, started from the list screen.
        shadowOf(rows).performItemClick(0);
        Intent chat = shadowOf(listScreen).getNextStartedActivity();

        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        ((EditText) chatScreen.findViewById(ResFinder.viewId(chatScreen, "input"))).setText("hi bob");
        chatScreen.findViewById(ResFinder.viewId(chatScreen, "send")).performClick();
        ListView messages = chatScreen.findViewById(ResFinder.viewId(chatScreen, "messages"));
        // Item 0 is bob's hello, so the sent message is item 1, under the logged-in user.
        assertEquals("alice: hi bob", messages.getAdapter().getItem(1));
        // Opening bob's chat read his message, leaving nothing unread.
        assertEquals("OK 0", exec("getUnReadNums"));

        TIMManager.getInstance().receive(new TIMMessage("carol", "carol", null));
        assertEquals("OK 1,\"打开成功\"", exec("openConversation", "{\"peer\":\"carol\"}"));
        Intent carol = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), carol.getComponent().getClassName());
        // a message without text shows none; the chat's action bar names the peer
        ChatActivity carolChat = Robolectric.buildActivity(ChatActivity.class, carol).setup().get();
        assertEquals("carol", carolChat.getActionBar().getTitle());
        assertEquals("carol: ", ((ListView) carolChat.findViewById(ResFinder.viewId(carolChat, "messages"))).getAdapter().getItem(0));
        // Rebuilt from the same intent, the list now shows carol with 0 unread after her chat
        // opened.
        listScreen = Robolectric.buildActivity(ConversationListActivity.class, list).setup().get();
        ListAdapter listed = ((ListView) listScreen.findViewById(ResFinder.viewId(listScreen, "conversation_list"))).getAdapter();
        assertTrue(IntStream.range(0, listed.getCount()).mapToObj(listed::getItem).anyMatch("carol:  (0)"::equals));
        // Text that is not JSON answers OK 3 with code 3.
        assertTrue(exec("openConversation", "not json").startsWith("OK 3,{\"code\":3,"));
    }
}
