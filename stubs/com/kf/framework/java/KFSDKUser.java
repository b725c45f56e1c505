// Stand-in for the KF SDK's user service (sign-in, not rebuilt): each call answers the listener set on it.
package com.kf.framework.java;

import com.kf.framework.KFSDKListener;

public class KFSDKUser {
    private static final KFSDKUser INSTANCE = new KFSDKUser();
    private static int lastUserId = 1000;

    public String userId;
    private KFSDKListener listener;

    public static KFSDKUser getInstance() {
        return INSTANCE;
    }

    public void setListener(KFSDKListener listener) {
        this.listener = listener;
    }

    void answer(int code, String msg) {
        if (listener != null) {
            listener.onCallBack(code, msg);
        }
    }

    public void login() {
        userId = String.valueOf(++lastUserId);
        answer(1, "login success " + userId);
    }

    public void logout() {
        userId = null;
        answer(2, "logout success");
    }

    public void changeAccout() {
        userId = String.valueOf(++lastUserId);
        answer(3, "change account success " + userId);
    }

    // Code 10: the player leaves the game.
    public void exit() {
        answer(10, "exit game");
    }

    public String getUserId() {
        return userId;
    }

    public String getChannel() {
        return "kf";
    }
}
