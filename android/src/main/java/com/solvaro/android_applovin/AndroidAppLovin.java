/*
 * Connects a native layer to AppLovin MAX ads. initialize_sdk configures the settings, including
 * the terms and privacy flow and the startup ad unit IDs, then starts SDK initialisation. Its
 * completion callback builds the rewarded, interstitial and banner wrappers with one shared
 * revenue listener, registers the Amazon ad settings and reports ad_initialized to native code.
 * Until that callback runs the ad fields are null, and each load, show and hide method reports the
 * matching native failure callback instead of using them. The readiness and consent queries return
 * false on null state or on any exception.
 */
package com.solvaro.android_applovin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinTermsAndPrivacyPolicyFlowSettings;
import com.solvaro.android_jni.AndroidJNIPluginBase;
import com.solvaro.android_jni.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

public class AndroidAppLovin extends AndroidJNIPluginBase {

    /**
     * Both values go to the base class, whose logIfDebug and callNativeCallback are used
     * throughout.
     */
    public AndroidAppLovin(long nativeHandle, boolean debugMode) {
        super(nativeHandle, debugMode);
    }

    /**
     * These four fields stay null until the SDK's initialisation callback assigns them.
     */
    IsCoolMaxAdRevenueListener adRevenueListener;
    RewardedAd rewardedAd;
    InterstitialAd interstitialAd;
    BannerAd bannerAd;
    /**
     * Assigned synchronously in initialize_sdk, before initialisation finishes, so its
     * configuration may not be available yet when it is read.
     */
    AppLovinSdk sdk;

    //we initialize the SDK
    public void initialize_sdk(String bannerAdUnitId, String interstitialAdUnitId, String rewardedAdUnitId, 
                               String amazonAppID, String bannerAmazonAdSlotId, String amazonBannerPlacementId,
                               String interstitialAmazonAdSlotId, String rewardedAmazonAdSlotId)
    {
        try {
            Context context = ApplicationInfo.applicationContext;
            logIfDebug("STUDIO_APPLOVIN", "initialize_sdk called");
            // Settings are read from the default instance and modified here. They are then passed
            // to getInstance together with the context below to obtain the configured instance.
            AppLovinSdkSettings appLovinSdkSettings = AppLovinSdk.getInstance(context).getSettings();
            appLovinSdkSettings.setExtraParameter("enable_black_screen_fixes", "true");
            AppLovinTermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings = appLovinSdkSettings.getTermsAndPrivacyPolicyFlowSettings();
            termsAndPrivacyPolicyFlowSettings.setEnabled(true);

            // IDs are added in the order banner, interstitial, rewarded; a null argument is added
            // as is, since ArrayList accepts null.
            final List<String> adUnitIds = new ArrayList<>();
            adUnitIds.add(bannerAdUnitId);
            adUnitIds.add(interstitialAdUnitId);
            adUnitIds.add(rewardedAdUnitId);
            appLovinSdkSettings.setInitializationAdUnitIds( adUnitIds );
            termsAndPrivacyPolicyFlowSettings.setPrivacyPolicyUri(Uri.parse("https://www.game-studio.example/privacy-policy/"));

            this.sdk = AppLovinSdk.getInstance(appLovinSdkSettings, context);
            this.sdk.setMediationProvider( "max" );
            // The lambda runs only when initialisation completes, so initialize_sdk returns before
            // any ad object exists; the configuration argument is not used.
            sdk.initializeSdk(configuration ->
            {
                logIfDebug("STUDIO_APPLOVIN", "ads_initialized");

                //create these entity here so we can be sure that they were initialized after the ad sdk
                Activity activity = ApplicationInfo.activity;
                // A single listener instance is shared by all three ad formats.
                adRevenueListener = new IsCoolMaxAdRevenueListener();

                rewardedAd = new RewardedAd();
                rewardedAd.createRewardedAd(activity, rewardedAdUnitId, rewardedAmazonAdSlotId, adRevenueListener, this);

                interstitialAd = new InterstitialAd();
                interstitialAd.createInterstitialAd(activity, interstitialAdUnitId, interstitialAmazonAdSlotId, adRevenueListener, this);

                bannerAd = new BannerAd();
                bannerAd.createBannerAd(activity, bannerAdUnitId, bannerAmazonAdSlotId, amazonBannerPlacementId, adRevenueListener, this);

                //we need to initialize the amazon part here as well
                com.amazon.device.ads.AdRegistration.getInstance(amazonAppID, context);
                // Amazon is set up with the MAX network info, MRAID versions 1.0 to 3.0 and a
                // custom MRAID policy, after the ad wrappers were already created.
                com.amazon.device.ads.AdRegistration.setAdNetworkInfo(new com.amazon.device.ads.DTBAdNetworkInfo(DTBAdNetwork.MAX));
                com.amazon.device.ads.AdRegistration.setMRAIDSupportedVersions(new String[] {"1.0", "2.0", "3.0"});
                com.amazon.device.ads.AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

                try
                {
                    // The inner try keeps a failure while notifying native code from escaping the
                    // SDK callback; only the exception message is logged.
                    callNativeCallback(thisPointer -> {
                        ad_initialized(thisPointer);
                        logIfDebug("STUDIO_APPLOVIN", "Callback called");
                    });
                }
                catch (Exception e) {
                    Log.e("STUDIO_APPLOVIN", "Error while emitting signal: " + e.getMessage());
                }
            });


            logIfDebug("STUDIO_APPLOVIN", "SDK initialized launched");
        } catch (Exception e) {
            // Only the message is logged, not the stack trace. If this path runs, sdk may stay
            // null, and then is_consent_concerned returns false.
            Log.e("STUDIO_APPLOVIN", "Error while initializing AppLovin SDK: " + e.getMessage());
        }
    }

