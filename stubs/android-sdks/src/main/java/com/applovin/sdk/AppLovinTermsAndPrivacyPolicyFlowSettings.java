/* Stand-in for AppLovin's AppLovinTermsAndPrivacyPolicyFlowSettings: whether the first start shows the terms and privacy flow. */
package com.applovin.sdk;

import android.net.Uri;

public final class AppLovinTermsAndPrivacyPolicyFlowSettings {
    boolean enabled;
    Uri privacyPolicyUri;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPrivacyPolicyUri(Uri uri) {
        privacyPolicyUri = uri;
    }
}
