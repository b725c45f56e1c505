/*
 * Launches KFSDKUnityBridge under Robolectric and checks it from outside. The SDK classes it
 * calls, and Unity's UnitySendMessage, each log under their own tag (KFSDKPay, KFSDKStatistic,
 * SDKPluginWrapper, Unity), so the tests read ShadowLog to see what the bridge handed the SDK and
 * what it sent back to Unity. The SDK objects are process-wide singletons, so launch clears
 * leftover state before each test builds a fresh Activity. User ids and order numbers are read
 * back from the singletons rather than written as literals.
 */
package com.kf.u3dbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Process;

import com.kf.framework.java.KFSDK;
import com.kf.framework.java.KFSDKPay;
import com.kf.framework.java.KFSDKStatistic;
import com.kf.framework.java.KFSDKUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KFSDKUnityBridgeTest {
    /**
     * Expected Unity line when a statistic call lacks a required key. The %s is the name the
     * bridge reports, which for statisticRecordroleup is statisticRecordRoleUp, and the code is -1
     * where a failed pay sends 1.
     */
    private static final String STATISTIC_ERROR = "KFReceiver.KFStatistics {\"code\":-1,\"message\":\"CP call %s error please check out logcat!\"}";

    /**
     * Rebuilt by launch for every test; controller drives the lifecycle steps and bridge is the
     * resumed Activity it created.
     */
    private ActivityController<KFSDKUnityBridge> controller;
    private KFSDKUnityBridge bridge;

    @Before
    public void launch() throws Exception {
        // The SDK singletons outlive a test in Robolectric's sandbox: start each test with no order.
        Field orderNo = KFSDKPay.class.getDeclaredField("orderNo");
        orderNo.setAccessible(true);
        // A null order number is what getOrderInfoWithoutAnOrderToastsAndSendsNoQuery needs;
        // without this reset, an order from an earlier pay test would still be queried.
        orderNo.set(KFSDKPay.getInstance(), null);

        // The receiver name is static on the bridge, so it is reset here; otherwise the
        // SDKReceiver name set by resultsGoToTheGameObjectUnityNames would redirect callbacks in
        // later tests.
        KFSDKUnityBridge.setReceiveObjName("KFReceiver");
        // setup runs create, start and resume, and the bridge's SDK listeners are in place once it
        // returns; the lifecycle test therefore sees onPause as its first step.
        controller = Robolectric.buildActivity(KFSDKUnityBridge.class).setup();
        bridge = controller.get();
    }

    /**
     * Messages logged under one tag, oldest first; an empty list means nothing was logged under
     * it.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Newest message for the tag, or null when there is none, so a missing callback fails as a
     * plain mismatch instead of an index error.
     */
    private static String last(String tag) {
        List<String> messages = logs(tag);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Each pair is a key=value piece of a Map's toString, matched as a substring so the map's
     * iteration order does not matter; a failure prints the whole handed string.
     */
    private static void assertHanded(String handed, String... pairs) {
        for (String pair : pairs) {
            assertTrue(handed, handed.contains(pair));
        }
    }

    @Test
    public void launchIsTheExportedLauncherAndRegistersTheSdkListeners() {
        // Resolving MAIN/LAUNCHER within the app's own package checks the manifest entry, not just
        // that the class loads.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(bridge.getPackageName());
        ResolveInfo launcher = bridge.getPackageManager().resolveActivity(main, 0);
        assertEquals(KFSDKUnityBridge.class.getName(), launcher.activityInfo.name);
        assertTrue(launcher.activityInfo.exported);
        // Masking keeps only these three bits, so other declared configChanges flags don't fail
        // the check; if any of the three is missing, the masked value falls short of handled.
        int handled = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_KEYBOARD_HIDDEN;
        assertEquals(handled, launcher.activityInfo.configChanges & handled);

        // The SDK singletons are called directly, bypassing the bridge, so a KFReceiver line can
        // only come from listeners the bridge registered during launch; "none" is never an order,
        // so the pay service answers code 3.
        KFSDKUser.getInstance().logout();
        assertEquals("KFReceiver.KFUserCallBack {\"code\":2,\"message\":\"logout success\"}", last("Unity"));
        HashMap<String, Object> query = new HashMap<String, Object>();
        query.put("orderid", "none");
        KFSDKPay.getInstance().getOrderInfo(query);
        assertEquals("KFReceiver.KFPayCallBack {\"code\":3,\"message\":\"order none not found\"}", last("Unity"));
    }

    @Test
    public void resultsGoToTheGameObjectUnityNames() {
        // Set after launch, yet the next callback goes to SDKReceiver: the bridge reads the name
        // when sending, not when it registers.
        KFSDKUnityBridge.setReceiveObjName("SDKReceiver");
        bridge.initSDK();
        assertEquals("SDKReceiver.KFUserCallBack {\"code\":0,\"message\":\"init success\"}", last("Unity"));
    }

    @Test
    public void userCallsReachKFUserCallBackUnchanged() {
        bridge.login();
        // The id comes from a counter that keeps rising across tests, so it is read back after
        // login instead of written as a literal.
        String userId = KFSDKUser.getInstance().getUserId();
        assertEquals("KFReceiver.KFUserCallBack {\"code\":1,\"message\":\"login success " + userId + "\"}", last("Unity"));
        bridge.logout();
        assertEquals("KFReceiver.KFUserCallBack {\"code\":2,\"message\":\"logout success\"}", last("Unity"));
        bridge.changeAccout();
        userId = KFSDKUser.getInstance().getUserId();
        assertEquals("KFReceiver.KFUserCallBack {\"code\":3,\"message\":\"change account success " + userId + "\"}", last("Unity"));
    }

    @Test
    public void exitFinishesTheActivityAndKillsTheProcess() {
        bridge.exit();
        assertTrue(bridge.isFinishing());
        // ShadowProcess only records the kill, so the test keeps running and can check it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void payRenamesKeysFillsDefaultsAndAnswersKFPayCallBack() {
        // The bridge renames server_id, conin_name and role_name to serverid, coinname and
        // roleName. It fills each absent key with a default spelt like the key, e.g.
        // product_id=product_id, as seen in the map KFSDKPay logs.
        bridge.pay("{\"amount\":6,\"product_name\":\"Gem\",\"product_num\":1,\"server_id\":\"s1\",\"conin_name\":\"gold\",\"role_name\":\"Ann\"}");
        assertHanded(last("KFSDKPay"), "amount=6", "product_name=Gem", "product_num=1", "serverid=s1", "coinname=gold", "roleName=Ann",
                "product_id=product_id", "gameextend=game_extend", "notify_url=notify_url", "rate=rate", "roleId=role_id",
                "roleLevel=role_level", "servername=server_name");
        String orderNo = KFSDKPay.getInstance().getOrderNo();
        assertEquals("KFReceiver.KFPayCallBack {\"code\":2,\"message\":\"order " + orderNo + " unpaid\"}", last("Unity"));
    }

    @Test
    public void payWithoutARequiredKeySendsCodeOneToKFPayCallBack() {
        // product_name is missing, so the bridge answers code 1 itself and never calls KFSDKPay,
        // whose log stays empty.
        bridge.pay("{\"amount\":6,\"product_num\":1}");
        assertEquals("KFReceiver.KFPayCallBack {\"code\":1,\"message\":\"CP call pay error please check out logcat!\"}", last("Unity"));
        assertTrue(logs("KFSDKPay").isEmpty());
    }

    @Test
    public void getOrderInfoQueriesTheLatestOrder() {
        // amount, product_name and product_num alone are enough for pay to go through and set the
        // order number.
        bridge.pay("{\"amount\":6,\"product_name\":\"Gem\",\"product_num\":1}");
        String orderNo = KFSDKPay.getInstance().getOrderNo();
        bridge.getOrderInfo();
        // The query map holds only orderid, taken from the last pay.
        assertEquals("getOrderInfo {orderid=" + orderNo + "}", last("KFSDKPay"));
        assertEquals("KFReceiver.KFPayCallBack {\"code\":2,\"message\":\"order " + orderNo + " unpaid\"}", last("Unity"));
    }

    @Test
    public void getOrderInfoWithoutAnOrderToastsAndSendsNoQuery() {
        // orderNo is null after launch, so the bridge shows a toast and sends nothing to KFSDKPay.
        bridge.getOrderInfo();
        assertEquals("获取订单号错误，请确认有订单后再尝试", ShadowToast.getTextOfLatestToast());
        assertTrue(logs("KFSDKPay").isEmpty());
    }

    @Test
    public void statisticEnterGameRecordsLoginWithBase64NameThenRoleInfoWithPlainName() {
        // Logging in first sets the user id that goes into usermark as id@kf; the suffix matches
        // the channel KFSDKUser reports.
        bridge.login();
        String usermark = "usermark=" + KFSDKUser.getInstance().getUserId() + "@kf";
        bridge.statisticEnterGame("{\"server_id\":\"s1\",\"role_id\":\"r1\",\"role_name\":\"Ann\",\"role_level\":3,\"server_name\":\"S\"}");
        List<String> records = logs("KFSDKStatistic");
        assertEquals(2, records.size());
        assertTrue(records.get(0).startsWith("recordLogin "));
        // The login record carries the name Base64-encoded with a trailing newline and the level
        // as grade; usertype is fixed at 1 and username takes its default.
        assertHanded(records.get(0), usermark, "role_name=QW5u\n", "grade=3", "usertype=1", "serverno=s1", "username=role_user_id");
        assertTrue(records.get(1).startsWith("recordServerRoleInfo "));
        assertHanded(records.get(1), usermark, "role_name=Ann", "role_level=3", "role_vip_level=vip_level");
    }

    @Test
    public void statisticCreateRoleRecordsThePlainName() {
        // The name stays plain here, and role_level gets its default because the JSON has none.
        bridge.statisticCreateRole("{\"server_id\":\"s1\",\"role_id\":\"r1\",\"role_name\":\"Ann\"}");
        assertHanded(last("KFSDKStatistic"), "recordRoleCreate ", "role_name=Ann", "serverno=s1", "role_level=role_level");
    }

    @Test
    public void statisticRecordroleupSendsTheLevelAsGradeAndTheNameInBase64() {
        bridge.statisticRecordroleup("{\"role_id\":\"r1\",\"role_level\":5,\"role_name\":\"Ann\"}");
        // The one level is sent twice, as role_level and as grade; with no server_id in the JSON,
        // serverno gets the default server_id.
        assertHanded(last("KFSDKStatistic"), "recordRoleUp ", "role_level=5", "grade=5", "role_name=QW5u\n", "serverno=server_id");
    }

    @Test
    public void statisticsWithoutARequiredKeySendMinusOneToKFStatistics() {
        // Only server_name is missing here, so it is required for statisticEnterGame; the two
        // later calls carry just role_id.
        bridge.statisticEnterGame("{\"server_id\":\"s1\",\"role_id\":\"r1\",\"role_name\":\"Ann\",\"role_level\":3}");
        assertEquals(String.format(STATISTIC_ERROR, "statisticEnterGame"), last("Unity"));
        bridge.statisticCreateRole("{\"role_id\":\"r1\"}");
        assertEquals(String.format(STATISTIC_ERROR, "statisticCreateRole"), last("Unity"));
        bridge.statisticRecordroleup("{\"role_id\":\"r1\"}");
        assertEquals(String.format(STATISTIC_ERROR, "statisticRecordRoleUp"), last("Unity"));
        // No record reached KFSDKStatistic, so each check fails before any SDK call.
        assertTrue(logs("KFSDKStatistic").isEmpty());
    }

    @Test
    public void lifecycleTellsSDKPluginWrapperFirst() {
        // Drops the launch logs so the walk below starts at the first step driven here.
        ShadowLog.clear();
        controller.pause().resume().newIntent(new Intent("again"));
        bridge.startActivityForResult(new Intent("pick"), 7);
        shadowOf(bridge).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
        Configuration rotated = new Configuration(bridge.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The manifest declares orientation as handled, so Robolectric calls
        // onConfigurationChanged instead of recreating the Activity; that is why no destroy or
        // create appears in the middle of the list.
        controller.configurationChange(rotated);
        controller.pause().stop().restart().resume();
        bridge.onBackPressed();
        controller.pause().stop().destroy();

        List<String> bridgeSteps = new ArrayList<String>();
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).tag.equals("KFUnityBridge")) {
                bridgeSteps.add(items.get(i).msg.replace("KFSDKUnity android ", ""));
                // Each bridge line must come right after a SDKPluginWrapper line that starts with
                // the same step name, which shows the wrapper is told before the bridge logs.
                assertEquals("SDKPluginWrapper", items.get(i - 1).tag);
                assertTrue(items.get(i - 1).msg, items.get(i - 1).msg.startsWith(bridgeSteps.get(bridgeSteps.size() - 1)));
            }
        }
        assertEquals(Arrays.asList("onPause", "onResume", "onNewIntent", "onActivityResult", "onConfigurationChanged", "onPause", "onStop",
                "onRestart", "onResume", "onBackPressed", "onPause", "onStop", "onDestroy"), bridgeSteps);
        // requestCode 7, RESULT_OK (-1) and the null data reach the wrapper unchanged.
        assertTrue(logs("SDKPluginWrapper").contains("onActivityResult 7 -1 null"));
    }

    @Test
    public void gettersHandOutTheSdkSingletonsEvenBeforeOnCreate() throws Exception {
        for (String name : new String[] {"kfsdk", "kfsdkUser", "kfsdkPay", "kfsdkStatistic"}) {
            Field field = KFSDKUnityBridge.class.getDeclaredField(name);
            field.setAccessible(true);
            // These are static fields, so set(null, null) clears them; the getters must then fetch
            // the singletons themselves.
            field.set(null, null);
        }
        assertSame(KFSDK.getInstance(), KFSDKUnityBridge.getKfsdk());
        assertSame(KFSDKUser.getInstance(), KFSDKUnityBridge.getKfsdkUser());
        assertSame(KFSDKPay.getInstance(), KFSDKUnityBridge.getKfsdkPay());
        assertSame(KFSDKStatistic.getInstance(), KFSDKUnityBridge.getKfsdkStatistic());
    }
}
