/*
 * Manages the MAX rewarded ad for the native side the same way the interstitial wrapper does,
 * adding signals for the reward and for video start and completion. createRewardedAd gets the ad
 * from MaxRewardedAd.getInstance and registers this object as its listener. load fetches an ad,
 * sending an Amazon bid first when possible, and show displays it if one is ready. Each listener
 * method forwards its event as a native callback through the stored AndroidJNIPluginBase and
 * catches and logs any exception. isReady lets the caller check before showing.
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
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvaro.android_jni.AndroidJNIPluginBase;
import com.solvaro.android_jni.ApplicationInfo;

public class RewardedAd implements MaxRewardedAdListener {

    private MaxRewardedAd rewardedAd;
    /**
     * Static and shared by every instance: the Amazon bid is tried only on the first load that
     * finds Amazon registered, and every later load goes directly to MAX.
     */
    private static boolean isFirstLoad = true;
    private String amazonRewardedAdUnit;
    /**
     * Stored by show() only when an ad is ready and read by onAdDisplayed; it is null until a show
     * has succeeded.
     */
    private String last_location;

    private AndroidJNIPluginBase androidJNIPluginBase;

    void createRewardedAd(Activity activity, String ad_unit, String amazonRewardedAdUnit, IsCoolMaxAdRevenueListener isCoolMaxAdRevenueListener, AndroidJNIPluginBase apiInstance)
    {
        androidJNIPluginBase = apiInstance;
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - createRewardedAd");

        this.amazonRewardedAdUnit = amazonRewardedAdUnit;
        rewardedAd = MaxRewardedAd.getInstance(ad_unit, activity);
        rewardedAd.setRevenueListener(isCoolMaxAdRevenueListener);
        rewardedAd.setListener(this);
    }

    // MAX Ad Listener
    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - onUserRewarded");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_user_rewarded);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onRewardedVideoStarted(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - onRewardedVideoStarted");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_video_started);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - onRewardedVideoCompleted");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_video_completed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - onAdLoaded");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_loaded);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - onAdDisplayed");

        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ApplicationInfo.applicationContext);
            Bundle displayBundle = new Bundle();
            displayBundle.putString("ad_network", maxAd.getNetworkName());
            // The stored location is sent under both location and video_type. If analytics throws,
            // the displayed signal is skipped, because both steps share one try block.
            displayBundle.putString("location", this.last_location);
            displayBundle.putString("video_type", this.last_location);
            displayBundle.putString("ad_type", "rewardedvideo");
            analytics.logEvent("advertisement_display", displayBundle);

            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_displayed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdHidden(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - onAdHidden");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_hidden);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdClicked(final MaxAd maxAd)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - onAdClicked");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_clicked);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - onAdLoadFailed");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_load_failed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - onAdDisplayFailed");

        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_display_failed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    public void load()
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - load");

        // The flag is cleared only inside this branch, so if Amazon is not registered on the first
        // call, later calls can still make the bid.
        if (isFirstLoad && AdRegistration.isInitialized()) {
            isFirstLoad = false;

            if (rewardedAd==null) {
                rewardedAd = MaxRewardedAd.getInstance("<MAX_REWARDED_AD_UNIT_ID>", ApplicationInfo.activity);
            }
            // Amazon video size of 320 by 480 for the rewarded slot. On success or failure, the
            // Amazon result is attached as a local extra parameter and the MAX load follows.
            DTBAdSize rewardedSize = new DTBAdSize.DTBVideo(320, 480, amazonRewardedAdUnit);
            DTBAdRequest adLoader = new DTBAdRequest();
            adLoader.setSizes(rewardedSize);
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onSuccess(DTBAdResponse amazon_response) {
                    rewardedAd.setLocalExtraParameter("amazon_ad_response", amazon_response);
                    rewardedAd.loadAd();
                }

                @Override
                public void onFailure(AdError adError) {
                    rewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                    rewardedAd.loadAd();
                }
            });
        } else {
            rewardedAd.loadAd();
        }
    }

    public void show(String location)
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - show");

        // If no ad is ready, the native side gets display_failed at once with no MAX event
        // involved, and the stored location keeps its value from the previous show.
        if (rewardedAd.isReady()) {
            this.last_location = location;
            rewardedAd.showAd();
        } else {
            androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Rewarded - show - not ready");
            try {
                androidJNIPluginBase.callNativeCallback(AndroidAppLovin::rewarded_ad_display_failed);
            } catch (Exception e) {
                Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
            }
        }
    }

    public boolean isReady()
    {
        // Checks for a null ad first, so before createRewardedAd has run it returns false instead
        // of dereferencing null.
        if (rewardedAd != null && rewardedAd.isReady()) {
            return true;
        } else {
            return false;
        }
    }
}
