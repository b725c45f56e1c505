// Stand-in for the KF SDK's plug-in wrapper: each lifecycle call logs the event and what it was handed.
package com.kf.framework;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public class SDKPluginWrapper {
    private static final String TAG = "SDKPluginWrapper";

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public static void onBackPressed() {
        Log.i(TAG, "onBackPressed");
    }

    public static void onStop() {
        Log.i(TAG, "onStop");
    }

    public static void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public static void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged " + newConfig);
    }
}
