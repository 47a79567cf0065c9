/* Stand-in for AppLovin MAX's MaxReward: the reward a watched rewarded ad grants. */
package com.applovin.mediation;

/**
 * Has no label or amount in this stub, unlike MAX's MaxReward, which gives both.
 */
public final class MaxReward {
}
