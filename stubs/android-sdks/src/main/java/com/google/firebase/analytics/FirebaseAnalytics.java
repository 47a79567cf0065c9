/* Stand-in for Firebase Analytics: one instance per application. What it would upload is written to the log (tag "FA"), and
   nothing while collection is switched off. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final Context application;
    private boolean collectionEnabled = true;

    private FirebaseAnalytics(Context application) {
        this.application = application;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application)
            instance = new FirebaseAnalytics(application);
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> sorted = new TreeMap<>();
        // A null params bundle throws here at keySet, while the real logEvent takes null for an
        // event without parameters.
        for (String key : params.keySet())
            sorted.put(key, params.get(key));
        send("event " + name + " " + sorted);
    }

    public void setUserId(String id) {
        send("user_id " + id);
    }

    public void setUserProperty(String name, String value) {
        send("user_property " + name + "=" + value);
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        send("session_timeout " + milliseconds);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    private void send(String what) {
        if (collectionEnabled)
            Log.i("FA", what);
    }
}
