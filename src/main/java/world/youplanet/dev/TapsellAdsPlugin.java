/*
 * Capacitor plugin that gives JavaScript available, preload and play for rewarded or interstitial
 * ads, chosen per call by the rewarded option. preload stores the SDK's response id per zone in a
 * map. play removes that id, or requests a fresh ad when none is stored, then shows the ad with a
 * listener. The listener resolves the call on close or error, then requests the next ad for the
 * zone back into the map. The SDK is initialised in load only on the first load in the process.
 */
package world.youplanet.dev;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusInitListener;
import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Tapsell Plus rewarded and interstitial ads.
 *
 * preload() requests an ad for a zone and keeps its response id; play() shows the
 * cached ad, or requests one first when nothing is cached. A rewarded ad only counts
 * as completed when onRewarded() fired.
 */
@CapacitorPlugin(name = "TapsellAds")
public class TapsellAdsPlugin extends Plugin {

  /**
   * Static, so initialisation runs once per process even if the plugin instance is created again.
   */
  private static boolean started;

  // zoneId -> responseId the SDK handed back
  private final Map<String, String> cached = new HashMap<>();

  @Override
  public void load() {
    if (started) return;
    started = true;
    // Both init callbacks are empty; ad requests go ahead whatever the init result.
    TapsellPlus.initialize(
      getContext(),
      "TAPSELL_APP_ID_PLACEHOLDER",
      new TapsellPlusInitListener() {
        @Override
        public void onInitializeSuccess(AdNetworks networks) {}

        @Override
        public void onInitializeFailed(AdNetworks networks, AdNetworkError error) {}
      }
    );
  }

  @PluginMethod
  public void available(PluginCall call) {
    JSObject out = new JSObject();
    // Always reports true; initialisation state is not checked.
    out.put("available", true);
    call.resolve(out);
  }

  @PluginMethod
  public void preload(PluginCall call) {
    String zoneId = call.getString("zoneId");
    if (zoneId == null || zoneId.isEmpty()) {
      call.reject("zoneId is required");
      return;
    }
    // A zone that already holds a response id answers ready at once; the rewarded flag of this
    // call is not compared with the stored ad's kind.
    if (cached.containsKey(zoneId)) {
      JSObject out = new JSObject();
      out.put("ready", true);
      call.resolve(out);
      return;
    }
    request(zoneId, rewardedFlag(call), new AdRequestCallback() {
      @Override
      public void response(TapsellPlusAdModel model) {
        cached.put(zoneId, model.getResponseId());
        JSObject out = new JSObject();
        out.put("ready", true);
        call.resolve(out);
      }
      @Override
      public void error(String message) {
        // Resolves rather than rejects: the caller gets ready = false with the reason.
        JSObject out = new JSObject();
        out.put("ready", false);
        out.put("reason", message);
        call.resolve(out);
      }
    });
  }

  @PluginMethod
  public void play(PluginCall call) {
    String zoneId = call.getString("zoneId");
    if (zoneId == null || zoneId.isEmpty()) {
      call.reject("zoneId is required");
      return;
    }
    boolean rewarded = rewardedFlag(call);
    // Removing the id means each stored ad is shown at most once; onClosed refills the zone.
    String responseId = cached.remove(zoneId);
    if (responseId != null) {
      show(call, zoneId, responseId, rewarded);
    } else {
      // Nothing cached: request an ad now and show it when it arrives.
      request(zoneId, rewarded, new AdRequestCallback() {
        @Override
        public void response(TapsellPlusAdModel model) {
          show(call, zoneId, model.getResponseId(), rewarded);
        }
        @Override
        public void error(String message) {
          resolveShown(call, false, message);
        }
      });
    }
  }

  private void request(String zoneId, boolean rewarded, AdRequestCallback callback) {
    if (rewarded) {
      TapsellPlus.requestRewardedVideoAd(getActivity(), zoneId, callback);
    } else {
      TapsellPlus.requestInterstitialAd(getActivity(), zoneId, callback);
    }
  }

  private void show(PluginCall call, String zoneId, String responseId, boolean rewarded) {
    AdShowListener listener = new AdShowListener() {
      // One listener per show, so this flag starts false for every ad shown.
      private boolean earned = false;

      @Override
      public void onOpened(TapsellPlusAdModel model) {}

      @Override
      public void onRewarded(TapsellPlusAdModel model) {
        earned = true;
      }

      @Override
      public void onClosed(TapsellPlusAdModel model) {
        // An interstitial counts once closed; a rewarded one only when onRewarded fired.
        resolveShown(call, rewarded ? earned : true, null);
        // Preload the next ad for this zone.
        request(zoneId, rewarded, new AdRequestCallback() {
          @Override
          public void response(TapsellPlusAdModel next) {
            // Stored only on success; after a failed refill the next play requests an ad on
            // demand.
            cached.put(zoneId, next.getResponseId());
          }
          @Override
          public void error(String message) {}
        });
      }

      @Override
      public void onError(TapsellPlusErrorModel error) {
        // SDK show errors resolve with completed false and the SDK message.
        resolveShown(call, false, error.getErrorMessage());
      }
    };
    if (rewarded) {
      TapsellPlus.showRewardedVideoAd(getActivity(), responseId, listener);
    } else {
      TapsellPlus.showInterstitialAd(getActivity(), responseId, listener);
    }
  }

  private boolean rewardedFlag(PluginCall call) {
    // getBoolean defaults to true, so only an explicit false selects an interstitial: missing
    // gives true, false gives false.
    return !Boolean.FALSE.equals(call.getBoolean("rewarded", true));
  }

  /**
   * Every play outcome resolves rather than rejects, with completed and an optional reason.
   */
  private void resolveShown(PluginCall call, boolean completed, String reason) {
    JSObject out = new JSObject();
    out.put("completed", completed);
    if (reason != null) out.put("reason", reason);
    call.resolve(out);
  }
}