    public void displayMediationDebugger()
    {
        try {
            logIfDebug("STUDIO_APPLOVIN", "displayMediationDebugger called");
            // Uses the default SDK instance rather than the sdk field, so this does not depend on
            // initialize_sdk having assigned it.
            AppLovinSdk.getInstance(ApplicationInfo.applicationContext).showMediationDebugger();
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while displaying mediation debugger: " + e.getMessage());
        }
    }

    //Rewarded
    public void load_rewarded()
    {
        try {
            logIfDebug("STUDIO_APPLOVIN", "load_rewarded called");
            // Called before initialisation has finished, this reports a load failure to native
            // code and returns without loading.
            if (rewardedAd == null) {
                try {
                    callNativeCallback(thisPointer -> {
                        rewarded_ad_load_failed(thisPointer);
                        logIfDebug("STUDIO_APPLOVIN", "Callback called");
                    });
                } catch (Exception e) {
                    Log.e("STUDIO_APPLOVIN", "Error while emitting signal: " + e.getMessage());
                }
                return;
            }

            rewardedAd.load();
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while loading rewarded ad: " + e.getMessage());
        }
    }

    //Interstitial
    public void load_interstitial()
    {
        try {
            logIfDebug("STUDIO_APPLOVIN", "load_interstitial called");
            if (interstitialAd == null) {
                try {
                    callNativeCallback(thisPointer -> {
                        interstitial_ad_load_failed(thisPointer);
                        logIfDebug("STUDIO_APPLOVIN", "Callback called");
                    });
                } catch (Exception e) {
                    Log.e("STUDIO_APPLOVIN", "Error while emitting signal: " + e.getMessage());
                }
                return;
            }
            interstitialAd.load();
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while loading interstitial ad: " + e.getMessage());
        }
    }

    //Banner
    public void load_banner()
    {
        try {
            logIfDebug("STUDIO_APPLOVIN", "load_banner called");
            // Loading the banner calls the same show() as show_banner; the two methods differ only
            // in which failure callback fires when the banner is missing.
            if (bannerAd == null) {
                try {
                    callNativeCallback(thisPointer -> {
                        banner_ad_load_failed(thisPointer);
                        logIfDebug("STUDIO_APPLOVIN", "Callback called");
                    });
                } catch (Exception e) {
                    Log.e("STUDIO_APPLOVIN", "Error while emitting signal: " + e.getMessage());
                }
                return;
            }
            bannerAd.show();
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while loading banner ad: " + e.getMessage());
        }
    }

    //Rewarded
    public void show_rewarded(String placement)
    {
        try {
            logIfDebug("STUDIO_APPLOVIN", "show_rewarded called");
            if (rewardedAd == null) {
                try {
                    callNativeCallback(thisPointer -> {
                        rewarded_ad_display_failed(thisPointer);
                        logIfDebug("STUDIO_APPLOVIN", "Callback called");
                    });
                } catch (Exception e) {
                    Log.e("STUDIO_APPLOVIN", "Error while emitting signal: " + e.getMessage());
                }
                return;
            }
            // The placement string is passed to the wrapper unchanged.
            rewardedAd.show(placement);
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while showing rewarded ad: " + e.getMessage());
        }
    }

