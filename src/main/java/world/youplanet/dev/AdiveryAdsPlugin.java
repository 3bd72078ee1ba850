/*
 * Exposes Adivery rewarded, interstitial and native ads to a Capacitor web layer. Calls resolve
 * with a result object, and only a missing placementId is rejected. A play on an unloaded
 * placement waits in pendingShow while startLoad runs a load under a timeout. onLoaded then shows
 * the ad, and the close callback resolves the play through showing and starts loading the next ad.
 * Preload calls join a per-placement list that resolveLoad answers together, and native ads are
 * stored so later impression and click reports reach the same ad object.
 */
package world.youplanet.dev;

import android.os.Handler;
import android.os.Looper;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.AdiveryListener;
import com.adivery.sdk.AdiveryNativeCallback;
import com.adivery.sdk.NativeAd;
import com.adivery.sdk.networks.adivery.AdiveryNativeAd;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges Adivery rewarded, interstitial and native ads to Capacitor calls. Every map is keyed by
 * placementId. A key in timers means a load is in flight for that placement. Preload and play come
 * on the plugin thread, timeouts and load and close callbacks on the main thread, so each holds
 * the instance lock.
 */
@CapacitorPlugin(name = "AdiveryAds")
public class AdiveryAdsPlugin extends Plugin {

    /**
     * 12000 ms, i.e. 12 seconds before an unanswered load counts as no-fill.
     */
    private static final long LOAD_TIMEOUT_MS = 12000;
    /**
     * Static, so it survives new plugin instances and limits SDK setup to the first load in the
     * process.
     */
    private static boolean started = false;
    /** The loaded instance, which the process-wide listener reports to. */
    private static AdiveryAdsPlugin live;

    // placementId -> the play call waiting for the creative to be played out
    private final Map<String, PluginCall> showing = new HashMap<>();
    // placementId -> calls waiting for a preload result (grouped per placement)
    private final Map<String, List<PluginCall>> loading = new HashMap<>();
    // placementId -> live native ad so impression/click can be reported
    private final Map<String, AdiveryNativeAd> natives = new HashMap<>();
    // placementId -> gating play call waiting for a just-started load to resolve
    private final Map<String, PluginCall> pendingShow = new HashMap<>();
    // placementId -> no-fill timeout
    private final Map<String, Runnable> timers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // Clears waiting calls and cancels pending timeouts before this instance takes over the
        // global listener through live.
        showing.clear();
        loading.clear();
        pendingShow.clear();
        natives.clear();
        for (Runnable timeout : timers.values()) main.removeCallbacks(timeout);
        timers.clear();
        live = this;

        // Later instances skip configuration and listener registration and receive events only by
        // becoming live.
        if (started) return;
        started = true;

        Adivery.configure(getActivity().getApplication(), "YOUR_ADIVERY_APP_ID");

