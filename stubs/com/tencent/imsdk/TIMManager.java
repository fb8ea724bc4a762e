/*
 * Stand-in for Tencent IM (com.tencent.imsdk): the served SDK runs only through Android native
 * libraries, and the IM service is out of reach. It keeps the IM state in this process. Who is logged in, the conversations, the push token, and the listeners. The methods
 * under "the service's side" are what the IM service would do: a message arrives, the user is
 * forced offline, the signature expires, the connection drops, a friend's profile changes.
 */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {

    /** What the IM service tells the app. */
    public interface Listener {
        void onConnected();

        void onDisconnected(int code, String desc);

        void onForceOffline();

        void onUserSigExpired();

        void onWifiNeedAuth(String name);

        void onNewMessages(List<TIMMessage> msgs);

        void onRefreshConversation(List<TIMConversation> conversations);

        void onGroupTipsEvent(TIMGroupTipsElem elem);

        void onFriendProfileUpdate();
    }

    public static final int ERR_NOT_LOGGED_IN = 6014;

    private static final TIMManager INSTANCE = new TIMManager();

    private int sdkAppId;
    private String loginUser;
    private int pushBusinessId;
    private String pushToken;
    private final Map<String, TIMConversation> conversations = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    public void init(int sdkAppId) {
        this.sdkAppId = sdkAppId;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Login here always succeeds, at once and on the calling thread, with no signature checked and
     * no stored conversations brought back; the real SDK verifies the user with the IM service and
     * answers asynchronously.
     */
    public synchronized void login(String identifier, TIMCallBack callBack) {
        loginUser = identifier;
        conversations.clear();
        callBack.onSuccess();
        for (Listener listener : listeners) {
            listener.onConnected();
        }
    }

    public synchronized void logout(TIMCallBack callBack) {
        if (loginUser == null) {
            callBack.onError(ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        loginUser = null;
        conversations.clear();
        callBack.onSuccess();
    }

    public synchronized String getLoginUser() {
        return loginUser;
    }

    public synchronized List<TIMConversation> getConversationList() {
        return new ArrayList<>(conversations.values());
    }

    public synchronized TIMConversation getConversation(String peer) {
        TIMConversation conversation = conversations.get(peer);
        if (conversation == null) {
            conversation = new TIMConversation(peer);
            conversations.put(peer, conversation);
        }
        return conversation;
    }

    public synchronized void setOfflinePushToken(int businessId, String token) {
        pushBusinessId = businessId;
        pushToken = token;
    }

    public synchronized String getPushToken() {
        return pushToken;
    }

    void send(TIMConversation conversation, String text, TIMCallBack callBack) {
        if (getLoginUser() == null) {
            callBack.onError(ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        // The message is only stored in this process and never reaches the peer, and success is
        // reported before any delivery, unlike the real SDK, which answers after the service
        // accepts it.
        conversation.add(new TIMMessage(getLoginUser(), conversation.getPeer(), text), false);
        callBack.onSuccess();
        refresh();
    }

    private void refresh() {
        List<TIMConversation> list = getConversationList();
        for (Listener listener : listeners) {
            listener.onRefreshConversation(list);
        }
    }

    // the service's side

    public void receive(TIMMessage message) {
        getConversation(message.getPeer()).add(message, true);
        List<TIMMessage> messages = new ArrayList<>();
        messages.add(message);
        for (Listener listener : listeners) {
            listener.onNewMessages(messages);
        }
        refresh();
    }

    public void forceOffline() {
        for (Listener listener : listeners) {
            listener.onForceOffline();
        }
    }

    public void expireUserSig() {
        for (Listener listener : listeners) {
            listener.onUserSigExpired();
        }
    }

    public void disconnect(int code, String desc) {
        for (Listener listener : listeners) {
            listener.onDisconnected(code, desc);
        }
    }

    public void updateFriendProfile() {
        for (Listener listener : listeners) {
            listener.onFriendProfileUpdate();
        }
    }
}
