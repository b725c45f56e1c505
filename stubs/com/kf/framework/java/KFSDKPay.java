// Stand-in for the KF SDK's billing service (not rebuilt): every order it makes stays unpaid.
package com.kf.framework.java;

import android.util.Log;

import com.kf.framework.KFSDKListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KFSDKPay {
    private static final String TAG = "KFSDKPay";
    private static final KFSDKPay INSTANCE = new KFSDKPay();

    private final Set<String> orders = new HashSet<String>();
    private String orderNo;
    private KFSDKListener listener;

    public static KFSDKPay getInstance() {
        return INSTANCE;
    }

    public void setListener(KFSDKListener listener) {
        this.listener = listener;
    }

    private void answer(int code, String msg) {
        if (listener != null) {
            listener.onCallBack(code, msg);
        }
    }

    public void pay(Map<String, Object> params) {
        Log.i(TAG, "pay " + params);
        orderNo = "KF" + System.currentTimeMillis() + "-" + orders.size();
        orders.add(orderNo);
        answer(2, "order " + orderNo + " unpaid");
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void getOrderInfo(Map<String, Object> params) {
        Log.i(TAG, "getOrderInfo " + params);
        Object asked = params.get("orderid");
        if (orders.contains(asked)) {
            answer(2, "order " + asked + " unpaid");
        } else {
            answer(3, "order " + asked + " not found");
        }
    }
}
