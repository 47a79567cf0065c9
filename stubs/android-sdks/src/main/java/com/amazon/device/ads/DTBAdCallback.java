/* Stand-in for Amazon Publisher Services' DTBAdCallback: told of a bid request's outcome. */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
