// Stand-in for the analytics SDK's builder, written in Kotlin's companion form: builds a Tracker.
package com.hyena.sdk.android;

import android.content.Context;

public class AnalyticsBuilder {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Tracker build(Context context, String appKey) {
            return new Tracker(appKey);
        }
    }
}
