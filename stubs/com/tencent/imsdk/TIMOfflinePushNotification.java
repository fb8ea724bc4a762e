/*
 * Stand-in for Tencent IM (com.tencent.imsdk): the served SDK runs only through Android native
 * libraries, and the IM service is out of reach. It keeps the IM state in this process. The notification that a message makes when the app is not in front: its text.
 */
package com.tencent.imsdk;

import android.content.Context;

public class TIMOfflinePushNotification {

    private final TIMMessage message;

    public TIMOfflinePushNotification(Context context, TIMMessage message) {
        this.message = message;
    }

    public String getContent() {
        return message.getText() == null ? "" : message.getText();
    }
}
