/* Stand-in for the crash and trace SDK (io.embrace.android.embracesdk.Embrace): a session with breadcrumbs, logs, properties, user and spans. What it would upload is written to
   the log (tag "Embrace"). Tracing becomes available shortly after start, on another thread. */
package io.embrace.android.embracesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.embrace.android.embracesdk.spans.EmbraceSpan;

import java.util.UUID;

public final class Embrace {
    private static final Embrace INSTANCE = new Embrace();
    private volatile boolean tracingAvailable;
    private Context application;
    private String sessionId;

    public static Embrace getInstance() {
        return INSTANCE;
    }

    /** Starts once per application; a second start is ignored. */
    public synchronized void start(Context context) {
        if (context.getApplicationContext() == application)
            return;
        application = context.getApplicationContext();
        tracingAvailable = false;
        sessionId = UUID.randomUUID().toString();
        Log.i("Embrace", "session " + sessionId + " started");
        new Thread(() -> tracingAvailable = true).start();
    }

    public boolean isTracingAvailable() {
        return tracingAvailable;
    }

    public void endAppStartup() {
        Log.i("Embrace", "app startup ended");
    }

    public void addBreadcrumb(String message) {
        Log.i("Embrace", "breadcrumb " + message);
    }

    public void logMessage(String message, Severity severity) {
        Log.println(severity.priority, "Embrace", "log " + severity + " " + message);
    }

    public void addSessionProperty(String key, String value, boolean permanent) {
        Log.i("Embrace", "session property " + key + "=" + value + (permanent ? " permanent" : ""));
    }

    public void setUserIdentifier(String id) {
        Log.i("Embrace", "user id " + id);
    }

    public void addUserPersona(String persona) {
        Log.i("Embrace", "user persona " + persona);
    }

    public EmbraceSpan createSpan(String name) {
        return createSpan(name, null);
    }

    /** Null while tracing is unavailable or for a blank name. */
    public EmbraceSpan createSpan(String name, EmbraceSpan parent) {
        return tracingAvailable && !name.isBlank() ? new EmbraceSpan(name, parent) : null;
    }

    /** Kept in the application's preferences, so it lasts as long as the install. */
    public String getDeviceId() {
        SharedPreferences preferences = application.getSharedPreferences("embrace", Context.MODE_PRIVATE);
        if (!preferences.contains("device_id"))
            preferences.edit().putString("device_id", UUID.randomUUID().toString()).apply();
        return preferences.getString("device_id", null);
    }

    public String getCurrentSessionId() {
        return sessionId;
    }
}
