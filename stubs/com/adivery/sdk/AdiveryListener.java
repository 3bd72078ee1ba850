/* Stand-in for the Adivery ad SDK's global listener (see Adivery). */
package com.adivery.sdk;

public abstract class AdiveryListener {
    public void onRewardedAdLoaded(String placementId) {}

    public void onInterstitialAdLoaded(String placementId) {}

    public void onRewardedAdClosed(String placementId, boolean isCompleted) {}

    public void onInterstitialAdClosed(String placementId) {}
}