        Adivery.addGlobalListener(new AdiveryListener() {
            @Override
            public void onRewardedAdLoaded(String placementId) {
                live.onLoaded(placementId);
            }

            @Override
            public void onInterstitialAdLoaded(String placementId) {
                live.onLoaded(placementId);
            }

            @Override
            public void onRewardedAdClosed(String placementId, boolean isCompleted) {
                // Resolves the waiting play call with completed set to isCompleted, then starts
                // loading the next rewarded ad so a later play finds it ready.
                live.resolveShow(placementId, isCompleted, null);
                live.startLoad(placementId, true);
            }

            @Override
            public void onInterstitialAdClosed(String placementId) {
                // An interstitial close always reports completed true, then starts loading the
                // next interstitial.
                live.resolveShow(placementId, true, null);
                live.startLoad(placementId, false);
            }
        });
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", true);
        call.resolve(result);
    }

    @PluginMethod
    public synchronized void preload(PluginCall call) {
        String placementId = call.getString("placementId");
        if (placementId == null || placementId.isEmpty()) {
            call.reject("placementId is required");
            return;
        }

        // Already loaded: answers ready at once and starts no load.
        if (Adivery.isLoaded(placementId)) {
            JSObject result = new JSObject();
            result.put("ready", true);
            call.resolve(result);
            return;
        }

        List<PluginCall> calls = loading.get(placementId);
        if (calls == null) {
            calls = new ArrayList<>();
            loading.put(placementId, calls);
        }
        calls.add(call);
        // If a load is already in flight, startLoad returns at once and this call shares that
        // load's result.
        startLoad(placementId, isRewarded(call));
    }

    // Start a load if one isn't running and arm a no-fill timeout. Shared by
    // preload and the on-demand gating in play.
    private synchronized void startLoad(String placementId, boolean rewarded) {
        // A key in timers marks an in-flight load, which keeps to one load per placement.
        if (timers.containsKey(placementId)) return;

        // Runs on the main thread when no load event arrives in time. Waiting preloads get ready
        // false with "no-fill", and a gated play gets completed false.
        Runnable timeout = () -> {
            synchronized (this) {
                timers.remove(placementId);
                resolveLoad(placementId, false, "no-fill");

                PluginCall pending = pendingShow.remove(placementId);
                if (pending != null) {
                    resolveNow(pending, false, "no-fill");
                }
            }
        };
        timers.put(placementId, timeout);
        main.postDelayed(timeout, LOAD_TIMEOUT_MS);

        if (rewarded) {
            Adivery.prepareRewardedAd(getContext(), placementId);
        } else {
            Adivery.prepareInterstitialAd(getContext(), placementId);
        }
    }

    private synchronized void onLoaded(String placementId) {
        // Removing the timer ends the in-flight mark so a later startLoad can begin a new load. It
        // is null when no timer is armed.
        Runnable timeout = timers.remove(placementId);
        if (timeout != null) main.removeCallbacks(timeout);

        // resolve anyone waiting on a preload result
        resolveLoad(placementId, true, null);

        // if a play call is gating this load, show it now
        PluginCall pending = pendingShow.remove(placementId);
        if (pending == null) return;

        // Registered in showing before showAd so the close callback can find and resolve it.
        showing.put(placementId, pending);
        Adivery.showAd(placementId);
    }

    @PluginMethod
    public synchronized void play(PluginCall call) {
        String placementId = call.getString("placementId");
        if (placementId == null || placementId.isEmpty()) {
            call.reject("placementId is required");
            return;
        }

        // Only one play per placement is held. A second play gets completed false with
        // "already-showing", even while the first is still waiting on a load.
        if (showing.containsKey(placementId)) {
            resolveNow(call, false, "already-showing");
            return;
        }

        if (pendingShow.containsKey(placementId)) {
            resolveNow(call, false, "already-showing");
            return;
        }

        if (!Adivery.isLoaded(placementId)) {
            // Not ready: hold this gating call and load on demand. The creative
            // is shown once the load completes.
            pendingShow.put(placementId, call);
            // If a preload already started a load, this play waits on that same load and its
            // timeout.
            startLoad(placementId, isRewarded(call));
            return;
        }

        showing.put(placementId, call);
        Adivery.showAd(placementId);
    }

    @PluginMethod
    public void nativeAd(PluginCall call) {
        String placementId = call.getString("placementId");
        if (placementId == null || placementId.isEmpty()) {
            call.reject("placementId is required");
            return;
        }

        Adivery.requestNativeAd(getContext(), placementId, new AdiveryNativeCallback() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                // Only AdiveryNativeAd is stored and read. Any other ad type answers ok false with
                // "unsupported-ad-type".
                if (!(nativeAd instanceof AdiveryNativeAd)) {
                    resolveNative(call, null, "unsupported-ad-type");
                    return;
                }
                // Replaces any earlier native ad for the placement, so impressions and clicks go
                // to the latest one.
                natives.put(placementId, (AdiveryNativeAd) nativeAd);
                resolveNative(call, (AdiveryNativeAd) nativeAd, null);
            }

            @Override
            public void onAdLoadFailed(String reason) {
                resolveNative(call, null, reason);
            }
        });
    }

    private void resolveNative(PluginCall call, AdiveryNativeAd ad, String reason) {
        JSObject result = new JSObject();
        if (ad == null) {
            result.put("ok", false);
            // A missing reason defaults to "no-fill".
            result.put("reason", reason != null ? reason : "no-fill");
        } else {
            result.put("ok", true);
            result.put("headline", ad.getHeadline());
            result.put("description", ad.getDescription());
            result.put("advertiser", ad.getAdvertiser());
            result.put("cta", ad.getCallToAction());
            result.put("iconUrl", ad.getIconUrl());
            result.put("imageUrl", ad.getImageUrl());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void recordNativeImpression(PluginCall call) {
        // For an unknown or missing placementId nothing is recorded, but the call still resolves.
        AdiveryNativeAd ad = natives.get(call.getString("placementId"));
        if (ad != null) ad.recordImpression();
        call.resolve();
    }

    @PluginMethod
    public void recordNativeClick(PluginCall call) {
        AdiveryNativeAd ad = natives.get(call.getString("placementId"));
        if (ad != null) ad.recordClick();
        call.resolve();
    }

    // Determine the requested ad type; rewarded unless `rewarded: false` is passed.
    private boolean isRewarded(PluginCall call) {
        // A null from getBoolean also counts as rewarded.
        return !Boolean.FALSE.equals(call.getBoolean("rewarded", true));
    }

    /**
     * Called only with the instance lock held, from onLoaded and the timeout. Every queued call
     * gets the same result, and removing the list lets the next preload start a fresh one.
     */
    private void resolveLoad(String placementId, boolean ready, String reason) {
        List<PluginCall> calls = loading.remove(placementId);
        if (calls == null) return;

        for (PluginCall call : calls) {
            JSObject result = new JSObject();
            result.put("ready", ready);
            if (reason != null) result.put("reason", reason);
            call.resolve(result);
        }
    }

    private synchronized void resolveShow(String placementId, boolean completed, String reason) {
        PluginCall call = showing.remove(placementId);
        // A close with no waiting play call for the placement is ignored.
        if (call == null) return;
        resolveNow(call, completed, reason);
    }

    /**
     * The play result always carries completed, and carries reason only when one is given.
     */
    private void resolveNow(PluginCall call, boolean completed, String reason) {
        JSObject result = new JSObject();
        result.put("completed", completed);
        if (reason != null) {
            result.put("reason", reason);
        }
        call.resolve(result);
    }
}
