// Stand-in for Firebase Analytics (Google's servers can't be had here): events go to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Shares one instance, ignoring getInstance's context; the enabled flag lives only in memory,
 * whereas Firebase persists it across launches.
 */
public class FirebaseAnalytics {

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
    }

    private static FirebaseAnalytics sInstance;

    private boolean mEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (mEnabled) Log.i("FirebaseAnalytics", "screen " + screenName + " " + screenClassOverride);
    }

    public void logEvent(String name, Bundle params) {
        if (mEnabled) Log.i("FirebaseAnalytics", name + " " + params);
    }
}
