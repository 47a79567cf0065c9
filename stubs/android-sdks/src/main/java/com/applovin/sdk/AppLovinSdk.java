/* Stand-in for AppLovin's AppLovinSdk: one instance per application. What it would send is written to the log (tag "AppLovin").
   Initialization completes on the main thread with a configuration whose consent geography comes from the device's region
   (GDPR in the EEA, the United Kingdom and Switzerland). */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.impl.sdk.n_2;

import java.util.Arrays;

public final class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static final String GDPR_REGIONS = "AT BE BG CH CY CZ DE DK EE ES FI FR GB GR HR HU IE IS IT LI LT LU LV MT NL NO PL PT RO SE SI SK";
    private static AppLovinSdk instance;
    private final Context context;
    private AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private String mediationProvider;
    private AppLovinSdkConfiguration configuration;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            n_2.setApplicationContext(context);
            instance = new AppLovinSdk(n_2.getApplicationContext());
        }
        return instance;
    }

    public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = getInstance(context);
        sdk.settings = settings;
        return sdk;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public void initializeSdk(SdkInitializationListener listener) {
        AppLovinTermsAndPrivacyPolicyFlowSettings terms = settings.termsFlow;
        Log.i("AppLovin", "initialize " + mediationProvider + " ad units " + settings.initializationAdUnitIds + " extras "
                + settings.extraParameters + (terms.enabled ? " terms flow, privacy policy " + terms.privacyPolicyUri : ""));
        // The geography comes from the first locale's country here, while the real SDK learns it
        // from its servers.
        String region = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        new Handler(Looper.getMainLooper()).post(() -> {
            configuration = new AppLovinSdkConfiguration(region.isEmpty() ? AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN
                    : Arrays.asList(GDPR_REGIONS.split(" ")).contains(region) ? AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
                    : AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER);
            listener.onSdkInitialized(configuration);
        });
    }

    /** Null until initialization completes. */
    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinCmpService getCmpService() {
        return new AppLovinCmpService(context);
    }

    /**
     * Only logs; the real SDK opens the mediation debugger screen.
     */
    public void showMediationDebugger() {
        Log.i("AppLovin", "mediation debugger: " + mediationProvider + " ad units " + settings.initializationAdUnitIds);
    }
}
