package world.youplanet.dev;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.webkit.JavascriptInterface;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MainActivity extends BridgeActivity {

    // Set once the page has rendered its first content. The system-drawn
    // launch surface is held until then, then dissolves out.
    private volatile boolean webReady = false;

    // Safety cap: if the page never signals ready (JS error), drop the
    // launch surface anyway after this long rather than hang forever.
    private static final long BOOT_CAP_MS = 10000;
    private static final long EXIT_MS = 340;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On a restored instance or a launch from history with a non-MAIN
        // intent, replace the intent with a plain MAIN/LAUNCHER one so the
        // app boots fresh instead of replaying the old action.
        // This runs before super.onCreate so the bridge sees the new intent.
        if (savedInstanceState != null
                || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            final String a = getIntent().getAction();
            if (a != null && !Intent.ACTION_MAIN.equals(a)) {
                setIntent(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(this, MainActivity.class));
            }
        }

        // Plugins must be registered before super.onCreate, which creates the bridge that loads
        // them.
        registerPlugin(MicPermissionPlugin.class);
        registerPlugin(EmojiPanelPlugin.class);
        registerPlugin(VoiceSessionPlugin.class);
        registerPlugin(MediaRollPlugin.class);
        registerPlugin(GestureExclusionPlugin.class);
        registerPlugin(ContactPickPlugin.class);
        registerPlugin(ClipboardReadPlugin.class);
        registerPlugin(InstallStampPlugin.class);
        registerPlugin(ImageSharePlugin.class);
        registerPlugin(TapsellAdsPlugin.class);
        registerPlugin(AdiveryAdsPlugin.class);
        // Store purchasing, sign-in and update helpers.
        StoreBilling.register(this);
        StoreAuth.register(this);
        StoreUpdater.register(this);

        // Notification channels are created up-front.
        YpChannels.ensure(this);

        // Hold the cold-launch screen on the system splash until the web app
        // signals ready, then dissolve it out (fade + gentle scale) so the
        // web app appears seamlessly.
        final SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The condition is polled on the main thread, so webReady is volatile to see writes from
        // the JavaScript thread.
        splashScreen.setKeepOnScreenCondition(() -> !webReady);
        splashScreen.setOnExitAnimationListener(this::dissolve);

        super.onCreate(savedInstanceState);

        // Draw edge-to-edge; the WebView draws behind the status/nav bars.
        EdgeToEdge.enable(this);

        // Native safe-area padding for older WebViews (see LegacyWebViewInsets).
        LegacyWebViewInsets.install(this);

        // The page calls YPBoot.ready() when it has rendered its first
        // content and YPBoot.setChromeColor("#rrggbb") to paint the window
        // background in the current screen's color.
        getBridge().getWebView().addJavascriptInterface(new Object() {
            // Called on a JavaScript binder thread; it only flips the flag the splash condition
            // polls.
            @JavascriptInterface public void ready() { webReady = true; }
            // Returns the queued notification actions for the page to handle.
            @JavascriptInterface public String pendingActions() {
                return NotifyActionReceiver.drain(MainActivity.this);
            }
            // Posts the app's own notification from a JSON payload with a push's data keys; a
            // payload that isn't a JSON object posts nothing.
            @JavascriptInterface public void testNotification(String payload) {
                try {
                    final JSONObject json = new JSONObject(payload);
                    final Map<String, String> data = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        final String key = keys.next();
                        data.put(key, json.getString(key));
                    }
                    YpNotification.post(MainActivity.this, data);
                } catch (Exception ignored) { /* not a JSON object → no-op */ }
            }
            // JavaScript interface calls don't run on the main thread, so
            // hop to the main handler explicitly.
            @JavascriptInterface public void setChromeColor(String hex) {
                try {
                    // A null hex throws NullPointerException here, caught below like a malformed
                    // color.
                    final int color = Color.parseColor(hex.trim());
                    new Handler(Looper.getMainLooper()).post(() ->
                        getWindow().setBackgroundDrawable(
                            new ColorDrawable(color)));
                } catch (Exception ignored) { /* malformed color → no-op */ }
            }
        }, "YPBoot");

        // Safety cap so a JS failure can't strand the launch surface.
        new Handler(Looper.getMainLooper()).postDelayed(() -> webReady = true, BOOT_CAP_MS);
    }

    // Fade the launch surface away while the icon scales up, with an
    // ease-out curve so the hand-off to the web app stays gentle.
    private void dissolve(SplashScreenViewProvider provider) {
        final View root = provider.getView();
        final View icon = provider.getIconView();
        final PathInterpolator ease =
            new PathInterpolator(0.22f, 1f, 0.36f, 1f);
        // Icon scale and root fade share one duration and curve so they finish together.
        icon.animate().scaleX(1.35f).scaleY(1.35f)
            .setDuration(EXIT_MS).setInterpolator(ease).start();
        // The splash view is removed only when the fade ends; skipping remove leaves it over the
        // WebView.
        root.animate().alpha(0f).setDuration(EXIT_MS).setInterpolator(ease)
            .withEndAction(provider::remove).start();
    }
}
