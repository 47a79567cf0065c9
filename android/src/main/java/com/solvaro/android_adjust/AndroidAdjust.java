/*
 * Sets up the Adjust SDK, forwards tracked events with optional USD revenue, and publishes the
 * Adjust device ID to Firebase Analytics as the user property "adjust_adid". The ID can come from
 * any of the five tracking and attribution listeners or from a direct query in
 * tryToSendAdjustAdidToFirebase. Publishing starts only once that method has been called. Two
 * atomic fields are shared between SDK callback threads and the caller, so whichever of "ID known"
 * and "publish requested" happens second triggers the write. initialize reads
 * ApplicationInfo.applicationContext and ApplicationInfo.activity, so both must be set before it
 * runs.
 */
package com.solvaro.android_adjust;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvaro.android_jni.ApplicationInfo;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AndroidAdjust {
    /**
     * Gates the verbose logIfDebug output; initialize still logs its failures when this is false.
     */
    private final boolean debugMode;
    /**
     * Holds the last non-empty ID seen. It stays null until a listener or a direct query supplies
     * one, and each later value overwrites the earlier one.
     */
    private final AtomicReference<String> adjustAdid = new AtomicReference<>(null);
    /**
     * Once set, this flag is never cleared, so every later ID update from a listener is written to
     * Firebase again.
     */
    private final AtomicBoolean sendToFirebaseRequested = new AtomicBoolean(false);

    public AndroidAdjust(boolean debugMode) {
        this.debugMode = debugMode;
    }

    private void logIfDebug(String message) {
        if (debugMode) {
            Log.v("STUDIO_ADJUST", message);
        }
    }
    
    /**
     * secretId and info1 to info4 go unchanged to setAppSecret. Any exception is caught and
     * logged, which can leave the SDK uninitialised and the lifecycle callbacks unregistered.
     */
    public void initialize(String appToken, boolean isSandbox, int logLevel, long secretId, long info1, long info2, long info3, long info4) {
        try {
            logIfDebug("initialize called");
            String environment = isSandbox ? "sandbox" : "production";
            logIfDebug("environment is " + environment);
            AdjustConfig config = new AdjustConfig(ApplicationInfo.applicationContext, appToken, environment);

            // Maps 0 to 6 from most to least verbose; any other value, such as 7 or -1, matches no
            // case, so the config keeps the SDK's default level.
            switch (logLevel) {
                case 0:
                    config.setLogLevel(LogLevel.VERBOSE);
                    break;
                case 1:
                    config.setLogLevel(LogLevel.DEBUG);
                    break;
                case 2:
                    config.setLogLevel(LogLevel.INFO);
                    break;
                case 3:
                    config.setLogLevel(LogLevel.WARN);
                    break;
                case 4:
                    config.setLogLevel(LogLevel.ERROR);
                    break;
                case 5:
                    config.setLogLevel(LogLevel.ASSERT);
                    break;
                case 6:
                    config.setLogLevel(LogLevel.SUPRESS);
                    break;
            }

            config.setAppSecret(secretId, info1, info2, info3, info4);
            // With background sending and event buffering both off, events are sent as they are
            // tracked rather than batched.
            config.setSendInBackground(false);
            config.setEventBufferingEnabled(false);

            // All five listeners follow one pattern: ignore a null result or a null or empty adid,
            // otherwise store the ID and try to publish it, which does nothing until publishing
            // has been requested.
            config.setOnEventTrackingSucceededListener(success -> {
                logIfDebug("Event tracking succeeded!");
                if (success == null || success.adid == null || success.adid.isEmpty()) {
                    return;
                }
                adjustAdid.set(success.adid);
                tryToSendAdjustIdToFirebaseCallback();
            });
            config.setOnEventTrackingFailedListener(failure -> {
                logIfDebug("Event tracking failed!");
                if (failure == null || failure.adid == null || failure.adid.isEmpty()) {
                    return;
                }
                adjustAdid.set(failure.adid);
                tryToSendAdjustIdToFirebaseCallback();
            });
            config.setOnSessionTrackingSucceededListener(success -> {
                logIfDebug("Session tracking succeeded!");
                if (success == null || success.adid == null || success.adid.isEmpty()) {
                    return;
                }
                adjustAdid.set(success.adid);
                tryToSendAdjustIdToFirebaseCallback();
            });
            config.setOnSessionTrackingFailedListener(failure -> {
                logIfDebug("Session tracking failed!");
                if (failure == null || failure.adid == null || failure.adid.isEmpty()) {
                    return;
                }
                adjustAdid.set(failure.adid);
                tryToSendAdjustIdToFirebaseCallback();
            });
            config.setOnAttributionChangedListener(attribution -> {
                logIfDebug("Attribution changed!");
                if (attribution == null || attribution.adid == null || attribution.adid.isEmpty()) {
                    return;
                }
                adjustAdid.set(attribution.adid);
                tryToSendAdjustIdToFirebaseCallback();
            });

            Adjust.onCreate(config);
            // Registered lifecycle callbacks only see later transitions, so the explicit onResume
            // below covers the activity that is current now.
            ApplicationInfo.activity.getApplication().registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
            logIfDebug("Application callback registered");
            Adjust.onResume();
            logIfDebug("initialize_sdk finished");
        } catch (Exception e) {
            Log.e("STUDIO_ADJUST", "initialize_sdk failed", e);
        }

    }

    /**
     * Writes only when both an ID is stored and publishing was requested; it is reached from the
     * listeners and from the public request, so the order of those two does not matter. adjustAdid
     * is read again for the write, so a listener running concurrently may change the value in
     * between.
     */
    private void tryToSendAdjustIdToFirebaseCallback() {
        if (adjustAdid.get() == null) {
            logIfDebug("Adjust ID is null");
            return;
        }

        if (!sendToFirebaseRequested.get()) {
            logIfDebug("We don't want to send Adjust ID to Firebase");
            return;
        }

        logIfDebug("Adjust ID is " + adjustAdid.get());
        FirebaseAnalytics.getInstance(ApplicationInfo.applicationContext).setUserProperty("adjust_adid", adjustAdid.get());
    }

    public void trackEvent(String eventToken, boolean hasRevenue, double revenue) {
        try {
            if (debugMode)
                logIfDebug("trackEvent called");

            // Revenue is attached only when hasRevenue is true; for example, hasRevenue false with
            // revenue 4.99 sends the event with no revenue.
            AdjustEvent event = new AdjustEvent(eventToken);
            if (hasRevenue)
                event.setRevenue(revenue,"USD"); //revenue is always reported in USD

            Adjust.trackEvent(event);
        } catch (Exception e) {
            if (debugMode)
                Log.e("STUDIO_ADJUST", "trackEvent failed", e);
        }
    }

    public void tryToSendAdjustAdidToFirebase() {
        try {
            if (debugMode)
                logIfDebug("tryToSendAdjustAdidToFirebase called");
            // getAdid can be null before the SDK has an ID. In that case any ID already stored by
            // a listener is kept, and because the flag is still set below, a later listener will
            // publish.
            String adid = Adjust.getAdid();
            if (adid != null) {
                if (debugMode)
                    logIfDebug("Adjust ID is " + adid);
                adjustAdid.set(adid);
            } else {
                if (debugMode)
                    logIfDebug("Adjust ID is null");
            }
            
            sendToFirebaseRequested.set(true);

            tryToSendAdjustIdToFirebaseCallback();
        } catch (Exception e) {
            if (debugMode)
                Log.e("STUDIO_ADJUST", "tryToSendAdjustAdidToFirebase failed", e);
        }
    }

    /**
     * Only resume and pause are forwarded to Adjust; the other callbacks are empty. Being a static
     * class, it holds no reference to an AndroidAdjust instance.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
