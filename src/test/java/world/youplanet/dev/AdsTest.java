package world.youplanet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.networks.adivery.AdiveryNativeAd;

import ir.tapsell.plus.TapsellPlus;

import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @After
    public void fillAgain() {
        TapsellPlus.failRequests(null);
        Adivery.setNoFill(false);
    }

    private static JSONObject data(PageHost host, String plugin, String method, String options) throws Exception {
        return host.plugin(plugin, method, options).getJSONObject("data");
    }

    @Test
    public void tapsellPreloadsAndPlaysRewardedAndInterstitial() throws Exception {
        PageHost host = PageHost.launch();
        assertTrue(data(host, "TapsellAds", "preload", "{\"zoneId\":\"z1\"}").getBoolean("ready"));
        assertTrue(data(host, "TapsellAds", "play", "{\"zoneId\":\"z1\"}").getBoolean("completed"));
        assertTrue(data(host, "TapsellAds", "preload", "{\"zoneId\":\"z2\",\"rewarded\":false}").getBoolean("ready"));
        assertTrue(data(host, "TapsellAds", "play", "{\"zoneId\":\"z2\",\"rewarded\":false}").getBoolean("completed"));
        // Nothing cached: play requests an ad, then shows it.
        assertTrue(data(host, "TapsellAds", "play", "{\"zoneId\":\"z3\"}").getBoolean("completed"));
    }

    @Test
    public void tapsellFailuresAndMissingZone() throws Exception {
        PageHost host = PageHost.launch();
        TapsellPlus.failRequests("No fill");
        JSONObject preload = data(host, "TapsellAds", "preload", "{\"zoneId\":\"z4\"}");
        assertFalse(preload.getBoolean("ready"));
        assertEquals("No fill", preload.getString("reason"));
        JSONObject play = data(host, "TapsellAds", "play", "{\"zoneId\":\"z4\"}");
        assertFalse(play.getBoolean("completed"));
        assertEquals("No fill", play.getString("reason"));
        JSONObject missing = host.plugin("TapsellAds", "play", "{}");
        assertFalse(missing.getBoolean("success"));
        assertEquals("zoneId is required", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void adiveryPreloadsPlaysAndLoadsOnDemand() throws Exception {
        PageHost host = PageHost.launch();
        assertTrue(data(host, "AdiveryAds", "preload", "{\"placementId\":\"p1\"}").getBoolean("ready"));
        assertTrue(data(host, "AdiveryAds", "play", "{\"placementId\":\"p1\"}").getBoolean("completed"));
        // Not loaded: the play call is held, the ad loads and is shown.
        assertTrue(data(host, "AdiveryAds", "play", "{\"placementId\":\"p2\",\"rewarded\":false}").getBoolean("completed"));
        JSONObject missing = host.plugin("AdiveryAds", "preload", "{}");
        assertEquals("placementId is required", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void adiveryWithoutFillTimesOutAndRefusesASecondPlay() throws Exception {
        PageHost host = PageHost.launch();
        Adivery.setNoFill(true);
        String preload = host.post("AdiveryAds", "preload", "{\"placementId\":\"p3\"}");
        String play = host.post("AdiveryAds", "play", "{\"placementId\":\"p3\"}");
        assertNull(host.answer(play, 0));
        JSONObject second = data(host, "AdiveryAds", "play", "{\"placementId\":\"p3\"}");
        assertEquals("already-showing", second.getString("reason"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        JSONObject ready = host.answer(preload, 0).getJSONObject("data");
        assertFalse(ready.getBoolean("ready"));
        assertEquals("no-fill", ready.getString("reason"));
        JSONObject shown = host.answer(play, 0).getJSONObject("data");
        assertFalse(shown.getBoolean("completed"));
        assertEquals("no-fill", shown.getString("reason"));
    }

    @Test
    public void adiveryNativeAdGivesFieldsAndRecordsImpressionAndClick() throws Exception {
        PageHost host = PageHost.launch();
        JSONObject ad = data(host, "AdiveryAds", "nativeAd", "{\"placementId\":\"n1\"}");
        assertTrue(ad.getBoolean("ok"));
        AdiveryNativeAd served = Adivery.servedNativeAd("n1");
        assertEquals(served.getHeadline(), ad.getString("headline"));
        assertEquals(served.getCallToAction(), ad.getString("cta"));
        assertEquals(served.getImageUrl(), ad.getString("imageUrl"));
        host.plugin("AdiveryAds", "recordNativeImpression", "{\"placementId\":\"n1\"}");
        host.plugin("AdiveryAds", "recordNativeClick", "{\"placementId\":\"n1\"}");
        assertEquals(1, served.getImpressions());
        assertEquals(1, served.getClicks());
    }
}
