/*
 * Robolectric tests for the activity's static do* bridge methods. Each test builds the activity,
 * calls a method with a JSON string as the engine would, runs the main looper, and reads the stub
 * SDKs' log lines to check what reached TapDB, the analytics tracker and the JS side. The logs
 * helper idles the looper first, so work posted there is counted. cbResult needs exactly one
 * evaluated script of the form cb('...') and parses its JSON body. Tests that check calls in
 * sequence either clear ShadowLog between them or rely on the earlier call having logged nothing
 * under that tag.
 */
package com.cocos.sdk.b2_erolabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.hyena.sdk.android.Tracker;
import com.tds.tapdb.sdk.TapDB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class B2ErolabsMainActivityTest {
    private B2ErolabsMainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the instance the static
        // methods reach is ready before each test.
        activity = Robolectric.buildActivity(B2ErolabsMainActivity.class).setup().get();
    }

    /** The messages logged under the tag, after the main looper has run. */
    private static List<String> logs(String tag) {
        // Idling first runs every runnable posted to the main looper, where the stub game thread
        // and the deep-link callback post their work, so their log lines exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The one result evaluated into callback "cb", as JSON. */
    private static JSONObject cbResult() throws Exception {
        // Exactly one eval is required, so a second callback, or none, fails the test instead of
        // being ignored.
        List<String> evals = logs(CocosJavascriptJavaBridge.TAG);
        assertEquals(1, evals.size());
        String eval = evals.get(0);
        assertTrue(eval, eval.startsWith("cb('") && eval.endsWith("')"));
        return new JSONObject(eval.substring(4, eval.length() - 2).replace("\\'", "'").replace("\\\\", "\\"));
    }

    @Test
    public void startKeepsScreenOnAndServesBridge() {
        // Only the keep-screen-on bit is tested, so other window flags don't affect the result.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertSame(activity, B2ErolabsMainActivity.getInstance());
    }

    @Test
    public void copyToClipboard() throws Exception {
        B2ErolabsMainActivity.doCopyToClipboard("{\"js_obj_method\":\"cb\",\"text\":\"hello\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        JSONObject result = cbResult();
        assertEquals("0", result.getString("ret"));
        assertEquals("copy ok", result.getString("mes"));
    }

    @Test
    public void copyToClipboardFailures() throws Exception {
        // Without js_obj_method there is no callback name, so nothing is expected to be evaluated
        // on the JS side.
        B2ErolabsMainActivity.doCopyToClipboard("{\"text\":\"hello\"}");
        assertTrue(logs(CocosJavascriptJavaBridge.TAG).isEmpty());
        // With a callback but no text, the error arrives as ret 1 with org.json's message for the
        // missing key.
        B2ErolabsMainActivity.doCopyToClipboard("{\"js_obj_method\":\"cb\"}");
        JSONObject result = cbResult();
        assertEquals("1", result.getString("ret"));
        assertEquals("No value for text", result.getString("mes"));
    }

    @Test
    public void getPackInfo() throws Exception {
        JSONObject info = new JSONObject(B2ErolabsMainActivity.doGetPackInfo());
        assertEquals("0", info.getString("ret"));
        assertEquals("com.cocos.sdk.b2_erolabs", info.getString("applicationId"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals("1", info.getString("versionCode"));

        // Clearing the static weak reference makes the method return its error JSON instead of
        // throwing.
        B2ErolabsMainActivity.s_app_weakRef = null;
        assertEquals("{\"ret\":\"1\",\"mes\":\"app_instance null.\"}", B2ErolabsMainActivity.doGetPackInfo());
    }

    @Test
    public void initInitialisesTapDb() throws Exception {
        // With no callback name, TapDB init is expected to be skipped as well, not only the reply.
        B2ErolabsMainActivity.doInit("{}");
        assertTrue(logs(TapDB.TAG).isEmpty());
        assertTrue(logs(CocosJavascriptJavaBridge.TAG).isEmpty());

        B2ErolabsMainActivity.doInit("{\"js_obj_method\":\"cb\"}");
        // Only the prefix is compared, because the rest of the line holds the app version and
        // package name.
        assertTrue(logs(TapDB.TAG).get(0).startsWith("init clientId=TAPDB_CLIENT_ID_PLACEHOLDER channel=EROLABS "));
        assertEquals("{\"ret\":\"0\"}", cbResult().toString());
    }

    /**
     * Left without its closing brace so each test can append orderid or just close it; itemprice
     * and money_analytics feed the two trackers separately.
     */
    private static final String PAY = "{\"js_obj_method\":\"cb\",\"itemname\":\"gems\",\"itemprice\":9.99,"
            + "\"tabdb\":\"0\",\"analytics\":\"0\",\"money_analytics\":999,\"pay_code\":\"p1\"";

    @Test
    public void payRecordsCharge() throws Exception {
        B2ErolabsMainActivity.doPay(PAY + ",\"orderid\":\"o1\"}");
        // TapDB gets its amount as a long, so the price 9.99 is expected as 9, while the tracker
        // gets money_analytics 999 unchanged.
        assertTrue(logs(TapDB.TAG).get(0).startsWith("onCharge orderId=o1 product=null amount=9 "));
        assertEquals(List.of("appKey=ANALYTICS_APP_KEY_PLACEHOLDER charge orderId=o1 payCode=p1 amount=999 itemName=gems"),
                logs(Tracker.TAG));
        assertEquals("0", cbResult().getString("ret"));
    }

    @Test
    public void payMissingFieldRecordsNothing() throws Exception {
        // The missing orderid must fail before either tracker records anything, leaving the error
        // callback as the only output.
        B2ErolabsMainActivity.doPay(PAY + "}");
        JSONObject result = cbResult();
        assertEquals("1", result.getString("ret"));
        assertEquals("No value for orderid", result.getString("mes"));
        assertTrue(logs(TapDB.TAG).isEmpty());
        assertTrue(logs(Tracker.TAG).isEmpty());
    }

    @Test
    public void openUrlReportsToSavedCallback() throws Exception {
        B2ErolabsMainActivity.doOpenUrl("{\"js_obj_method\":\"cb\",\"url\":\"game://it's\"}");
        assertEquals("game://it's", shadowOf(activity).getNextStartedActivity().getDataString());
        // Compared raw rather than through cbResult, to check that the slashes and apostrophe are
        // escaped inside the JS string literal.
        assertEquals("cb('{\"ret\":\"0\",\"deeplinkurl\":\"game:\\\\/\\\\/it\\'s\"}')", logs(CocosJavascriptJavaBridge.TAG).get(0));
        // Clearing the log lets the next part use cbResult, which needs exactly one eval.
        ShadowLog.clear();

        B2ErolabsMainActivity.doOpenUrl("{\"js_obj_method\":\"first\",\"url\":\"game://a\"}");
        B2ErolabsMainActivity.doLogin("{\"js_obj_method\":\"cb\"}");
        assertEquals("game://a", cbResult().getString("deeplinkurl"));
    }

    @Test
    public void openUrlWithoutUrlFails() throws Exception {
        B2ErolabsMainActivity.doOpenUrl("{\"js_obj_method\":\"cb\"}");
        assertEquals("1", cbResult().getString("ret"));
        // A missing url must not launch any intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapdbUserInfo() {
        B2ErolabsMainActivity.doTapdbEvent("{\"event_type\":2,\"info\":{\"event_app_uid\":\"u1\","
                + "\"event_plat_id\":\"p\",\"id\":\"1024\",\"properties\":{\"vip\":1},\"name\":\"Ann\",\"level\":7,\"server_name\":\"s1\"}}");
        assertEquals(List.of("appKey=ANALYTICS_APP_KEY_PLACEHOLDER login appUid=u1 platId=p"), logs(Tracker.TAG));
        assertEquals(List.of("setUser id=1024 properties={\"vip\":1}", "setName name=Ann", "setLevel level=7",
                "setServer server=s1"), logs(TapDB.TAG));
        ShadowLog.clear();

        // A numeric id is expected as the text 5. The level "x" is not a number and is expected to
        // be skipped, along with the name and the tracker login, whose fields are absent.
        B2ErolabsMainActivity.doTapdbEvent("{\"event_type\":2,\"info\":{\"id\":5,\"level\":\"x\",\"server_name\":\"s2\"}}");
        assertTrue(logs(Tracker.TAG).isEmpty());
        assertEquals(List.of("setUser id=5 properties=null", "setServer server=s2"), logs(TapDB.TAG));
    }

    @Test
    public void tapdbLevelLogoutAndMissingType() {
        // Without event_type nothing is sent.
        B2ErolabsMainActivity.doTapdbEvent("{\"event_name\":\"x\",\"info\":{\"level\":3}}");
        assertTrue(logs(TapDB.TAG).isEmpty());
        B2ErolabsMainActivity.doTapdbEvent("{\"event_type\":3,\"info\":{\"level\":3}}");
        assertEquals(List.of("setLevel level=3"), logs(TapDB.TAG));
        // Type 4 needs no info object and logs the tracker out.
        B2ErolabsMainActivity.doTapdbEvent("{\"event_type\":4}");
        assertEquals(List.of("appKey=ANALYTICS_APP_KEY_PLACEHOLDER logout"), logs(Tracker.TAG));
    }

    @Test
    public void tapdbCreateRoleTracksEvent() {
        // Type 1 without an eventName records nothing; type 0 with one is passed to trackEvent
        // with its properties.
        B2ErolabsMainActivity.doTapdbEvent("{\"event_type\":1,\"info\":{\"properties\":{}}}");
        assertTrue(logs(TapDB.TAG).isEmpty());
        B2ErolabsMainActivity.doTapdbEvent("{\"event_type\":0,\"info\":{\"eventName\":\"create_role\",\"properties\":{\"role\":\"mage\"}}}");
        assertEquals(List.of("trackEvent name=create_role properties={\"role\":\"mage\"}"), logs(TapDB.TAG));
    }

    @Test
    public void exitFinishesActivity() {
        B2ErolabsMainActivity.doExit("{}");
        // finish happens only once the looper runs, so the exit is posted rather than done at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutAnswersLogoutCallback() {
        B2ErolabsMainActivity.doLogout("{}");
        // Logout answers a fixed engine function, not a js_obj_method callback, so an empty
        // request still gets a reply.
        assertEquals(List.of("G_SdkManager.sdk().onNativeMesLogout('{\"ret\":\"0\"}')"), logs(CocosJavascriptJavaBridge.TAG));
    }
}
