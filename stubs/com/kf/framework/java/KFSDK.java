// Stand-in for the KF SDK's entry point (a sign-in service, not rebuilt): init answers the user listener.
package com.kf.framework.java;

import android.app.Activity;

public class KFSDK {
    private static final KFSDK INSTANCE = new KFSDK();

    public static KFSDK getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        KFSDKUser.getInstance().answer(0, "init success");
    }
}
