package world.youplanet.dev;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Legacy safe-area fallback.
 *
 * On WebViews older than WEBVIEW_WITH_SAFE_AREA_FIX the decor view is padded
 * natively by the system-bar and display-cutout insets, and those insets are
 * consumed so they don't reach the WebView. On newer WebViews this does
 * nothing and the page handles the safe area itself.
 */
final class LegacyWebViewInsets {

    // Lowest WebView major version that does not need the native padding.
    private static final int WEBVIEW_WITH_SAFE_AREA_FIX = 140;

    private static final String UA_MARKER = "Chrome/";
    // Boolean launch-intent extra that forces the padding on.
    private static final String FORCE_EXTRA = "yp_force_legacy_insets";

    private LegacyWebViewInsets() {}

    static void install(Activity activity) {
        // 0 means the version could not be read, which always enables the padding.
        final int wv = webViewMajorVersion(activity);
        final boolean forced = activity.getIntent().getBooleanExtra(FORCE_EXTRA, false);
        if (!forced && wv >= WEBVIEW_WITH_SAFE_AREA_FIX) return;

        Log.i("YpInsets", "legacy safe-area padding ON (webview=" + wv
                + ", forced=" + forced + ")");
        final View decor = activity.getWindow().getDecorView();

        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
            // Cutout is included so a notch in landscape also pads the side edge.
            final Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            // Pad the decor view so content stays clear of the notch /
            // status bar / nav bar, on all edges.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consume what we handled so it isn't applied again further down.
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout(),
                            Insets.of(0, 0, 0, 0))
                    .build();
        });
    }

    // Parses the major version out of the WebView's default user-agent.
    // Any failure → 0 → treated as pre-fix → native padding.
    private static int webViewMajorVersion(Activity activity) {
        try {
            final String ua = WebSettings.getDefaultUserAgent(activity);
            final int at = ua.indexOf(UA_MARKER);
            // A user agent without "Chrome/" counts as pre-fix.
            if (at < 0) return 0;
            int end = at + UA_MARKER.length();
            int major = 0;
            // Reads only the leading digits, e.g. "Chrome/139.0.7258.94" gives 139.
            while (end < ua.length() && Character.isDigit(ua.charAt(end))) {
                major = major * 10 + (ua.charAt(end) - '0');
                end++;
            }
            return major;
        } catch (Exception e) {
            return 0;
        }
    }
}
