/* Stand-in for the Adivery ad SDK's native ad callback (see Adivery). */
package com.adivery.sdk;

public abstract class AdiveryNativeCallback {
    public abstract void onAdLoaded(NativeAd nativeAd);

    public abstract void onAdLoadFailed(String reason);
}
