/*
 * Manages one MAX full-screen interstitial for the native side: createInterstitialAd builds it and
 * registers this object as its listener, load fetches an ad, and show displays it if one is ready.
 * Each listener method forwards its MAX event to native code through the stored
 * AndroidJNIPluginBase and catches and logs any exception. The location passed to show is kept and
 * attached to the analytics event logged when the ad is actually displayed. createInterstitialAd
 * must run before load or show.
 */
package com.solvaro.android_applovin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvaro.android_jni.AndroidJNIPluginBase;
import com.solvaro.android_jni.ApplicationInfo;

public class InterstitialAd implements MaxAdListener {
    private MaxInterstitialAd interstitialAd;
    /**
     * Static, so every InterstitialAd instance shares it: only the first load that finds Amazon
     * registered sends a bid request, and later loads go straight to MAX.
     */
    private static boolean isFirstLoad = true;
    private String amazonInterstitialAdUnit;
    /**
     * Set by show() only when an ad is ready and read back in onAdDisplayed. It stays null until
     * the first successful show and then holds the most recent location.
     */
    private String last_location;

    private AndroidJNIPluginBase androidJNIPluginBase;

    void createInterstitialAd(Activity activity, String ad_unit, String amazonInterstitialAdUnit, IsCoolMaxAdRevenueListener isCoolMaxAdRevenueListener, AndroidJNIPluginBase apiInstance)
    {
        androidJNIPluginBase = apiInstance;
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - createInterstitialAd");

        this.amazonInterstitialAdUnit = amazonInterstitialAdUnit;
        interstitialAd = new MaxInterstitialAd(ad_unit, activity);
        interstitialAd.setRevenueListener(isCoolMaxAdRevenueListener);
        interstitialAd.setListener(this);
    }

    // MAX Ad Listener
    @Override
    public void onAdLoaded(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - onAdLoaded");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::interstitial_ad_loaded);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - onAdDisplayed");

        // Sends the stored location under both location and post_screen. Analytics and the native
        // signal share one try block, so a Firebase exception also skips the displayed signal.
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ApplicationInfo.applicationContext);
            Bundle displayBundle = new Bundle();
            displayBundle.putString("ad_network", maxAd.getNetworkName());
            displayBundle.putString("location", this.last_location);
            displayBundle.putString("post_screen", this.last_location);
            displayBundle.putString("ad_type", "interstitial");
            analytics.logEvent("advertisement_display", displayBundle);

            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::interstitial_ad_displayed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdHidden(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - onAdHidden");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::interstitial_ad_hidden);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdClicked(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - onAdClicked");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::interstitial_ad_clicked);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - onAdLoadFailed");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::interstitial_ad_load_failed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - onAdDisplayFailed");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::interstitial_ad_display_failed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    public void load()
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - load");

        // The flag is cleared only when this branch runs. For example, if the first load finds
        // Amazon uninitialized, it goes straight to MAX and leaves the flag true, so the next load
        // after registration still sends the bid.
        if (isFirstLoad && AdRegistration.isInitialized()) {
            isFirstLoad = false;

            // Requests a 320 by 480 video size for the Amazon interstitial slot. Both the success
            // and the failure callback attach their result and then call loadAd, so the MAX load
            // happens either way.
            DTBAdSize interstitialSize = new DTBAdSize.DTBVideo(320, 480, amazonInterstitialAdUnit);
            DTBAdRequest adLoader = new DTBAdRequest();
            adLoader.setSizes(interstitialSize);
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onSuccess(DTBAdResponse amazon_response) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_response", amazon_response);
                    interstitialAd.loadAd();
                }

                @Override
                public void onFailure(AdError adError) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    interstitialAd.loadAd();
                }
            });
        } else {
            interstitialAd.loadAd();
        }
    }

    public void show(String location)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - show");

        // When no ad is ready, the caller gets the display_failed signal instead of a show, and
        // last_location keeps its previous value. No load is started here.
        if (interstitialAd.isReady()) {
            this.last_location = location;
            interstitialAd.showAd();
        } else {
            androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Interstitial - ad not ready");
            try {
                androidJNIPluginBase.callNativeCallback(AndroidAppLovin::interstitial_ad_display_failed);
            } catch (Exception e) {
                Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
            }
        }
    }
}
