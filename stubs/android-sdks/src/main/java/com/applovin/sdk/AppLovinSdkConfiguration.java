/* Stand-in for AppLovin's AppLovinSdkConfiguration: what initialization found, here the user's consent geography. */
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    private final ConsentFlowUserGeography geography;

    AppLovinSdkConfiguration(ConsentFlowUserGeography geography) {
        this.geography = geography;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return geography;
    }
}