    public boolean is_rewarded_ready()
    {
        try {
            // False when the ad is not created yet or not ready. An exception also yields false,
            // so callers cannot tell an error from "not ready".
            if (rewardedAd == null || !rewardedAd.isReady()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while checking if rewarded ad is ready: " + e.getMessage());
            return false;
        }
    }

    //Interstitial
    public void show_interstitial(String placement)
    {
        try {
            logIfDebug("STUDIO_APPLOVIN", "show_interstitial called");
            if (interstitialAd == null) {
                try {
                    callNativeCallback(thisPointer -> {
                        interstitial_ad_display_failed(thisPointer);
                        logIfDebug("STUDIO_APPLOVIN", "Callback called");
                    });
                } catch (Exception e) {
                    Log.e("STUDIO_APPLOVIN", "Error while emitting signal: " + e.getMessage());
                }
                return;
            }
            interstitialAd.show(placement);
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while showing interstitial ad: " + e.getMessage());
        }
    }

    //Banner
    public void show_banner()
    {
        try {
            logIfDebug("STUDIO_APPLOVIN", "show_banner called");
            if (bannerAd == null) {
                try {
                    callNativeCallback(thisPointer -> {
                        banner_ad_display_failed(thisPointer);
                        logIfDebug("STUDIO_APPLOVIN", "Callback called");
                    });
                } catch (Exception e) {
                    Log.e("STUDIO_APPLOVIN", "Error while emitting signal: " + e.getMessage());
                }
                return;
            }
            bannerAd.show();
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while showing banner ad: " + e.getMessage());
        }
    }

    public void hide_banner()
    {
        try {
            logIfDebug("STUDIO_APPLOVIN", "hide_banner called");
            if (bannerAd == null) {
                try {
                    callNativeCallback(thisPointer -> {
                        banner_ad_hide_failed(thisPointer);
                        logIfDebug("STUDIO_APPLOVIN", "Callback called");
                    });
                } catch (Exception e) {
                    Log.e("STUDIO_APPLOVIN", "Error while emitting signal: " + e.getMessage());
                }
                return;
            }
            bannerAd.hide();
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while hiding banner ad: " + e.getMessage());
        }
    }

    /**
     * True only when the SDK reports the GDPR consent geography; false for a null sdk, a null
     * configuration, any other geography or an exception.
     */
    public boolean is_consent_concerned()
    {
        try {
            if (sdk == null) {
                return false;
            }
            AppLovinSdkConfiguration configuration = sdk.getConfiguration();
            if (configuration == null) {
                return false;
            }
            return configuration.getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while checking if consent is concerned: " + e.getMessage());
            return false;
        }
    }

    public void update_consent()
    {
        try {
            logIfDebug("STUDIO_APPLOVIN", "update_consent called");
            // The CMP is shown only for concerned users; a null CMP service returns silently.
            // Errors from the flow are logged, and no native callback is sent for them.
            if (is_consent_concerned()) {
                AppLovinCmpService cmpService = sdk.getCmpService();
                if (cmpService == null) {
                    return;
                }

                cmpService.showCmpForExistingUser(ApplicationInfo.activity, error -> {
                    if (error != null) {
                        Log.e("STUDIO_APPLOVIN", "Error while showing CMP alert: " + error.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            Log.e("STUDIO_APPLOVIN", "Error while updating consent: " + e.getMessage());
        }
    }

    /**
     * These static methods are implemented in native code and take the pointer value that
     * callNativeCallback hands to its lambda. They are package-visible, so other classes in this
     * package can call them.
     */
    static native void ad_initialized(long thisPointer);
    //Banner
    static native void banner_ad_loaded(long thisPointer);
    static native void banner_ad_load_failed(long thisPointer);
    static native void banner_ad_clicked(long thisPointer);
    static native void banner_ad_display_failed(long thisPointer);
    static native void banner_ad_expanded(long thisPointer);
    static native void banner_ad_collapsed(long thisPointer);
    /**
     * hide_banner sends this when the banner has not been created yet.
     */
    static native void banner_ad_hide_failed(long thisPointer);
    //Interstitial
    static native void interstitial_ad_loaded(long thisPointer);
    static native void interstitial_ad_displayed(long thisPointer);
    static native void interstitial_ad_hidden(long thisPointer);
    static native void interstitial_ad_load_failed(long thisPointer);
    static native void interstitial_ad_clicked(long thisPointer);
    /**
     * show_interstitial sends this when the interstitial has not been created yet.
     */
    static native void interstitial_ad_display_failed(long thisPointer);
    //Rewarded
    static native void rewarded_ad_loaded(long thisPointer);
    static native void rewarded_ad_load_failed(long thisPointer);
    static native void rewarded_ad_clicked(long thisPointer);
    static native void rewarded_ad_displayed(long thisPointer);
    static native void rewarded_ad_hidden(long thisPointer);
    /**
     * show_rewarded sends this when the rewarded ad has not been created yet.
     */
    static native void rewarded_ad_display_failed(long thisPointer);
    static native void rewarded_ad_video_started(long thisPointer);
    static native void rewarded_ad_video_completed(long thisPointer);
    static native void rewarded_ad_user_rewarded(long thisPointer);

}
