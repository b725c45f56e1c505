/*
 * Connects a Unity game to the KF SDK on Android. Unity calls the instance methods with JSON
 * strings, each method turns its input into the SDK's own parameter map, and the SDK call is run
 * on the UI thread. Results come back through two listeners registered in onCreate, which pass a
 * code and a message as JSON to a Unity GameObject by UnitySendMessage. The SDK singletons, the
 * target object name and the reply object are all static and shared by every call, so
 * setReceiveObjName must have run before any reply is sent. Each lifecycle event is passed to
 * SDKPluginWrapper before the Activity handles it itself.
 */
package com.kf.u3dbridge;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.kf.framework.KFSDKListener;
import com.kf.framework.SDKPluginWrapper;
import com.kf.framework.java.KFSDK;
import com.kf.framework.java.KFSDKPay;
import com.kf.framework.java.KFSDKStatistic;
import com.kf.framework.java.KFSDKUser;
import com.kf.utils.ToastBuilder;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KFSDKUnityBridge extends UnityPlayerActivity {
    private static final String TAG = "KFUnityBridge";

    /**
     * Name of the GameObject that every reply is sent to; it stays null until Unity calls
     * setReceiveObjName.
     */
    private static String receiveObjName;
    /**
     * Cached SDK singletons. onCreate fills them, and the getters below also fill them on first
     * use, so a getter returns an instance even if it runs before onCreate.
     */
    private static KFSDK          kfsdk          = null;
    private static KFSDKUser      kfsdkUser      = null;
    private static KFSDKPay       kfsdkPay       = null;
    private static KFSDKStatistic kfsdkStatistic = null;

    /**
     * Application context, used only for the toast in getOrderInfo.
     */
    private static Context appCtx;
    /**
     * One reply object shared by every androidSendUnityMsg call and created on first use.
     */
    private static JSONObject a2uJson;

    /**
     * Writes code and message into the shared object and sends its text to the method unityFunName
     * on receiveObjName. For example, code 1 with message "x" for KFPayCallBack sends
     * {"code":1,"message":"x"}. Both keys are overwritten on every call, so no value is left over
     * from an earlier reply.
     */
    private static void androidSendUnityMsg(int code, String msg, String unityFunName) {
        if (a2uJson == null) {
            a2uJson = new JSONObject();
        }

        try {
            a2uJson.put("code", code);
            a2uJson.put("message", msg);
            UnityPlayer.UnitySendMessage(receiveObjName, unityFunName, a2uJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            String errorMsg = "json parse error code: " + code + " msg: " + msg;
            UnityPlayer.UnitySendMessage(receiveObjName, unityFunName, errorMsg);
        }
    }

    // 回调Listener
    private KFSDKListener userKFSDKListener = new KFSDKListener() {
        // Passes every user-flow result (login, logout, account switch, exit) to Unity's
        // KFUserCallBack.
        @Override
        public void onCallBack(int code, String msg) {
            Log.i(TAG, "code=" + code);

            // 10: 退出游戏
            if (code == 10) {
                // The Activity is closed first, and then the whole process is ended, so the game
                // does not stay running after the SDK's exit flow.
                KFSDKUnityBridge.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            KFSDKUnityBridge.androidSendUnityMsg(code, msg, "KFUserCallBack");
        }
    };
    private KFSDKListener payKFSDKListener = new KFSDKListener() {
        // Passes each payment result unchanged to KFPayCallBack. The bridge's own parse error from
        // pay also arrives there, with code 1.
        @Override
        public void onCallBack(int code, String msg) {
            KFSDKUnityBridge.androidSendUnityMsg(code, msg, "KFPayCallBack");
        }
    };

    /**
     * 主Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appCtx = getApplicationContext();

        kfsdk = KFSDK.getInstance();
        kfsdkUser = KFSDKUser.getInstance();
        // The listeners are attached only here, so SDK results reach Unity only after this
        // Activity has been created.
        kfsdkUser.setListener(userKFSDKListener);
        kfsdkPay = KFSDKPay.getInstance();
        kfsdkPay.setListener(payKFSDKListener);
        kfsdkStatistic = KFSDKStatistic.getInstance();
    }

    // ----------------------------------------------------------------------
    // Public Getter
    // ----------------------------------------------------------------------
    // Unity names the GameObject that receives every result, once before initSDK.
    public static void setReceiveObjName(String objName) {
        // Stored statically and read by every androidSendUnityMsg call; if it is set again later,
        // replies go to the new name.
        receiveObjName = objName;
    }

    /**
     * Lazy getters: each one returns the cached singleton, or fetches it and caches it when
     * onCreate has not run yet.
     */
    public static KFSDK getKfsdk() {
        if (kfsdk == null) {
            kfsdk = KFSDK.getInstance();
        }

        return kfsdk;
    }

    public static KFSDKUser getKfsdkUser() {
        if (kfsdkUser == null) {
            kfsdkUser = KFSDKUser.getInstance();
        }

        return kfsdkUser;
    }

    public static KFSDKPay getKfsdkPay() {
        if (kfsdkPay == null) {
            kfsdkPay = KFSDKPay.getInstance();
        }

        return kfsdkPay;
    }

    public static KFSDKStatistic getKfsdkStatistic() {
        if (kfsdkStatistic == null) {
            kfsdkStatistic = KFSDKStatistic.getInstance();
        }

        return kfsdkStatistic;
    }

    // ======================
    // SDK Public Method
    // SDK公共方法
    // ----------------------------------------------------------------------
    // 初始化平台SDK
    // ----------------------------------------------------------------------
    public void initSDK() {
        Log.i(TAG, "KFSDKUnity android init");
        // Unity calls these methods on its own thread. The SDK call is posted to the Android main
        // thread and initSDK returns at once; any result arrives later through the listeners.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Activity itself is passed in, so the SDK is tied to this Activity.
                KFSDKUnityBridge.getKfsdk().init(KFSDKUnityBridge.this);
            }
        });
    }

    // ======================
    // Member Method
    // SDK成员方法
    // ----------------------------------------------------------------------
    // 接口：平台登录
    public void login() {
        Log.i(TAG, "KFSDKUnity android login");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The login result comes back asynchronously through userKFSDKListener to
                // KFUserCallBack, not as a return value.
                KFSDKUnityBridge.getKfsdkUser().login();
            }
        });
    }

    // 接口：登出
    public void logout() {
        Log.i(TAG, "KFSDKUnity android logout");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KFSDKUnityBridge.getKfsdkUser().logout();
            }
        });
    }

    // 接口：切换账号
    // Method Intro 用于显示切换帐号界面
    public void changeAccout() {
        Log.i(TAG, "KFSDKUnity android changeAccout");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The account-switch result also comes through userKFSDKListener.
                KFSDKUnityBridge.getKfsdkUser().changeAccout();
            }
        });
    }

    // 接口：退出平台
    // Method Intro 用于退出平台
    public void exit() {
        Log.i(TAG, "KFSDKUnity android exit");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The SDK's exit outcome goes to userKFSDKListener, where code 10 finishes the
                // Activity and ends the process.
                KFSDKUnityBridge.getKfsdkUser().exit();
            }
        });
    }

    // 接口：支付
    // 参数：
    // payJson 从Unity传过来的订单信息Json
    public void pay(final String payJson) {
        Log.i(TAG, "KFSDKUnity android statistics finish");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only amount, product_name and product_num are required. A missing one throws
                    // JSONException, which reaches Unity's KFPayCallBack with code 1. getString
                    // coerces numbers, so {"amount": 6} yields "6".
                    JSONObject payJsonObj = new JSONObject(payJson);

                    // 必传参数
                    String amount = payJsonObj.getString("amount"); // 支付金额
                    String productName = payJsonObj.getString("product_name"); // 商品名称
                    String productNum = payJsonObj.getString("product_num"); // 商品购买数量
                    // 可选参数
                    String serverId = payJsonObj.optString("server_id", "server_id"); // 游戏服务器编号
                    String productId = payJsonObj.optString("product_id", "product_id"); // 商品在游戏中的编号
                    String gameExtend = payJsonObj.optString("game_extend", "game_extend"); // cp自己的数据
                    String notifyUrl = payJsonObj.optString("notify_url", "notify_url"); // 充值回调接口地址
                    String coinName = payJsonObj.optString("conin_name", "conin_name"); // 充值虚拟货币名称
                    String rate = payJsonObj.optString("rate", "rate"); // 支付金额与充值金额的比例
                    String roleId = payJsonObj.optString("role_id", "role_id"); // 购买商品的游戏角色ID
                    String roleName = payJsonObj.optString("role_name", "role_name"); // 购买商品的游戏角色名称
                    String roleLevel = payJsonObj.optString("role_level", "role_level"); // 购买商品的游戏角色等级
                    String serverName = payJsonObj.optString("server_name", "server_name"); // 游戏服务器名称
                    Log.i(TAG,
                            amount + "=" + productName + "=" + productNum + "=" + serverId + "=" + productId + "=" + gameExtend + "=" + notifyUrl
                                    + "=" + coinName + "=" + rate + "=" + roleId + "=" + roleName + "=" + roleLevel + "=" + serverName);

                    // The SDK expects different keys from the Unity JSON: server_id becomes
                    // serverid, game_extend becomes gameextend, conin_name becomes coinname,
                    // role_id becomes roleId and server_name becomes servername. All values are
                    // strings, even in this Object-typed map.
                    HashMap<String, Object> paramsObj = new HashMap<String, Object>();
                    paramsObj.put("amount", amount);
                    paramsObj.put("product_num", productNum);
                    paramsObj.put("product_name", productName);
                    paramsObj.put("serverid", serverId);
                    paramsObj.put("product_id", productId);
                    paramsObj.put("gameextend", gameExtend);
                    paramsObj.put("notify_url", notifyUrl);
                    paramsObj.put("coinname", coinName);
                    paramsObj.put("rate", rate);
                    paramsObj.put("roleId", roleId);
                    paramsObj.put("roleName", roleName);
                    paramsObj.put("roleLevel", roleLevel);
                    paramsObj.put("servername", serverName);

                    KFSDKUnityBridge.getKfsdkPay().pay(paramsObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The SDK's pay is never called here, so this code 1 message is the only reply
                    // Unity gets for a malformed request.
                    KFSDKUnityBridge.androidSendUnityMsg(1, "CP call pay error please check out logcat!", "KFPayCallBack");
                }

            }
        });
    }

    // 接口：查询是否有待补订单
    public void getOrderInfo() {
        Log.i(TAG, "getOrderInfo");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the pending order number straight from the singleton rather than through
                // getKfsdkPay.
                String orderNo = KFSDKPay.getInstance().getOrderNo();

                // A null or empty order number means no query is made. The user only sees a long
                // toast, and nothing is sent back to Unity.
                if (!TextUtils.isEmpty(orderNo)) {
                    HashMap<String, Object> paramsObj = new HashMap<String, Object>();
                    paramsObj.put("orderid", orderNo);

                    KFSDKUnityBridge.getKfsdkPay().getOrderInfo(paramsObj);
                } else {
                    ToastBuilder.make(KFSDKUnityBridge.appCtx, "获取订单号错误，请确认有订单后再尝试", Toast.LENGTH_LONG);
                }
            }
        });
    }

    // 统计：进入游戏
    public void statisticEnterGame(final String enterGameJson) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // All getString reads come before any record call, so bad input throws before
                    // anything is recorded. The required fields are server_id, role_id, role_name,
                    // role_level and server_name; user_type defaults to "1" and the nickname is
                    // read from use_nick.
                    JSONObject jsonObj = new JSONObject(enterGameJson);

                    String userType = jsonObj.optString("user_type", "1"); // 用户类型
                    String serverId = jsonObj.getString("server_id"); // 服务器Id
                    String roleId = jsonObj.getString("role_id"); // 角色Id
                    String roleUserId = jsonObj.optString("role_user_id", "role_user_id");
                    String roleName = jsonObj.getString("role_name"); // 角色名称
                    String roleLevel = jsonObj.getString("role_level"); // 角色等级
                    String serverName = jsonObj.getString("server_name"); // 服务器名称
                    String userNick = jsonObj.optString("use_nick", "use_nick"); // 平台用户昵称
                    String partyName = jsonObj.optString("party_name", "party_name"); // 角色所属帮派
                    String vipLevel = jsonObj.optString("vip_level", "vip_level"); // 角色VIP等级

                    HashMap<String, String> params = new HashMap<String, String>();
                    // usermark joins the SDK user id and the channel with "@". For example, user
                    // id u1 on channel c2 gives "u1@c2".
                    params.put("usermark", KFSDKUnityBridge.getKfsdkUser().getUserId() + "@" + KFSDKUnityBridge.getKfsdkUser().getChannel());
                    params.put("usertype", userType);
                    params.put("serverno", serverId);
                    params.put("role_id", roleId);
                    params.put("username", roleUserId);
                    // The role name is Base64-encoded from its bytes in the default charset.
                    // Base64.DEFAULT adds line breaks and ends with a newline, so "abc" becomes
                    // "YWJj\n" and the server receives that newline too.
                    String roleNameBase64 = new String(Base64.encode(roleName.getBytes(), Base64.DEFAULT));
                    params.put("role_name", roleNameBase64);
                    params.put("grade", roleLevel);
                    params.put("role_server_name", serverName);
                    params.put("usernick", userNick);
                    KFSDKUnityBridge.getKfsdkStatistic().recordLogin(params);

                    // A second record carries the raw role name, not the encoded one, along with
                    // the party and VIP level. The usermark is built the same way, but from the
                    // userId field.
                    HashMap<String, String> srInfo = new HashMap<String, String>();
                    srInfo.put("usermark", KFSDKUnityBridge.getKfsdkUser().userId + "@" + KFSDKUnityBridge.getKfsdkUser().getChannel());
                    srInfo.put("role_id", roleId);
                    srInfo.put("role_level", roleLevel);
                    srInfo.put("serverno", serverId);
                    srInfo.put("role_name", roleName);
                    srInfo.put("role_server_name", serverName);
                    srInfo.put("role_party_name", partyName);
                    srInfo.put("role_vip_level", vipLevel);
                    KFSDKUnityBridge.getKfsdkStatistic().recordServerRoleInfo(srInfo);

                    Log.i(TAG, "KFSDKUnity android statisticEnterGame finish");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Statistics failures go to Unity's KFStatistics method with code -1. In that
                    // case neither record has been sent.
                    KFSDKUnityBridge.androidSendUnityMsg(-1, "CP call statisticEnterGame error please check out logcat!", "KFStatistics");
                }

            }
        });
    }

    // 统计：创建角色
    public void statisticCreateRole(final String createRoleJson) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only server_id and role_id are required here. Unlike the enter-game and
                    // level-up reports, the role name is sent as plain text, without Base64.
                    JSONObject jsonObj = new JSONObject(createRoleJson);

                    // 必传数据
                    String serverId = jsonObj.getString("server_id"); // 服务器Id
                    String roleId = jsonObj.getString("role_id"); // 角色Id
                    // 可传数据
                    String roleUserId = jsonObj.optString("role_user_id", "role_user_id");
                    String roleLevel = jsonObj.optString("role_level", "role_level"); // 角色等级
                    String roleName = jsonObj.optString("role_name", "role_name"); // 角色名称
                    String serverName = jsonObj.optString("server_name", "server_name"); // 服务器名称

                    HashMap<String, String> params = new HashMap<String, String>();
                    // Same user@channel usermark as the other statistics calls, built from the
                    // userId field.
                    params.put("usermark", KFSDKUnityBridge.getKfsdkUser().userId + "@" + KFSDKUnityBridge.getKfsdkUser().getChannel());
                    params.put("serverno", serverId);
                    params.put("role_id", roleId);
                    params.put("username", roleUserId);
                    // The level is sent under role_level here, whereas the other two reports use
                    // grade.
                    params.put("role_level", roleLevel);
                    params.put("role_name", roleName);
                    params.put("role_server_name", serverName);
                    KFSDKUnityBridge.getKfsdkStatistic().recordRoleCreate(params);

                    Log.i(TAG, "KFSDKUnity android statisticCreateRole finish");
                } catch (JSONException e) {
                    e.printStackTrace();
                    KFSDKUnityBridge.androidSendUnityMsg(-1, "CP call statisticCreateRole error please check out logcat!", "KFStatistics");
                }
            }
        });
    }

    // 统计：角色升级
    // 参数：
    // recordroleup 上传的参数(JSON字符串)
    public void statisticRecordroleup(final String recordroleup) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // role_id and role_level are required. A missing one throws before
                    // recordRoleUp, and Unity gets code -1 on KFStatistics.
                    JSONObject jsonObj = new JSONObject(recordroleup);

                    // 必传数据
                    String roleId = jsonObj.getString("role_id"); // 角色id
                    String roleLevel = jsonObj.getString("role_level"); // 角色等级
                    // 可传数据
                    String roleUserId = jsonObj.optString("role_user_id", "role_user_id");
                    String serverId = jsonObj.optString("server_id", "server_id"); // 服务器id
                    String roleName = jsonObj.optString("role_name", "role_name"); // 角色名称
                    String serverName = jsonObj.optString("server_name", "server_name"); // 服务器名称

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("usermark", KFSDKUnityBridge.getKfsdkUser().userId + "@" + KFSDKUnityBridge.getKfsdkUser().getChannel());
                    params.put("role_id", roleId);
                    // The same level value is sent twice, under role_level here and under grade
                    // below.
                    params.put("role_level", roleLevel);
                    params.put("username", roleUserId);
                    params.put("serverno", serverId);
                    // Same Base64.DEFAULT encoding as on entering the game, trailing newline
                    // included.
                    String roleNameBase64 = new String(Base64.encode(roleName.getBytes(), Base64.DEFAULT));
                    params.put("role_name", roleNameBase64);
                    params.put("grade", roleLevel);
                    params.put("role_server_name", serverName);

                    KFSDKUnityBridge.getKfsdkStatistic().recordRoleUp(params);

                    Log.i(TAG, "KFSDKUnity android statisticRecordUp finish");
                } catch (JSONException e) {
                    e.printStackTrace();
                    KFSDKUnityBridge.androidSendUnityMsg(-1, "CP call statisticRecordRoleUp error please check out logcat!", "KFStatistics");
                }

            }
        });
    }

    // ----------------------------------------------------------------------
    // Activity Lifecycle Interface Define
    // ----------------------------------------------------------------------
    @Override
    protected void onResume() {
        // Every lifecycle override in this class calls SDKPluginWrapper first and only then super.
        // The plugin therefore sees each event before the Unity player does, and moving super
        // first would reverse that order.
        SDKPluginWrapper.onResume();
        super.onResume();
        Log.i(TAG, "KFSDKUnity android onResume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded, whatever its request code; the plugin decides which results
        // are its own.
        SDKPluginWrapper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "KFSDKUnity android onActivityResult");
    }

    @Override
    protected void onPause() {
        SDKPluginWrapper.onPause();
        super.onPause();
        Log.i(TAG, "KFSDKUnity android onPause");
    }

    @Override
    protected void onRestart() {
        SDKPluginWrapper.onRestart();
        super.onRestart();
        Log.i(TAG, "KFSDKUnity android onRestart");
    }

    @Override
    public void onBackPressed() {
        // Back presses are passed to the plugin before super, the same as the other lifecycle
        // events.
        SDKPluginWrapper.onBackPressed();
        super.onBackPressed();
        Log.i(TAG, "KFSDKUnity android onBackPressed");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKPluginWrapper.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "KFSDKUnity android onConfigurationChanged");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        SDKPluginWrapper.onNewIntent(intent);
        super.onNewIntent(intent);
        Log.i(TAG, "KFSDKUnity android onNewIntent");
    }

    @Override
    protected void onStop() {
        SDKPluginWrapper.onStop();
        super.onStop();
        Log.i(TAG, "KFSDKUnity android onStop");
    }

    @Override
    protected void onDestroy() {
        // The plugin is told of the destroy before the Unity player is torn down by super.
        SDKPluginWrapper.onDestroy();
        super.onDestroy();
        Log.i(TAG, "KFSDKUnity android onDestroy");
    }
}
