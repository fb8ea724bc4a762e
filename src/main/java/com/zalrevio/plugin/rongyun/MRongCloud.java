/*
 * Cordova plugin that opens a private chat in the RongCloud IM kit and passes its events to
 * JavaScript. pluginInitialize starts the kit and registers a local broadcast receiver that
 * connects whenever a token is broadcast. onExecute handles two actions. "openIm" sets the current
 * user, starts the chat screen and reports the open event. "setOnReceiveMessageListener" streams
 * each received message to a kept callback. Static fields hold the latest plugin instance, the
 * openIm callback and the chat target, so the static close and clickUser called by
 * ConversationActivity report nothing until openIm has run.
 */
package com.zalrevio.plugin.rongyun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.plugin.rongyun.activity.ConversationActivity;
import com.zalrevio.plugin.rongyun.common.RongResult;
import com.zalrevio.plugin.rongyun.common.translation.TranslatedMessage;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRongCloud extends MCordovaPlugin {

    private static final String TAG = "MRongYun";

    private static final String ACTION_OPENIM = "openIm";
    private static final String ACTION_SETONRECEIVEMESSAGELISTENER = "setOnReceiveMessageListener";


    /**
     * Both are set during execution and read by the static event methods; mCallbackContext is only
     * assigned in the openIm branch.
     */
    private static MRongCloud mMRongCloud;
    private static CallbackContext mCallbackContext;

    private ConnectReceiver connectReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // 回调给Javascript端的事件代码
    private static final int RECEIVE_OPEN = 1;
    private static final int CLOSE_CODE = 2;
    private static final int CLICKUSER_CODE = 3;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        // The kit is initialised here, before any action or connect broadcast can use
        // RongIM.getInstance().
        RongIM.init(getContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(cordova.getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrevio.imkit.connect");
        // If this instance is initialised again, the earlier receiver is dropped so one broadcast
        // does not start two connects.
        if (connectReceiver != null) {
            localBroadcastManager.unregisterReceiver(connectReceiver);
        }
        connectReceiver = new ConnectReceiver();
        localBroadcastManager.registerReceiver(connectReceiver, intentFilter);
        L.d(TAG, "MRongCloud init");

    }

    /**
     * targetObject keeps the JSON of the chat target from openIm's second argument, and clickUser
     * sends it back to JavaScript.
     */
    private static CallbackContext mReceiveCallbackContext;
    private static JSONObject targetObject;

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        boolean status = true;
        // Reassigned on every action, so the static helpers always use the instance that ran most
        // recently.
        mMRongCloud = this;
        if (action.equals(ACTION_OPENIM)) {
            mCallbackContext = callbackContext;

            // Private chats get image and camera extensions in the input bar.
            InputProvider.ExtendProvider[] defaultPrivate = {
                    new ImageInputProvider(RongContext.getInstance()),
                    new CameraInputProvider(RongContext.getInstance())};

            RongIM.getInstance().resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, defaultPrivate);

            if (RongIM.getInstance() != null) {
                // Expected arguments are: index 0 is the current user {userId, name, portraitUri},
                // index 1 is the target {userId, name}, and index 2 is {subTitle}. A missing
                // object or required key throws JSONException. optString gives "" for a missing
                // subTitle, which hides the subtitle line.
                JSONObject currentObject = args.getJSONObject(0);
                targetObject = args.getJSONObject(1);
                JSONObject subTitleObject = args.getJSONObject(2);
                // Stored before the chat screen is started, because the screen reads it when it
                // fills its header.
                ConversationActivity.subTitle = subTitleObject.optString("subTitle");
                UserInfo userInfo = new UserInfo(currentObject.getString("userId"), currentObject.getString("name"), Uri.parse(currentObject.getString("portraitUri")));
                RongIM.getInstance().setCurrentUserInfo(userInfo);
                RongIM.getInstance().setMessageAttachedUserInfo(true);
                RongIM.getInstance().startPrivateChat(cordova.getActivity(), targetObject.getString("userId"), targetObject.getString("name"));

                // The open event is sent right after the start request, not when the screen has
                // actually appeared.
                open();
            }
        } else if (action.equals(ACTION_SETONRECEIVEMESSAGELISTENER)) {
            mReceiveCallbackContext = callbackContext;
            RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
                @Override
                public boolean onReceived(Message message, int left) {
                    TranslatedMessage translatedMessage = new TranslatedMessage(message);
                    // Each message is wrapped with the left count the kit passes in. Keeping the
                    // callback lets one JavaScript callback receive every later message.
                    callModuleSuccessWithoutStatus(mReceiveCallbackContext, new RongCloudLibPlugin.ReceiveMessageModel(left, translatedMessage), true);
                    return false;
                }
            });
        } else {
            // Any other action returns false to the base plugin.
            status = false;
        }
        return status;
    }

    private void open() {
        if (mCallbackContext != null) {
            mMRongCloud.callback(RECEIVE_OPEN, mCallbackContext, true);
        }
    }

    /**
     * Called from ConversationActivity.onDestroy. A non-null callback means openIm has run, so
     * mMRongCloud is set as well.
     */
    public static void close() {
        if (mCallbackContext != null) {
            mMRongCloud.callback(CLOSE_CODE, mCallbackContext, true);
        }
    }

    /**
     * Sends the event together with the stored target JSON.
     */
    public static void clickUser() {
        if (mCallbackContext != null) {
            mMRongCloud.callback(CLICKUSER_CODE, mCallbackContext, true, targetObject);
        }
    }


    /**
     * 通知给Javascript返回数据（并保持后续执行）
     *
     * @param callbackContext 回调对象
     * @param result          统一结果格式对象
     */
    private <T> void callModuleSuccessWithoutStatus(CallbackContext callbackContext, T result, boolean isRetain) {
        // The payload is wrapped in RongResult, so JavaScript always receives it under the same
        // result structure.
        RongResult<T> rongResult = new RongResult<>();
        rongResult.setResult(result);
        JSONObject json = getJsonObjectResult(rongResult);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
        pluginResult.setKeepCallback(isRetain);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * 返回{@link JSONObject}类型对象
     *
     * @param result Javascript端成功返回的数据
     * @return {@link JSONObject}类型的对象，若发生异常则返回null
     */
    private final <T> JSONObject getJsonObjectResult(T result) {
        // Gson serialises the object and org.json parses the text back. A parse failure is printed
        // and yields null, which is then sent as the message.
        Gson gson = new Gson();
        String jsonString = gson.toJson(result);
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in pluginInitialize.
        localBroadcastManager.unregisterReceiver(connectReceiver);
    }

    /**
     * Listens for local "com.zalrevio.imkit.connect" broadcasts carrying a "token" extra and
     * connects with that token. It answers with ".connect.success" (extra "userid") or
     * ".connect.error" (extra "errorCode").
     */
    class ConnectReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Final so the anonymous callback below can send its replies through it.
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(cordova.getActivity());
            RongIMClient rongIMClient = RongIM.connect(intent.getStringExtra("token"), new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    Intent intent = new Intent();
                    intent.setAction("com.zalrevio.imkit.connect.error");
                    // A bad token uses the same error action as onError with the fixed code 31004,
                    // so listeners can tell the two apart only by the code.
                    intent.putExtra("errorCode", 31004);
                    localBroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onSuccess(String userId) {
                    Intent intent = new Intent();
                    intent.setAction("com.zalrevio.imkit.connect.success");
                    intent.putExtra("userid", userId);
                    localBroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Intent intent = new Intent();
                    intent.setAction("com.zalrevio.imkit.connect.error");
                    intent.putExtra("errorCode", errorCode.getValue());
                    localBroadcastManager.sendBroadcast(intent);
                }
            });
            // The client returned by connect is shared through RongCloudLibPlugin's static field,
            // where other plugin code can reach it.
            RongCloudLibPlugin.mRongClient = rongIMClient;

        }
    }
}
