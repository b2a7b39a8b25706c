// Stand-in for the TapDB analytics SDK: each call writes what it would send to its server to the log.
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class TapDB {
    public static final String TAG = "TapDB";

    public static void init(Context context, String clientId, String channel, String appVersion) {
        Log.i(TAG, "init clientId=" + clientId + " channel=" + channel + " appVersion=" + appVersion
                + " package=" + context.getPackageName());
    }

    public static void onCharge(String orderId, String product, long amount, String currency, String payment) {
        Log.i(TAG, "onCharge orderId=" + orderId + " product=" + product + " amount=" + amount
                + " currency=" + currency + " payment=" + payment);
    }

    public static void setUser(String userId) {
        setUser(userId, null);
    }

    public static void setUser(String userId, JSONObject properties) {
        Log.i(TAG, "setUser id=" + userId + " properties=" + properties);
    }

    public static void setName(String name) {
        Log.i(TAG, "setName name=" + name);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel level=" + level);
    }

    public static void setServer(String server) {
        Log.i(TAG, "setServer server=" + server);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        Log.i(TAG, "trackEvent name=" + eventName + " properties=" + properties);
    }
}
