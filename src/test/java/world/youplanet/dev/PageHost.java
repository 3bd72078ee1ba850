package world.youplanet.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Plays Android and the page around the app, for the tests and the start (PageRun): launches
 * MainActivity as Android does, calls the JavaScript interfaces the app adds to its WebView
 * (androidBridge, YPBoot) and reads back the scripts the app evaluated there.
 */
public final class PageHost {
    /** Every script the app evaluated in a WebView, in order. */
    static final List<String> SCRIPTS = new ArrayList<>();

    public final MainActivity activity;
    /**
     * Index into SCRIPTS of the first script no answer() has looked at yet.
     */
    private int read;
    /**
     * Counter behind the callback ids 1, 2, … of this host.
     */
    private int callbacks;

    private PageHost(MainActivity activity) {
        this.activity = activity;
    }

    public static PageHost launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), null);
    }

    /** Launches MainActivity with the intent, restored from the saved state when one is given. */
    public static PageHost launch(Intent intent, Bundle saved) throws Exception {
        // Robolectric has no WebView provider package, and every test gets new
        // folders while FileProvider keeps the roots it first read.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // SCRIPTS is static, so each launch starts it anew.
        SCRIPTS.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                intent.setClassName("world.youplanet.dev", MainActivity.class.getName()));
        PageHost host = new PageHost((saved == null ? controller.setup() : controller.setup(saved)).get());
        // The first frames: the window attaches and the splash starts holding them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idle();
        // Scripts evaluated while booting are skipped, so answer() sees only later ones.
        host.read = SCRIPTS.size();
        return host;
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Calls iface.method with the JSON array's values, runs the loopers and returns its result. */
    public Object call(String iface, String method, JSONArray args) throws Exception {
        Object target = ((ShadowWebView) shadowOf(webView())).getJavascriptInterface(iface);
        for (Method m : target.getClass().getMethods()) {
            // Matched by name and argument count only; the first public match is invoked, and a
            // type mismatch fails in invoke.
            if (m.getName().equals(method) && m.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                // A JSON null becomes a Java null.
                for (int i = 0; i < values.length; i++) values[i] = args.isNull(i) ? null : args.get(i);
                // Public methods of a non-public class still need this to be invoked by
                // reflection.
                m.setAccessible(true);
                Object result = m.invoke(target, values);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(iface + "." + method);
    }

    /** Posts a plugin call as the page's bridge does and returns its callback id. */
    public String post(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbacks);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
        call("androidBridge", "postMessage", new JSONArray().put(message.toString()));
        return id;
    }

    /** Posts a plugin call and returns its answer. */
    public JSONObject plugin(String plugin, String method, String options) throws Exception {
        // Waits up to 10 s; the result is null when no answer came.
        return answer(post(plugin, method, options), 10000);
    }

    /**
     * The next answer to the callback evaluated in the WebView ({"success":…,"data":…}), running
     * the loopers for up to waitMs while work on other threads finishes; null when none came.
     */
    public JSONObject answer(String id, long waitMs) throws Exception {
        long until = System.currentTimeMillis() + waitMs;
        String head = "window.Capacitor.fromNative(";
        while (true) {
            idle();
            for (; read < SCRIPTS.size(); read++) {
                String s = SCRIPTS.get(read);
                if (!s.startsWith(head)) continue;
                // Strips the call wrapper and its closing parenthesis, leaving the JSON argument.
                JSONObject o = new JSONObject(s.substring(head.length(), s.length() - 1));
                // Answers for other ids that are read past are consumed and never returned, so
                // wait for answers in the order they arrive.
                if (id.equals(o.getString("callbackId"))) {
                    // The return skips the loop's increment, so step past the match here.
                    read++;
                    return o;
                }
            }
            // Checked after a scan, so scripts that arrived by the deadline are still seen.
            if (System.currentTimeMillis() > until) return null;
            Thread.sleep(10);
        }
    }

    /** Android answers the app's last permission request, granting or denying all it asked. */
    public void answerPermissions(boolean granted) {
        ShadowActivity shadow = shadowOf(activity);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granted in the app first, so checks made while handling the result already see the
        // permissions.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(asked);
        // Delivered as the result of the permission request activity, with the names and results
        // extras the androidx permission contract reads.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    /** Runs the background loopers, then the main one, until nothing is left to run now. */
    public static void idle() {
        // Several passes let work that one looper posts to another run too; only tasks due now
        // run, and whatever is still posted after five passes stays queued.
        for (int pass = 0; pass < 5; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records each script the app evaluates; keeps the frame the provider would. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @RealObject
        private WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Sets the frame as a plain View does, so the WebView gets real bounds.
            return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left),
                    ClassParameter.from(int.class, top), ClassParameter.from(int.class, right),
                    ClassParameter.from(int.class, bottom));
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before the shadow handles it, keeping the order the app evaluated in.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider to give a ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings are offered.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }
}
