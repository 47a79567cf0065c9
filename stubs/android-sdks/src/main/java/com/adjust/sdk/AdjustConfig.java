/* Stand-in for Adjust's AdjustConfig: what Adjust.onCreate starts with, including the listeners told of each outcome. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    /** What Adjust tells a listener (the real SDK has one type per outcome); adid is the device's Adjust id, null until known. */
    public static final class Outcome {
        public final String adid;

        Outcome(String adid) {
            this.adid = adid;
        }
    }

    public interface Listener {
        void onOutcome(Outcome outcome);
    }

    final Context context;
    final String appToken;
    final String environment;
    LogLevel logLevel = LogLevel.INFO;
    String settings = "";
    Listener eventSucceeded, eventFailed, sessionSucceeded, sessionFailed, attributionChanged;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Only secretId reaches the log text, and info1 to info4 are ignored in this stub, while
     * Adjust's SDK uses all five parts of the app secret to sign its requests.
     */
    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        settings += " secret " + secretId;
    }

    public void setSendInBackground(boolean enabled) {
        settings += " background " + enabled;
    }

    public void setEventBufferingEnabled(boolean enabled) {
        settings += " buffering " + enabled;
    }

    public void setOnEventTrackingSucceededListener(Listener listener) {
        eventSucceeded = listener;
    }

    public void setOnEventTrackingFailedListener(Listener listener) {
        eventFailed = listener;
    }

    public void setOnSessionTrackingSucceededListener(Listener listener) {
        sessionSucceeded = listener;
    }

    public void setOnSessionTrackingFailedListener(Listener listener) {
        sessionFailed = listener;
    }

    public void setOnAttributionChangedListener(Listener listener) {
        attributionChanged = listener;
    }
}
