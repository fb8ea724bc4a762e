package com.zalrevio.plugin;

/**
 * Told by PushReceiver of each push message, by what it asks for.
 */
public interface GTMessageListener {

    void onNotificationClicked(String msg);

    void onTransparentMessage(String msg);

    void onReceive(String msg);
}
