/* Stand-in for AppLovin's AppLovinSdkSettings: what the SDK is initialized with. */
package com.applovin.sdk;

import java.util.List;
import java.util.TreeMap;

public final class AppLovinSdkSettings {
    final TreeMap<String, String> extraParameters = new TreeMap<>();
    final AppLovinTermsAndPrivacyPolicyFlowSettings termsFlow = new AppLovinTermsAndPrivacyPolicyFlowSettings();
    List<String> initializationAdUnitIds = List.of();

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsFlow;
    }

    public void setInitializationAdUnitIds(List<String> adUnitIds) {
        initializationAdUnitIds = List.copyOf(adUnitIds);
    }
}
