package world.youplanet.dev;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Excludes the left/right screen edges from Android's gesture-navigation
 * swipe by declaring them via setSystemGestureExclusionRects on the WebView,
 * so touches in those zones reach the page. set({ on: false }) clears the
 * exclusion again. No-op below API 29.
 */
@CapacitorPlugin(name = "GestureExclusion")
public class GestureExclusionPlugin extends Plugin {
    private static final int ZONE_DP = 32;

    @PluginMethod
    public void set(PluginCall call) {
        // A missing "on" reads as false, so set({}) clears the exclusion rather than enabling it.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        if (Build.VERSION.SDK_INT < 29) { call.resolve(); return; }
        // View calls must run on the UI thread; the call is resolved inside the runnable on every
        // path.
        getActivity().runOnUiThread(() -> {
            final View wv = getBridge().getWebView();
            if (wv == null) { call.resolve(); return; }
            if (!on) {
                wv.setSystemGestureExclusionRects(Collections.emptyList());
                call.resolve();
                return;
            }
            final List<Rect> rects = new ArrayList<>();
            final int w = wv.getWidth();
            final int h = wv.getHeight();
            // Converts the dp zone to pixels; e.g. 32 dp at density 2.75 gives 88 px per edge.
            final int z = Math.round(ZONE_DP * wv.getResources().getDisplayMetrics().density);
            rects.add(new Rect(0, 0, z, h));
            // Clamped at 0 so a WebView narrower than one zone, or not yet laid out (width 0),
            // never yields a negative left edge.
            rects.add(new Rect(Math.max(0, w - z), 0, w, h));
            wv.setSystemGestureExclusionRects(rects);
            call.resolve();
        });
    }
}
