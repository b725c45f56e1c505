// Stand-in for the KF SDK's result listener.
package com.kf.framework;

public interface KFSDKListener {
    void onCallBack(int code, String msg);
}
