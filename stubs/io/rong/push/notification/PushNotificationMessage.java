/*
 * Stand-in for the RongCloud IM SDK (io.rong), whose API as the app calls it no registry serves and
 * whose IM service is out of reach here. A push notification of the IM service.
 */
package io.rong.push.notification;

import java.io.Serializable;

public class PushNotificationMessage implements Serializable {

    private final String pushFlag;
    private final String pushContent;

    public PushNotificationMessage(String pushFlag, String pushContent) {
        this.pushFlag = pushFlag;
        this.pushContent = pushContent;
    }

    public String getPushFlag() {
        return pushFlag;
    }

    public String getPushContent() {
        return pushContent;
    }
}
