/*
 * Wraps one MAX banner view for the native side: createBannerAd builds and attaches the view, load
 * requests an ad, show and hide change its visibility, and the listener methods turn MAX events
 * into native callbacks through the stored AndroidJNIPluginBase. createBannerAd must run first,
 * because every other method uses the adView and androidJNIPluginBase it sets. When Amazon is
 * registered, loading first sends an Amazon bid request and hands its outcome to MAX before the
 * MAX load starts. The first show() starts the load itself, so a caller need not call load().
 */
package com.solvaro.android_applovin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.impl.sdk.n_2;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvaro.android_jni.AndroidJNIPluginBase;
import com.solvaro.android_jni.ApplicationInfo;

public class BannerAd implements MaxAdViewAdListener {
    private MaxAdView adView;
    /**
     * Amazon slot IDs read by load(): the medium one on tablets and the small one otherwise.
     */
    private String amazonSmallBannerAdUnit;
    private String amazonMediumBannerAdUnit;

    private AndroidJNIPluginBase androidJNIPluginBase;

    /**
     * Set by the first show(), so later show() calls only change visibility and do not request
     * another ad; nothing here resets it.
     */
    private boolean loaded = false;

    /**
     * Must run before any other method: it stores the plugin used for logging and callbacks and
     * the two Amazon slot IDs, and it adds the banner to the activity's content view.
     */
    void createBannerAd(Activity activity, String ad_unit, String amazonSmallBannerAdUnit, String amazonMediumBannerAdUnit, IsCoolMaxAdRevenueListener isCoolMaxAdRevenueListener, AndroidJNIPluginBase apiInstance)
    {
        androidJNIPluginBase = apiInstance;
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Banner - createBannerAd");

        this.amazonSmallBannerAdUnit = amazonSmallBannerAdUnit;
        this.amazonMediumBannerAdUnit = amazonMediumBannerAdUnit;

        // The view is attached hidden at creation and gets no ad until load() runs; show() makes it
        // visible.
        adView = new MaxAdView(ad_unit, activity);
        adView.setRevenueListener(isCoolMaxAdRevenueListener);
        adView.setListener(this);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.banner_height);
        // Full width, a fixed height from the banner_height dimension, and pinned to the bottom
        // centre of the content layout; the black background fills any width the creative leaves
        // uncovered.
        adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        adView.setBackgroundColor(Color.rgb(0,0,0));
        adView.setVisibility(View.GONE);
        ((ViewGroup)activity.findViewById(android.R.id.content)).addView(adView);
    }

    // MAX Ad Listener
    @Override
    public void onAdLoaded(final MaxAd maxAd)
    {
        // Logs an advertisement_display event on each load, then signals native code. Both steps
        // share one try block, so an analytics exception also skips the native signal, and the
        // exception is only logged.
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ApplicationInfo.applicationContext);
            Bundle displayBundle = new Bundle();
            displayBundle.putString("ad_network", maxAd.getNetworkName());
            displayBundle.putString("ad_type", "banner");
            analytics.logEvent("advertisement_display", displayBundle);

            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::banner_ad_loaded);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        try {
            // The native signal carries no error details; the adUnitId and MaxError are not passed
            // on.
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::banner_ad_load_failed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error)
    {
        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::banner_ad_display_failed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdClicked(final MaxAd maxAd)
    {
        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::banner_ad_clicked);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    /**
     * Displayed and hidden banner events send no native signal.
     */
    @Override
    public void onAdDisplayed(final MaxAd maxAd)
    {
    }

    @Override
    public void onAdHidden(final MaxAd maxAd) {
    }

    @Override
    public void onAdExpanded(final MaxAd maxAd)
    {
        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::banner_ad_expanded);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    @Override
    public void onAdCollapsed(final MaxAd maxAd) {
        try {
            androidJNIPluginBase.callNativeCallback(AndroidAppLovin::banner_ad_collapsed);
        } catch (Exception e) {
            Log.e("ISCOOL_APPLOVIN", "Error while emitting signal: "+e.getMessage());
        }
    }

    public void load() {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Banner - load");

        // Without Amazon registration the bid step is skipped and MAX loads directly.
        if (AdRegistration.isInitialized()) {
            String amazonAdUnitId;
            MaxAdFormat adFormat;

            // Tablets get the LEADER format with the medium Amazon slot, and phones get the BANNER
            // format with the small one. The Amazon size is built from the chosen MAX format's
            // width and height, so both requests ask for the same dimensions.
            if (AppLovinSdkUtils.isTablet(n_2.getApplicationContext())) {
                amazonAdUnitId = amazonMediumBannerAdUnit;
                adFormat = MaxAdFormat.LEADER;
            } else {
                amazonAdUnitId = amazonSmallBannerAdUnit;
                adFormat = MaxAdFormat.BANNER;
            }

            AppLovinSdkUtils.Size size = adFormat.getSize();
            DTBAdSize adSize = new DTBAdSize(size.getWidth(), size.getHeight(), amazonAdUnitId);
            DTBAdRequest adLoader = new DTBAdRequest();
            adLoader.setSizes(adSize);
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onSuccess(DTBAdResponse amazon_response) {
                    // The bid response, or on failure the Amazon error, is attached as a local
                    // extra parameter before loadAd, so MAX runs its load on either outcome.
                    adView.setLocalExtraParameter("amazon_ad_response", amazon_response);
                    adView.loadAd();
                }

                @Override
                public void onFailure(AdError adError) {
                    adView.setLocalExtraParameter("amazon_ad_error", adError);
                    adView.loadAd();
                }
            });
        } else {
            adView.loadAd();
        }
    }

    public void show()
    {
        // Only the first call loads. load() may complete asynchronously, so the view can become
        // visible before any ad has arrived.
        if (!loaded) {
            load();
            loaded = true;
        }

        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Banner - show");
        // The visibility change is posted to the UI thread, so show and hide do not touch the view
        // from the calling thread.
        AppLovinSdkUtils.runOnUiThread(() -> adView.setVisibility(View.VISIBLE));
    }

    public void hide()
    {
        androidJNIPluginBase.logIfDebug("ISCOOL_APPLOVIN", "Banner - hide");
        AppLovinSdkUtils.runOnUiThread(() -> adView.setVisibility(View.GONE));
    }
}
