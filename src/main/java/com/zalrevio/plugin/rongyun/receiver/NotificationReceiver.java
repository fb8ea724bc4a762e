/*
 * Push receiver for RongCloud notifications. Arrival is only logged and returns false. A click
 * clears every push notification, then either leaves the click to the push library (false) when
 * the app already has a task, or starts the app's launch activity and returns true. isRunningApp
 * decides this by scanning the running task list.
 */
package com.zalrevio.plugin.rongyun.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.List;

public class NotificationReceiver extends PushMessageReceiver {

    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
        Log.d("NotificationReceiver", "onNotificationMessageArrived" + pushNotificationMessage.getPushFlag());
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
        Log.d("NotificationReceiver", "onNotificationMessageClicked");

        // All notifications are cleared, not only the one clicked.
        RongPushClient.clearAllPushNotifications(context);

        boolean status;
        if (isRunningApp(context)) {
            status = false;
        } else {
            PackageManager packageManager = context.getPackageManager();
            Intent messageIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            // A new-task flag is needed because the start comes from a receiver context, not from
            // an activity.
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(messageIntent);
            status = true;
        }
        return status;
    }


    /**
     * Looks at up to 200 running tasks. It returns true only for a task whose top and base
     * activities both belong to this package; a task that only has this app on top does not count.
     */
    public static boolean isRunningApp(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(200);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.topActivity.getPackageName().equals(
                    context.getPackageName()) && task.baseActivity.getPackageName().equals(context.getPackageName()))
                return true;
        }
        return false;
    }

}
