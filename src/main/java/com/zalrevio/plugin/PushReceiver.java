/*
 * Turns push SDK broadcasts into app behaviour and listener events. onReceive branches on the
 * integer action extra: an SDK payload is parsed as JSON and, by its isPush and isShow flags,
 * either opens the app as a click, posts a local notification, or is passed on as a transparent
 * message; a tap on one of those local notifications comes back as a CUSTOM_CLICK_ACTION broadcast
 * and opens the app. Events reach a single static GTMessageListener, which MGtPush sets, and the
 * payload rides along to the launched activity in its extras.
 */
package com.zalrevio.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    /**
     * Both are overwritten on every onReceive call and read afterwards by buildNotify and
     * getStartIntent, so those helpers rely on being called within that call.
     */
    private Context mContext;
    private String pushData;
    private static final String TAG = "PushReceiver";
    /**
     * Static so the listener outlives individual receiver objects; it stays null until a listener
     * registers, and every dispatch checks for that.
     */
    private static GTMessageListener mGtMsgListener;
    /**
     * Action value put on notification click intents so onReceive can tell them apart from SDK
     * payloads.
     */
    private static final int CUSTOM_CLICK_ACTION = 100100;
    /**
     * Static counter used both as notification id and PendingIntent request code; it starts at 0
     * and rises by one per built notification within the process.
     */
    private static int notifyId;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive() action=" + bundle.getInt("action"));
        int action = bundle.getInt("action");
        // 10001: 推送SDK下发的消息数据
        if (action == 10001) {
            byte[] payload = bundle.getByteArray("payload");
            // Empty-object default; it is replaced when a payload exists, and nothing else happens
            // when payload is null.
            pushData="{}";
            if (payload != null) {
                pushData = new String(payload);
                L.d(TAG, "pushData:" + pushData);
                try {
                    JSONObject jsonObject = new JSONObject(pushData);
                    // isPush wins over isShow: a payload with both flags is treated as a click and
                    // opens the app without posting a notification. Missing flags read as false.
                    if (jsonObject.optBoolean("isPush")) {
                        if (mGtMsgListener != null) {
                            mGtMsgListener.onNotificationClicked(pushData);
                        }
                        this.mContext.startActivity(this.getStartIntent());
                    } else {
                        if(jsonObject.optBoolean("isShow")){
                            try {
                                // If building the click intent throws NameNotFoundException, the
                                // error is only logged and the listener's onReceive is not called
                                // for this payload.
                                buildNotify(pushData, jsonObject.optString("title"),
                                        jsonObject.optString("content"));
                                if (mGtMsgListener != null) {
                                    mGtMsgListener.onReceive(pushData);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                L.d(TAG, "自定义通知栏出错:" + e.getMessage());
                            }
                        }else {
                            if (mGtMsgListener != null) {
                                mGtMsgListener.onTransparentMessage(pushData);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is printed and dropped; no listener method is called.
                    e.printStackTrace();
                }
            }
        } else if (action == CUSTOM_CLICK_ACTION) {
            // The payload comes from the extra set in buildNotify, so the listener gets the same
            // string the notification was built from.
            pushData = intent.getStringExtra("pushData");
            if (mGtMsgListener != null) {
                mGtMsgListener.onNotificationClicked(pushData);
            }
            this.mContext.startActivity(this.getStartIntent());
        }
    }

    private void buildNotify(String pushData, String title, String content) throws PackageManager.NameNotFoundException {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setSmallIcon(ResourceUtils.drawable("icon"));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        // The click action joins a fixed prefix with the PUSH_APPID meta-data value from the
        // application info, and the intent carries the payload and CUSTOM_CLICK_ACTION so a tap
        // lands in onReceive's second branch when this receiver gets that broadcast.
        Intent clickIntent = new Intent("com.igexin.sdk.action."+mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("PUSH_APPID"));
        clickIntent.putExtra("pushData", pushData);
        clickIntent.putExtra("action", CUSTOM_CLICK_ACTION);
        // Using notifyId as request code keeps each PendingIntent distinct; with one shared code,
        // FLAG_UPDATE_CURRENT would overwrite earlier notifications' pushData extras. The first
        // notification uses 0, the next 1.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notifyId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        nm.notify(notifyId, mBuilder.build());
        notifyId++;
    }

    private Intent getStartIntent() {
        //获取包管理器
        PackageManager manager = mContext.getPackageManager();
        //通过包管理器获取声明在AndroidManifest.xml中的主Activity对应的Intent
        Intent openIntent = manager.getLaunchIntentForPackage(mContext.getPackageName());
        //设置Flag
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the launch activity and removes
        // activities above it; NEW_TASK is needed because a receiver context is not an Activity.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Carries the current broadcast's payload plus a flag marking the launch as
        // push-initiated.
        openIntent.putExtra("pushData", pushData);
        openIntent.putExtra("isPushLaunch", true);
        return openIntent;
    }

    /**
     * Single slot: a later registration replaces the earlier listener.
     */
    public static void registerGTMessageListener(GTMessageListener listener) {
        mGtMsgListener = listener;
    }
}
