/* Stand-in for Amazon Publisher Services' DTBAdRequest: a bid request, written to the log (tag "APS"). It is answered on the main
   thread: with a bid when the app is registered and the device online, with an error otherwise. */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.impl.sdk.n_2;

import java.util.Arrays;

public class DTBAdRequest {
    private DTBAdSize[] sizes = {};

    public void setSizes(DTBAdSize... adSizes) {
        sizes = adSizes;
    }

    public void loadAd(DTBAdCallback callback) {
        boolean answered = AdRegistration.isInitialized() && n_2.isOnline(AdRegistration.context);
        Log.i("APS", "bid request " + Arrays.toString(sizes) + AdRegistration.settings() + (answered ? "" : " failed"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answered)
                callback.onSuccess(new DTBAdResponse());
            else
                callback.onFailure(new AdError(AdRegistration.isInitialized() ? "offline" : "not registered"));
        });
    }
}
