package com.zalrevio.plugin.rongyun;

import com.zalrevio.plugin.rongyun.common.translation.TranslatedMessage;

import io.rong.imlib.RongIMClient;

/**
 * The IM connection that the connect broadcast made, and the page's form of a received message.
 */
public class RongCloudLibPlugin {

    public static RongIMClient mRongClient;

    public static class ReceiveMessageModel {
        private final int left;
        private final TranslatedMessage message;

        public ReceiveMessageModel(int left, TranslatedMessage message) {
            this.left = left;
            this.message = message;
        }
    }
}
