/*
 * Stand-in for the Adivery ad SDK (no registry here serves it; ad services are not rebuilt).
 * It acts like a network that fills: a prepared placement is marked loaded later on the main
 * looper and the global listeners hear the loaded callback for its ad type; showing it closes it
 * completed and unloads it; a native request answers with a native ad built from the placement
 * id. Only a test's own setNoFill call makes it leave requests unanswered. No network, no UI.
 */
package com.adivery.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adivery.sdk.networks.adivery.AdiveryNativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Adivery {
    private static final List<AdiveryListener> listeners = new ArrayList<>();
    // placementId -> whether the loaded ad is rewarded
    private static final Map<String, Boolean> loaded = new HashMap<>();
    private static final Map<String, AdiveryNativeAd> natives = new HashMap<>();
    private static boolean noFill;

    private Adivery() {}

    public static void configure(Application application, String appId) {}

    public static void addGlobalListener(AdiveryListener listener) {
        listeners.add(listener);
    }

    public static boolean isLoaded(String placementId) {
        return loaded.containsKey(placementId);
    }

    public static void prepareRewardedAd(Context context, String placementId) {
        prepare(placementId, true);
    }

    public static void prepareInterstitialAd(Context context, String placementId) {
        prepare(placementId, false);
    }

    public static void showAd(String placementId) {
        post(() -> {
            Boolean rewarded = loaded.remove(placementId);
            if (rewarded == null) return;
            for (AdiveryListener listener : listeners) {
                if (rewarded) listener.onRewardedAdClosed(placementId, true);
                else listener.onInterstitialAdClosed(placementId);
            }
        });
    }

    public static void requestNativeAd(Context context, String placementId, AdiveryNativeCallback callback) {
        post(() -> {
            if (noFill) {
                callback.onAdLoadFailed("no-fill");
                return;
            }
            AdiveryNativeAd ad = new AdiveryNativeAd(placementId);
            natives.put(placementId, ad);
            callback.onAdLoaded(ad);
        });
    }

    /** For tests: with no fill, requests go unanswered (native requests fail). */
    public static void setNoFill(boolean on) {
        noFill = on;
    }

    /** For tests: the last native ad served for the placement. */
    public static AdiveryNativeAd servedNativeAd(String placementId) {
        return natives.get(placementId);
    }

    private static void prepare(String placementId, boolean rewarded) {
        post(() -> {
            if (noFill) return;
            loaded.put(placementId, rewarded);
            for (AdiveryListener listener : listeners) {
                if (rewarded) listener.onRewardedAdLoaded(placementId);
                else listener.onInterstitialAdLoaded(placementId);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
