/*
 * Puts static calls in front of the TIMManager singleton. init must run first: it keeps the
 * application context used to start screens and build notification text, stores the five vendor
 * push ids that initPush chooses from, and registers a listener that turns incoming messages into
 * notifications. Results reach callers through TIMCallBack. There, onError with code 0 carries a
 * payload string instead of an error, and both getConversationList and the notification listeners
 * use that convention.
 */
package com.zalrevio.imlib;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMOfflinePushNotification;
import com.zalrevio.imlib.activity.ChatActivity;
import com.zalrevio.imlib.activity.ConversationListActivity;
import com.zalrevio.imlib.base.IMEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's IM library over Tencent IM: login, conversations, unread counts, the offline push
 * token of the device's vendor, listeners, and the conversation-list and chat screens.
 */
public class ImManager {

    /** A failure that the page gets on channel 3. */
    public static final int ERR_BAD_CONVERSATION = 3;

    /**
     * Application context set by init; it is null before that, so get, openConversation and
     * openChat depend on init having run.
     */
    private static Context context;
    /**
     * Indexed as xiaomi, huawei, meizu, vivo, oppo, matching the vendors array in initPush; every
     * entry stays 0 until init.
     */
    private static final int[] vendorPushIds = new int[5];
    /**
     * Copy-on-write, so the message callback can iterate while listeners are added from another
     * thread.
     */
    private static final List<TIMCallBack> notificationListeners = new CopyOnWriteArrayList<>();

    public static Context get() {
        return context;
    }

    public static void init(Context context, int appid, int xiaomi, int huawei, int meizu, int vivo, int oppo) {
        // The application context is kept so that an activity passed in is not held. Starting
        // screens from it needs FLAG_ACTIVITY_NEW_TASK, which is added below.
        ImManager.context = context.getApplicationContext();
        vendorPushIds[0] = xiaomi;
        vendorPushIds[1] = huawei;
        vendorPushIds[2] = meizu;
        vendorPushIds[3] = vivo;
        vendorPushIds[4] = oppo;
        TIMManager.getInstance().init(appid);
        // each new message with text becomes a notification for the notification listeners
        TIMManager.getInstance().addListener(new IMEventListener() {
            @Override
            public void onNewMessages(List<TIMMessage> msgs) {
                for (TIMMessage msg : msgs) {
                    String content = new TIMOfflinePushNotification(ImManager.context, msg).getContent();
                    if (!content.isEmpty()) {
                        for (TIMCallBack listener : notificationListeners) {
                            // Code 0 with onError is the delivery channel for the text here, not a
                            // failure.
                            listener.onError(0, content);
                        }
                    }
                }
            }
        });
    }

    public static void login(String userId, TIMCallBack callBack) {
        TIMManager.getInstance().login(userId, callBack);
    }

    public static void logout(TIMCallBack callBack) {
        TIMManager.getInstance().logout(callBack);
    }

    /**
     * Counts every conversation the SDK returns, read or not.
     */
    public static int getConversationListNum() {
        return TIMManager.getInstance().getConversationList().size();
    }

    /** The conversations as a JSON array, handed over through onError(0, json). */
    public static void getConversationList(TIMCallBack callBack) {
        JSONArray list = new JSONArray();
        try {
            for (TIMConversation conversation : TIMManager.getInstance().getConversationList()) {
                TIMMessage last = conversation.getLastMsg();
                // Each entry holds the peer id, the unread count, and the last message's text and
                // timestamp; a conversation with no messages gets "" and 0.
                list.put(new JSONObject()
                        .put("peer", conversation.getPeer())
                        .put("unread", conversation.getUnreadMessageNum())
                        .put("lastMessage", last == null ? "" : last.getText())
                        .put("timestamp", last == null ? 0 : last.timestamp()));
            }
        } catch (JSONException e) {
            // A JSONException is reported with code -1, and no partial list is sent.
            callBack.onError(-1, e.getMessage());
            return;
        }
        callBack.onError(0, list.toString());
    }

    public static int getUnReadCount() {
        // Sums the unread counts over all conversations; for example, 2, 0 and 5 unread give 7.
        int count = 0;
        for (TIMConversation conversation : TIMManager.getInstance().getConversationList()) {
            count += conversation.getUnreadMessageNum();
        }
        return count;
    }

    /** Registers the token with the push id of the device's vendor (0 for any other). */
    public static void initPush(String token) {
        String[] vendors = {"xiaomi", "huawei", "meizu", "vivo", "oppo"};
        int businessId = 0;
        // The loop does not stop at a match; with distinct vendor names, at most one index can
        // match.
        for (int i = 0; i < vendors.length; i++) {
            // Lower-cased with an English locale so that "Xiaomi" or "XIAOMI" matches "xiaomi"
            // whatever the device language.
            if (vendors[i].equals(Build.MANUFACTURER.toLowerCase(Locale.ENGLISH))) {
                businessId = vendorPushIds[i];
            }
        }
        // Before init, the stored ids are all 0 too, so every vendor registers with 0.
        TIMManager.getInstance().setOfflinePushToken(businessId, token);
    }

    /**
     * Each added listener gets onError(0, text) for every new message with push text; a listener
     * added twice gets each message twice.
     */
    public static void addNotificationListener(TIMCallBack callBack) {
        notificationListeners.add(callBack);
    }

    public static void addUserStatusListener(IMEventListener listener) {
        // Hands the listener straight to the SDK, and IMEventListener's empty defaults let callers
        // override only the callbacks they need.
        TIMManager.getInstance().addListener(listener);
    }

    /** Opens the conversation-list screen of the logged-in user. */
    public static void openConversation(String userId, TIMCallBack callBack) {
        // With no logged-in user, the error is returned and no screen opens.
        if (TIMManager.getInstance().getLoginUser() == null) {
            callBack.onError(TIMManager.ERR_NOT_LOGGED_IN, "未登录");
            return;
        }
        // NEW_TASK is needed because context is the application context, not an activity.
        context.startActivity(new Intent(context, ConversationListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Success here only means the screen was asked to start.
        callBack.onSuccess();
    }

    /** Opens the chat screen of the conversation that the JSON names ({"peer": …}). */
    public static void openChat(String json, TIMCallBack callBack) {
        if (TIMManager.getInstance().getLoginUser() == null) {
            callBack.onError(TIMManager.ERR_NOT_LOGGED_IN, "未登录");
            return;
        }
        String peer;
        try {
            // For example, {"peer":"u42"} opens the chat with u42; malformed JSON or a missing
            // peer fails with ERR_BAD_CONVERSATION.
            peer = new JSONObject(json).getString("peer");
        } catch (JSONException e) {
            callBack.onError(ERR_BAD_CONVERSATION, "会话数据错误: " + e.getMessage());
            return;
        }
        context.startActivity(ChatActivity.intent(context, peer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        callBack.onSuccess();
    }
}
