/*
 * Stand-in for the RongCloud IM SDK (io.rong), whose API as the app calls it no registry serves and
 * whose IM service is out of reach here. The connection to the IM service: connect answers from the token alone (a token names its
 * user as "<userId>:<signature>"; anything else is rejected).
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

    public enum ErrorCode {
        RC_CONN_ID_REJECT(31002), RC_CONN_TOKEN_INCORRECT(31004);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    private String userId;

    public static RongIMClient connect(String token, ConnectCallback callback) {
        RongIMClient client = new RongIMClient();
        int colon = token == null ? -1 : token.indexOf(':');
        if (token == null || token.isEmpty()) {
            callback.onError(ErrorCode.RC_CONN_ID_REJECT);
        } else if (colon <= 0 || colon == token.length() - 1) {
            callback.onTokenIncorrect();
        } else {
            client.userId = token.substring(0, colon);
            callback.onSuccess(client.userId);
        }
        return client;
    }
}
