/*
 * Stand-in for the Tapsell Plus ad SDK (no registry here serves it; ad services are not rebuilt).
 * It acts like a network that fills: every request is answered later on the main looper with a
 * fresh response id, and showing an ad opens it, grants the reward when it is rewarded, then
 * closes it. Only a test's own failRequests call makes requests fail. No network, no UI.
 */
package ir.tapsell.plus;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ir.tapsell.plus.model.AdNetworks;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.util.HashMap;
import java.util.Map;

public final class TapsellPlus {
    // responseId -> whether the ad behind it is rewarded; an id is good for one show.
    private static final Map<String, Boolean> ads = new HashMap<>();
    private static int issued;
    private static String failure;

    private TapsellPlus() {}

    public static void initialize(Context context, String appId, TapsellPlusInitListener listener) {
        post(() -> listener.onInitializeSuccess(new AdNetworks()));
    }

    public static void requestRewardedVideoAd(Activity activity, String zoneId, AdRequestCallback callback) {
        request(zoneId, true, callback);
    }

    public static void requestInterstitialAd(Activity activity, String zoneId, AdRequestCallback callback) {
        request(zoneId, false, callback);
    }

    public static void showRewardedVideoAd(Activity activity, String responseId, AdShowListener listener) {
        show(responseId, true, listener);
    }

    public static void showInterstitialAd(Activity activity, String responseId, AdShowListener listener) {
        show(responseId, false, listener);
    }

    /** For tests: later requests fail with this message; null lets them fill again. */
    public static void failRequests(String message) {
        failure = message;
    }

    private static void request(String zoneId, boolean rewarded, AdRequestCallback callback) {
        post(() -> {
            if (failure != null) {
                callback.error(failure);
                return;
            }
            String responseId = zoneId + ":" + (++issued);
            ads.put(responseId, rewarded);
            callback.response(new TapsellPlusAdModel(responseId));
        });
    }

    private static void show(String responseId, boolean rewarded, AdShowListener listener) {
        post(() -> {
            TapsellPlusAdModel model = new TapsellPlusAdModel(responseId);
            Boolean kind = ads.remove(responseId);
            if (kind == null || kind != rewarded) {
                listener.onError(new TapsellPlusErrorModel("no ad to show for " + responseId));
                return;
            }
            listener.onOpened(model);
            if (rewarded) listener.onRewarded(model);
            listener.onClosed(model);
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
