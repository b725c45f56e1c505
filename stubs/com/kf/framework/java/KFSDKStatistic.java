// Stand-in for the KF SDK's statistics service (not rebuilt): each record logs what it is handed.
package com.kf.framework.java;

import android.util.Log;

import java.util.Map;

public class KFSDKStatistic {
    private static final String TAG = "KFSDKStatistic";
    private static final KFSDKStatistic INSTANCE = new KFSDKStatistic();

    public static KFSDKStatistic getInstance() {
        return INSTANCE;
    }

    public void recordLogin(Map<String, String> params) {
        Log.i(TAG, "recordLogin " + params);
    }

    public void recordServerRoleInfo(Map<String, String> params) {
        Log.i(TAG, "recordServerRoleInfo " + params);
    }

    public void recordRoleCreate(Map<String, String> params) {
        Log.i(TAG, "recordRoleCreate " + params);
    }

    public void recordRoleUp(Map<String, String> params) {
        Log.i(TAG, "recordRoleUp " + params);
    }
}
