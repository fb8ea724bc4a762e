/*
 * Stand-in for the RongCloud IM SDK (io.rong), whose API as the app calls it no registry serves and
 * whose IM service is out of reach here. startPrivateChat opens the app's chat screen through the conversation URI
 * (rong://<package>/conversation/private?targetId=…&title=…); received messages reach the listener
 * set here (receiveMessageListener).
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.EnumMap;
import java.util.Map;

public class RongIM {

    public interface RequestPermissionsListener {
        void onPermissionRequest(String[] permissions, int requestCode);
    }

    private static RongIM instance;
    public static volatile RongIMClient.OnReceiveMessageListener receiveMessageListener;

    private UserInfo currentUserInfo;
    private boolean messageAttachedUserInfo;
    private final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> providers =
            new EnumMap<>(Conversation.ConversationType.class);

    public static void init(Context context) {
        if (instance == null) {
            instance = new RongIM();
        }
    }

    /**
     * This stub returns null until init has run, whereas RongIM's getInstance returns its
     * singleton even before init.
     */
    public static RongIM getInstance() {
        return instance;
    }

    public static RongIMClient connect(String token, RongIMClient.ConnectCallback callback) {
        return RongIMClient.connect(token, callback);
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
    }

    public void setMessageAttachedUserInfo(boolean attached) {
        messageAttachedUserInfo = attached;
    }

    public void resetInputExtensionProvider(Conversation.ConversationType type, InputProvider.ExtendProvider[] extendProviders) {
        providers.put(type, extendProviders);
    }

    /**
     * This stub does not check the target id; RongIM throws IllegalArgumentException for a null
     * context or an empty target id.
     */
    public void startPrivateChat(Context context, String targetUserId, String title) {
        Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(Conversation.ConversationType.PRIVATE.getName())
                .appendQueryParameter("targetId", targetUserId)
                .appendQueryParameter("title", title).build();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName()));
    }
}
