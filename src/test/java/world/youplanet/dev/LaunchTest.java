/*
 * Covers what a launch of MainActivity leaves in place, driven through PageHost. The bridge
 * plugins must be registered, the messages notification channel must exist and the status bar must
 * get dark icons. The splash must hold each frame until YPBoot.ready, setChromeColor must ignore
 * text it cannot parse, and the action queue must start empty. A restored launch or one from
 * history must swap a VIEW intent for MAIN. The decor view should take the system-bar inset as
 * padding with an older WebView user agent or when an extra forces it.
 */
package world.youplanet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchRegistersPluginsHoldsSplashAndBootsThePage() throws Exception {
        PageHost host = PageHost.launch();
        // Each name must resolve through the bridge, and the name is passed as the assertion
        // message so a failure says which plugin is missing.
        for (String plugin : new String[] {"MicPermission", "EmojiPanel", "VoiceSession", "MediaRoll",
                "GestureExclusion", "ContactPick", "ClipboardRead", "InstallStamp", "ImageShare",
                "TapsellAds", "AdiveryAds", "YpUpdater", "PushNotifications"}) {
            assertNotNull(plugin, host.activity.getBridge().getPlugin(plugin));
        }
        assertNotNull(host.activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(YpChannels.MESSAGES));

        View content = host.activity.findViewById(android.R.id.content);
        // Edge-to-edge: the page draws behind the bars, dark icons on the light status bar.
        assertTrue(WindowCompat.getInsetsController(host.activity.getWindow(), content).isAppearanceLightStatusBars());
        // The splash cancels each draw (dispatchOnPreDraw answers true) until the page is ready.
        assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());
        // YPBoot.ready takes no arguments; after it dispatchOnPreDraw answers false, so frames are
        // drawn again.
        host.call("YPBoot", "ready", new JSONArray());
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());

        host.call("YPBoot", "setChromeColor", new JSONArray().put("#1e90ff"));
        // "#1e90ff" becomes 0xff1e90ff: the same RGB with full alpha, set on the decor view as a
        // ColorDrawable.
        assertEquals(0xff1e90ff, ((ColorDrawable) host.activity.getWindow().getDecorView().getBackground()).getColor());
        // Text that is not a colour must leave the previous background as it was rather than reset
        // it.
        host.call("YPBoot", "setChromeColor", new JSONArray().put("not a colour"));
        assertEquals(0xff1e90ff, ((ColorDrawable) host.activity.getWindow().getDecorView().getBackground()).getColor());
        // pendingActions answers with JSON text, so an empty queue compares as the string "[]".
        assertEquals("[]", host.call("YPBoot", "pendingActions", new JSONArray()));
    }

    @Test
    public void restoredOrHistoryLaunchWithAnotherActionBootsMain() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/chat/1"));
        // Each launch gets its own copy of the intent because launch sets the class name on the
        // intent it is given. A non-null Bundle makes this a restore, which must come up as MAIN.
        assertEquals(Intent.ACTION_MAIN, PageHost.launch(new Intent(view), new Bundle()).activity.getIntent().getAction());
        Intent history = new Intent(view).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // The history flag with no saved state must also fall back to MAIN.
        assertEquals(Intent.ACTION_MAIN, PageHost.launch(history, null).activity.getIntent().getAction());
        // A fresh launch without the flag keeps ACTION_VIEW, so the two cases above are what
        // change the action.
        assertEquals(Intent.ACTION_VIEW, PageHost.launch(new Intent(view), null).activity.getIntent().getAction());
    }

    @Test
    public void legacyInsetsPadOldWebViewsOrWhenForced() throws Exception {
        // The WebView version is taken from this default user agent; with version 141 and no
        // extra, no padding is expected.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 Chrome/141.0.7390.0 Mobile");
        assertEquals(0, paddingTop(PageHost.launch()));
        // The yp_force_legacy_insets extra must bring the 48 px padding back even with the version
        // 141 agent.
        assertEquals(48, paddingTop(PageHost.launch(new Intent(Intent.ACTION_MAIN).putExtra("yp_force_legacy_insets", true), null)));
        // The agent stays set across launches, so it is changed before the next launch; version
        // 139 must get the padding.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 Chrome/139.0.7258.94 Mobile");
        assertEquals(48, paddingTop(PageHost.launch()));
    }

    /**
     * Zeroes the decor padding first so nothing is left from layout, dispatches system-bar insets
     * of 48 at the top, then reads the top padding: 48 means the app's inset listener padded the
     * view and 0 means it left the insets to the page.
     */
    private static int paddingTop(PageHost host) {
        View decor = host.activity.getWindow().getDecorView();
        decor.setPadding(0, 0, 0, 0);
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 0)).build());
        return decor.getPaddingTop();
    }
}
