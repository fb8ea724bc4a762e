/*
 * Gives TIMManager.Listener empty bodies for nine callbacks, so a subclass overrides only what it
 * needs. ImManager subclasses it to turn onNewMessages into notifications, and it accepts it from
 * callers through addUserStatusListener.
 */
package com.zalrevio.imlib.base;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import java.util.List;

/**
 * What the IM service tells the app; each callback does nothing unless overridden.
 */
public abstract class IMEventListener implements TIMManager.Listener {

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected(int code, String desc) {
    }

    @Override
    public void onForceOffline() {
    }

    @Override
    public void onUserSigExpired() {
    }

    @Override
    public void onWifiNeedAuth(String name) {
    }

    @Override
    public void onNewMessages(List<TIMMessage> msgs) {
    }

    @Override
    public void onRefreshConversation(List<TIMConversation> conversations) {
    }

    @Override
    public void onGroupTipsEvent(TIMGroupTipsElem elem) {
    }

    @Override
    public void onFriendProfileUpdate() {
    }
}
