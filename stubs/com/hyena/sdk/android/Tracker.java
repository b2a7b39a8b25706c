// Stand-in for the analytics SDK's tracker: each event is written to the log with the app key,
// and returned as the text it records.
package com.hyena.sdk.android;

import android.util.Log;

public class Tracker {
    public static final String TAG = "AnalyticsTracker";
    private final String appKey;

    Tracker(String appKey) {
        this.appKey = appKey;
    }

    public String login(String appUid, String platId) {
        return record("login appUid=" + appUid + " platId=" + platId);
    }

    public String logout() {
        return record("logout");
    }

    public String charge(String orderId, String payCode, int amount, String itemName) {
        return record("charge orderId=" + orderId + " payCode=" + payCode + " amount=" + amount
                + " itemName=" + itemName);
    }

    private String record(String event) {
        String line = "appKey=" + appKey + " " + event;
        Log.i(TAG, line);
        return line;
    }
}
