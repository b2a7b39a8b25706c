/*
 * Bridges the Cocos game's JavaScript side to Android services and to the TapDB and analytics
 * trackers. Static do* methods are entry points that take a JSON string and look up the live
 * activity through a weak reference. Most of them read "js_obj_method" from that JSON as the name
 * of a JS callback, do their work, and then send a result map with a ret code of "0" or "1" to
 * that callback on the game thread. doGetPackInfo differs: it returns its JSON to the caller
 * synchronously. The last callback name parsed is also kept in m_strJsObjMethod, and the deep-link
 * listener uses it later for its asynchronous reply.
 */
package com.cocos.sdk.b2_erolabs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.hyena.sdk.android.AnalyticsBuilder;
import com.hyena.sdk.android.Tracker;
import com.tds.tapdb.sdk.TapDB;

import games.coresdk.DeepLink;
import games.coresdk.DeepLinkCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class B2ErolabsMainActivity extends AppActivity {
    private static final String TAG = "B2ErolabsMainActivity";
	/**
	 * Every result map carries this key, "0" for success and "1" for failure; onEvalStringSync
	 * adds the failure code when the key is absent.
	 */
	private static final String Ret_Key = "ret";
	private static final String Ret_OK = "0";
	private static final String Ret_Fail = "1";
	
	/**
	 * Values of "event_type" that doTapdbEvent dispatches on; 0 and 1 share a branch, while 10 and
	 * 11 are accepted but do nothing.
	 */
	private static final int m_event_creatrole = 0;
	private static final int m_event_login     = 1;
	private static final int m_event_user_info = 2;
	private static final int m_event_level_up  = 3;
	private static final int m_event_loginout  = 4;
	private static final int m_event_recharge    = 10;
	private static final int m_event_recharge_ok = 11;
	
	/**
	 * Static handle for the static entry points; being weak, it lets a finished activity be
	 * collected, and getInstance then returns null.
	 */
	public static WeakReference<B2ErolabsMainActivity> s_app_weakRef= null;
    private String  m_keyJsObjMethod = "js_obj_method";
    /**
     * Callback name from the latest getJsObjMethod call that parsed its JSON; it is set to null
     * when that JSON lacks "js_obj_method" and left unchanged when parsing throws.
     */
    private String  m_strJsObjMethod = null;
    private final String m_strJsObjMethod_common =  "G_SdkManager.sdk().onNativeMes";
    private final String m_strJsObjMethod_logout = "G_SdkManager.sdk().onNativeMesLogout";
    private boolean isLoginingRes = true;
	/**
	 * Built in onCreate only when the activity is task root; the pay, login and logout tracking
	 * paths call it directly, so they rely on onCreate having reached that point.
	 */
	private Tracker tracker_analytics = null;

    public static class DeepLinkListener implements DeepLinkCallback {
        @Override
        public void onSuccess(String deepUrl) {
            // The reply goes to whatever callback name was stored last, which is doOpenUrl's
            // unless another entry point has parsed a new one since.
            B2ErolabsMainActivity app_instance = getInstance();
            if (app_instance == null) {
                return;
            }
            Map<String, String> datas = new HashMap<>();
            datas.put(Ret_Key, Ret_OK);
            datas.put("deeplinkurl", deepUrl);
            app_instance.onEvalString(app_instance.m_strJsObjMethod, datas);
        }
    }

    // logging is disabled in this build
    protected static void LogUtil(String string) {
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-root instance skips the screen flag, instance registration and tracker setup, so
		// it never becomes the target of the static entry points.
		if (!isTaskRoot()) {
			return;
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		s_app_weakRef = new WeakReference<B2ErolabsMainActivity>(this);
		tracker_analytics = AnalyticsBuilder.Companion.build(this, "ANALYTICS_APP_KEY_PLACEHOLDER");
		LogUtil("onCreate. tracker_analytics build ok");
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isTaskRoot()) {
            return;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // get instance of MainActivity
    protected static B2ErolabsMainActivity getInstance() {
        // Null both before onCreate registers an instance and after the referent is collected;
        // every caller treats null as "do nothing" or as a failure result.
        B2ErolabsMainActivity activity_instance = null;
        if (s_app_weakRef != null) {
            activity_instance = s_app_weakRef.get();
        }
        if (activity_instance == null) {
            Log.e(TAG, "getInstance null.");
        }
        return activity_instance;
    }


    public static void doCopyToClipboard(String paramsString) {
        LogUtil("doCopyToClipboard. strJson:" +paramsString);
        B2ErolabsMainActivity app_instance = getInstance();
        if (app_instance == null) {
            return;
        }
        //保存本次回调的js代码
        String strJsObjMethod = app_instance.getJsObjMethod(paramsString);
        // Without a callback name there is nothing to report to, so the copy is not attempted at
        // all.
        if (strJsObjMethod == null) {
            return;
        }
        Map<String, String> datas = new HashMap<>();
        // Starts as failure so that the catch path only has to add the message.
        datas.put(Ret_Key, Ret_Fail);
        try {
            // A malformed JSON or a missing "text" throws, and the reply then carries ret "1" with
            // the exception message.
            JSONObject strJsonObj = new JSONObject(paramsString);
            String text = strJsonObj.getString("text");
            //设置到系统剪切板
            ClipboardManager clipboard = (ClipboardManager)app_instance.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));

            datas.put(Ret_Key, Ret_OK);
            datas.put("mes", "copy ok");
        }catch (Exception e){
            LogUtil("doCopyToClipboard. parse json error:" +e.getMessage());
            datas.put("mes", e.getMessage());
            app_instance.onEvalString(strJsObjMethod, datas);
            return;
        }
        app_instance.onEvalString(strJsObjMethod, datas);
    }

    public static void doExit(String paramsString) {
        Activity app_instance = getInstance();
        if (app_instance == null) {
            return;
        }
        // finish() is posted to the UI thread through runOnUiThread rather than called on the
        // current thread.
        app_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app_instance.finish();
            }
        });
    }

    public static String doGetPackInfo() {
        LogUtil("doGetPackInfo.");
        Map<String, String> datas = new HashMap<>();
        datas.put(Ret_Key, Ret_Fail);

        try{
            // With no registered activity the returned JSON has ret "1" and mes "app_instance
            // null."; a package lookup failure lands in the catch below.
            Activity app_instance = getInstance();
            if (app_instance == null) {
                datas.put("mes", "app_instance null.");
            }else {
                // api获取包信息
                Context context = app_instance.getApplicationContext();

                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String applicationId = context.getPackageName();
                String versionName = packageInfo.versionName;
                int versionCode = 0;
                // From API 28 the long version code is read and narrowed to int; older versions
                // read the deprecated versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = (int) packageInfo.getLongVersionCode();
                }else{
                    versionCode = packageInfo.versionCode;
                }
                datas.put(Ret_Key, Ret_OK);
                //applicationId
                datas.put("applicationId", applicationId);
                //versionName
                datas.put("versionName", versionName);
                //versionCode
                datas.put("versionCode", String.valueOf(versionCode));
            }
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            datas.put("mes", e.getMessage());

            // Failure is returned the same way as success, as a JSON string with ret "1" and the
            // exception message under "mes".
            return onEvalStringSync(datas);
        }

        return onEvalStringSync(datas);
    }
    public static void doInit(String strJson) {
        LogUtil("doInit. strJson:" + strJson);
        B2ErolabsMainActivity app_instance = getInstance();
        if (app_instance == null) {
            return;
        }
        //保存本次回调的js代码
        String strJsObjMethod = app_instance.getJsObjMethod(strJson);
        // Without "js_obj_method" in the JSON, TapDB is not initialised at all.
        if (strJsObjMethod == null) {
            return;
        }
        Map<String, String> datas = new HashMap<>();
        datas.put(Ret_Key, Ret_OK);

        // TapDB is initialised only here, and only when the JSON carried a callback name.
        TapDB.init(app_instance, "TAPDB_CLIENT_ID_PLACEHOLDER", "EROLABS", null);

        app_instance.onEvalString(strJsObjMethod, datas);
    }

    public static void doPay(String paramsString) {
        LogUtil("doPay. strJson:" + paramsString);
        B2ErolabsMainActivity app_instance = getInstance();
        if (app_instance == null) {
            return;
        }
        //保存本次回调的js代码
        String strJsObjMethod = app_instance.getJsObjMethod(paramsString);
        if (strJsObjMethod == null) {
            return;
        }
        Map<String, String> datas = new HashMap<>();
        datas.put(Ret_Key, Ret_Fail);

		String orderId = "";
		String itemName = "";
		String analyticsFlag = "";
		double itemPrice;
		String tapdbFlag = "";
        String payCode = "";
        int analyticsAmount_int = 0;
		// "itemname", "tabdb", "orderid", "analytics", "money_analytics" and "pay_code" are all
		// required; if one is missing, the reply is ret "1" with the exception message and neither
		// tracker is called, while "itemprice" is optional through optDouble.
		try {
			JSONObject strJsonObj = new JSONObject(paramsString);
			itemName = strJsonObj.getString("itemname");
			itemPrice = strJsonObj.optDouble("itemprice");
            tapdbFlag = strJsonObj.getString("tabdb");
			orderId = strJsonObj.getString("orderid");
            analyticsFlag = strJsonObj.getString("analytics");

            analyticsAmount_int = strJsonObj.getInt("money_analytics");
            payCode = strJsonObj.getString("pay_code");
		} catch (Exception e) {
            LogUtil("doPay. parse json error:" + e.getMessage());
            datas.put("mes", e.getMessage());
            app_instance.onEvalString(strJsObjMethod, datas);
            return;
		}
		// A value of "0" in "tabdb" or "analytics" selects which tracker records the charge, and
		// success is reported even if neither does.
		if (tapdbFlag.equals("0")) {
			TapDB.onCharge(orderId, null, (long)itemPrice, null,null);
		}
		if (analyticsFlag.equals("0")) {
            // The analytics tracker receives the integer "money_analytics" amount, not
            // "itemprice".
            LogUtil("doPay. tracker_analytics:" + app_instance.tracker_analytics.charge(orderId, payCode, analyticsAmount_int, itemName));
		}
		datas.put(Ret_Key, Ret_OK);
		app_instance.onEvalString(strJsObjMethod, datas);
    }
    public static void doOpenUrl(String strJson) {
        LogUtil("doOpenUrl. strJson:" + strJson);
        B2ErolabsMainActivity app_instance = getInstance();
        if (app_instance == null) {
            return;
        }
        //保存本次回调的js代码
        String strJsObjMethod = app_instance.getJsObjMethod(strJson);
        if (strJsObjMethod == null) {
            return;
        }
        Map<String, String> datas = new HashMap<>();
        // On success no reply is sent from here; DeepLinkListener.onSuccess replies later through
        // m_strJsObjMethod, and only parse or open errors reply at once with ret "1".
        datas.put(Ret_Key, Ret_Fail);
        try{
            JSONObject strJsonObj = new JSONObject(strJson);
            String strUrl = strJsonObj.getString("url");
            DeepLink.openURL(app_instance, strUrl, new DeepLinkListener());
        }catch (Exception e){
            LogUtil("doOpenUrl. parse json error:" + e.getMessage());
            datas.put("mes", e.getMessage());
            app_instance.onEvalString(strJsObjMethod, datas);
        }
    }

    public static void doLogin(String strJson) {
        LogUtil("doLogin. strJson:" + strJson);
        B2ErolabsMainActivity app_instance = getInstance();
        if (app_instance == null) {
            return;
        }
        //保存本次回调的js代码
        app_instance.getJsObjMethod(strJson);
    }

    public static void doLogout(String strJson) {
        LogUtil("doLogout. strJson:" + strJson);
        B2ErolabsMainActivity app_instance = getInstance();
        if (app_instance == null) {
            return;
        }
        Map<String, String> datas = new HashMap<>();
        datas.put(Ret_Key, Ret_OK);
        // Ignores the JSON and always replies ret "0" to the fixed logout handler.
        app_instance.onEvalString(app_instance.m_strJsObjMethod_logout, datas);
    }

    public static void doTapdbEvent(String strJson) {
        LogUtil("doTapdbEvent. strJson:" + strJson);
        B2ErolabsMainActivity app_instance = getInstance();
        if (app_instance == null) {
            return;
        }
        String   event_name  = "";
        JSONObject   datas       = null;
        int    event_type = m_event_creatrole;
        try {
            JSONObject strJsonObj = new JSONObject(strJson);
            // A missing or non-integer "event_type" throws, and the method returns silently; no
            // path in this method replies to JS.
            event_type = strJsonObj.getInt("event_type");
            if (strJsonObj.has("event_name")) {
                event_name =strJsonObj.getString("event_name");
            }
            // If "info" is absent, datas stays null, and each helper below then fails inside its
            // own try and skips its SDK call.
            if (strJsonObj.has("info")) {
                datas = strJsonObj.getJSONObject("info");
            }
            switch(event_type) {
                case m_event_creatrole:
                case m_event_login:
                {
                    app_instance.doTrackEvent(datas);
                }break;
                case m_event_loginout:{
                    app_instance.doSetAnalyticsLoginOut(datas);
                }
                break;
                case m_event_level_up:
                {
                    app_instance.doSetLevel(datas);
                }break;
                // Each helper parses its own fields, so a missing "name" skips only setName, while
                // login, user, level and server still go through.
                case m_event_user_info:{
                    app_instance.doSetAnalyticsLogin(datas);
                    app_instance.doSetUser(datas);
                    app_instance.doSetName(datas);
                    app_instance.doSetLevel(datas);
                    app_instance.doSetServer(datas);
                }
                break;
                case m_event_recharge:
                case m_event_recharge_ok:
                    break;
                default:break;
            }
        } catch (Exception e) {
            LogUtil("doTapdbEvent. parse json error:" +e.getMessage());
            return;
        }
    }

    /**
     * "event_app_uid" is required; "event_plat_id" is optional and stays an empty string when
     * absent.
     */
    private void doSetAnalyticsLogin(JSONObject datas) {
        LogUtil("doSetAnalyticsLogin.");
        String event_app_uid = "";
        String event_plat_id = "";
        try {
            event_app_uid = datas.getString("event_app_uid");
            if ( datas.has("event_plat_id")) {
                event_plat_id = datas.getString("event_plat_id");
            }
        }catch (Exception e){
            Log.e(TAG, "doSetAnalyticsLogin parse fail");
            return;
        }

        LogUtil("doSetAnalyticsLogin. tracker_analytics:" + tracker_analytics.login(event_app_uid, event_plat_id));
    }
    /**
     * The passed info is never read; only the tracker's logout is called.
     */
    private void doSetAnalyticsLoginOut(JSONObject datas) {
        LogUtil("doSetAnalyticsLoginOut.");
        LogUtil("doSetAnalyticsLoginOut. tracker_analytics:" + tracker_analytics.logout());
    }
    /**
     * A missing "level" skips the call, so TapDB keeps whatever level it last received.
     */
    private void doSetLevel(JSONObject datas) {
        int level = 0;
        try {

            level = datas.getInt("level");
        } catch (Exception e) {
            Log.e(TAG, "doSetLevel parse fail");
            return;
        }
        TapDB.setLevel(level);
    }

    /**
     * The name comes from "eventName" inside info, not from the outer "event_name" field that
     * doTapdbEvent reads.
     */
    private void doTrackEvent(JSONObject strJsonObj) {
        String event_name = "";
        JSONObject properties = null;
        try {
            event_name = strJsonObj.getString("eventName");
            if (strJsonObj.has("properties")) {
                properties = strJsonObj.getJSONObject("properties");
            }
        } catch (Exception e) {
            Log.e(TAG, "doTrackEvent parse fail");
            return;
        }

        // Having "properties" decides whether TapDB receives them or null; a missing "eventName"
        // has already returned above.
        if (properties != null) {
            TapDB.trackEvent(event_name, properties);
        } else {
            LogUtil("doTrackEvent properties null.");
            TapDB.trackEvent(event_name, null);
        }
    }
    private void doSetName(JSONObject strJsonObj) {
        String nickName = "";
        try {
            nickName = strJsonObj.getString("name");
        } catch (Exception e) {
            Log.e(TAG, "doSetName parse fail");
            return;
        }
        TapDB.setName(nickName);
    }

    /**
     * A missing "server_name" skips the call rather than sending an empty string.
     */
    private void doSetServer(JSONObject strJsonObj) {
        String server_name = "";
        try {
            server_name = strJsonObj.getString("server_name");
        } catch (Exception e) {
            Log.e(TAG, "doSetServer parse fail");
            return;
        }
        TapDB.setServer(server_name);
    }

    /**
     * "id" is read as an int and passed on as its decimal string, so 42 becomes "42"; "properties"
     * chooses between the two setUser overloads.
     */
    private void doSetUser(JSONObject strJsonObj) {
        String id  = "";
        JSONObject properties = null;
        try{
            id             = String.valueOf(strJsonObj.getInt("id"));
            if (strJsonObj.has("properties")) {
                properties = strJsonObj.getJSONObject("properties");
            }
        }catch (Exception e){
            Log.e(TAG, "doSetUser parse fail");
            return;
        }

        if (properties != null) {
            TapDB.setUser(id, properties);
        }else {
            LogUtil("doSetUser properties null.");
            TapDB.setUser(id);
        }
    }



	/**
	 * Fire-and-forget reply: it does nothing for an empty callback name or an empty map, and
	 * otherwise serialises the map and evaluates a JS call on the game thread.
	 */
	private void onEvalString(final String strJsObjMethod, Map<String, String> datas) {
	    if (strJsObjMethod == null || strJsObjMethod.isEmpty()) {
	        LogUtil("onEvalString. null of strJsObjMethod");
	        return;
        }
	    if (datas == null || datas.isEmpty()) {
            LogUtil("onEvalString. null or empty of datas");
            return;
        }

        // escape for embedding inside a single-quoted JS string literal
        final String strJsObjParam = new JSONObject(datas).toString()
                .replace("\\", "\\\\")
                .replace("'", "\\'");
        // The escaping above doubles backslashes before escaping quotes; in the other order, the
        // backslash added before each quote would itself be doubled and leave the quote unescaped.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // For example, callback "cb" with a map holding only ret "0" evaluates
                // cb('{"ret":"0"}').
                String strEval = String.format("%s('%s')", strJsObjMethod, strJsObjParam);
                LogUtil("onEvalString. strEval: " + strEval);
                CocosJavascriptJavaBridge.evalString(strEval);
            }
        });
	}

	/**
	 * Synchronous counterpart of onEvalString that returns the JSON instead of evaluating it; a
	 * null map yields {"ret":"1"}.
	 */
	private static String onEvalStringSync(Map<String, String> datas) {
		if (datas == null) {
			datas = new HashMap<>();
		}
		if (!datas.containsKey(Ret_Key)) {
			datas.put(Ret_Key, Ret_Fail);
		}
		String strEvalRet = new JSONObject(datas).toString();
		LogUtil("onEvalStringSync. strEval: " + strEvalRet);
		return strEvalRet;
	}


    // 获取js对象的方法
    private String getJsObjMethod(String jsonObjStr) {
        // Writes the result into m_strJsObjMethod as a side effect; null or empty input returns
        // null and leaves the stored name untouched.
        String result = null;
        try {
            if (jsonObjStr != null && !jsonObjStr.isEmpty()) {
                JSONObject jsonObj = new JSONObject(jsonObjStr);
                if (jsonObj.has(m_keyJsObjMethod)) {
                    result = jsonObj.getString(m_keyJsObjMethod);
                }
                m_strJsObjMethod = result;
            }
        } catch (Exception e) {
            LogUtil("getJsObjMethod. parse json error:" + e.getMessage());
        }
        return result;
    }

}
