package world.youplanet.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void micPermissionIsCheckedAndRequested() throws Exception {
        PageHost host = PageHost.launch();
        assertEquals("prompt", host.plugin("MicPermission", "checkPermissions", "{}").getJSONObject("data").getString("microphone"));
        String denied = host.post("MicPermission", "requestPermissions", "{}");
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        host.answerPermissions(false);
        assertEquals("denied", host.answer(denied, 1000).getJSONObject("data").getString("microphone"));
        String granted = host.post("MicPermission", "requestPermissions", "{}");
        host.answerPermissions(true);
        assertEquals("granted", host.answer(granted, 1000).getJSONObject("data").getString("microphone"));
    }

    @Test
    public void gestureExclusionSetsAndClearsTheEdges() throws Exception {
        PageHost host = PageHost.launch();
        host.webView().layout(0, 0, 320, 470);
        host.plugin("GestureExclusion", "set", "{\"on\":true}");
        List<Rect> rects = host.webView().getSystemGestureExclusionRects();
        int zone = Math.round(32 * app.getResources().getDisplayMetrics().density);
        int width = host.webView().getWidth();
        assertEquals(2, rects.size());
        assertEquals(new Rect(0, 0, zone, host.webView().getHeight()), rects.get(0));
        assertEquals(new Rect(width - zone, 0, width, host.webView().getHeight()), rects.get(1));
        host.plugin("GestureExclusion", "set", "{\"on\":false}");
        assertTrue(host.webView().getSystemGestureExclusionRects().isEmpty());
    }

    /** An APK's tail: a signing block with one pair (its length field, id, value), an empty CD, the EOCD. */
    private static byte[] apk(int pairLength, int id, String value) {
        byte[] v = value.getBytes();
        long blockSize = 12 + v.length + 8 + 16;
        ByteBuffer b = ByteBuffer.allocate((int) (8 + blockSize + 22)).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(blockSize).putLong(pairLength).putInt(id).put(v).putLong(blockSize).put("APK Sig Block 42".getBytes());
        int cd = b.position();
        b.putInt(0x06054b50).putInt(0).putInt(0).putInt(0).putInt(cd).putShort((short) 0);
        return b.array();
    }

    @Test
    public void installStampReadsTheSigningBlock() throws Exception {
        PageHost host = PageHost.launch();
        File file = new File(app.getCacheDir(), "base.apk");
        host.activity.getApplicationInfo().sourceDir = file.getPath();
        String[] stamps = {"stamp-2026", null, null};
        int[][] pairs = {{14, 0x79706C31}, {14, 0x12345678}, {999, 0x79706C31}};
        for (int i = 0; i < stamps.length; i++) {
            Files.write(file.toPath(), apk(pairs[i][0], pairs[i][1], "stamp-2026"));
            assertEquals(stamps[i], host.plugin("InstallStamp", "get", "{}").getJSONObject("data").optString("stamp", null));
        }
        Files.write(file.toPath(), new byte[64]);
        assertFalse(host.plugin("InstallStamp", "get", "{}").getJSONObject("data").has("stamp"));
    }

    private static void install(String pkg, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void imageShareSharesTextAndSaves() throws Exception {
        PageHost host = PageHost.launch();
        shadowOf(app).checkActivities(true);
        install("org.telegram.messenger", new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage("org.telegram.messenger"));
        install("android", new Intent(Intent.ACTION_CHOOSER));
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        String data = Base64.encodeToString(image, Base64.NO_WRAP);
        String[][] cases = {{"telegram", "app"}, {"whatsapp", "chooser-fallback"}, {"other", "chooser"}};
        for (String[] c : cases) {
            JSONObject shared = host.plugin("ImageShare", "share", "{\"data\":\"" + data + "\",\"name\":\"my card.jpg\",\"text\":\"hi\",\"target\":\"" + c[0] + "\"}");
            assertEquals(c[1], shared.getJSONObject("data").getString("via"));
            Intent started = shadowOf(app).getNextStartedActivity();
            Intent send = c[1].equals("app") ? started : started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals("world.youplanet.dev.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());
            assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        assertArrayEquals(image, Files.readAllBytes(new File(app.getCacheDir(), "share/my_card.jpg").toPath()));
        assertEquals("no data", host.plugin("ImageShare", "share", "{}").getJSONObject("error").getString("message"));

        host.plugin("ImageShare", "shareText", "{\"text\":\"see this\"}");
        assertEquals("see this", shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("no text", host.plugin("ImageShare", "shareText", "{\"text\":\"\"}").getJSONObject("error").getString("message"));

        TableProvider media = TableProvider.register("media", "_display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER");
        assertTrue(host.plugin("ImageShare", "save", "{\"data\":\"" + data + "\"}").getJSONObject("data").getBoolean("saved"));
        try (Cursor c = media.db.rawQuery("SELECT _id, _display_name, relative_path, is_pending FROM t", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("youplanet.jpg", c.getString(1));
            assertEquals("Pictures/YouPlanet", c.getString(2));
            assertEquals(0, c.getInt(3));
            assertArrayEquals(image, Files.readAllBytes(new File(media.files, c.getString(0)).toPath()));
        }
        assertFalse(host.plugin("ImageShare", "save", "{}").getJSONObject("data").getBoolean("saved"));
    }
}
