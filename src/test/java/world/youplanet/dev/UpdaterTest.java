/*
 * Tests the YpUpdater plugin's install call and the UpdateRelaunchReceiver under Robolectric. The
 * first test serves fixed bytes from a local HTTP server, calls install through PageHost, and
 * checks three things: the bytes saved as update.apk beside the marker, the marker file, and a
 * started view intent for a package archive with a file-provider URI and read permission. It then
 * checks a failed download and a call with no url. The second test creates the marker itself and
 * sends broadcasts straight to the receiver, checking that only the own-package-replaced action,
 * with the marker present, consumes it and relaunches MainActivity.
 */
package world.youplanet.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The marker sits in the updates folder of the app's external files directory, and the test
     * expects the download beside it as update.apk.
     */
    private final File marker = new File(app.getExternalFilesDir(null), "updates/" + UpdateRelaunchReceiver.MARKER);

    @Test
    public void installDownloadsMarksAndOpensTheInstaller() throws Exception {
        byte[] apk = "PK\3\4 not really an apk".getBytes();
        // Port 0 lets the system pick a free port, which is read back when building the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /app.apk has a handler, so the later /gone.apk request finds no context and cannot
        // download.
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            PageHost host = PageHost.launch();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            JSONObject done = host.plugin("YpUpdater", "install", "{\"url\":\"" + base + "/app.apk\"}");
            assertTrue(done.getJSONObject("data").getBoolean("started"));
            assertArrayEquals(apk, Files.readAllBytes(new File(marker.getParentFile(), "update.apk").toPath()));
            assertTrue(marker.exists());
            Intent installer = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("world.youplanet.dev.fileprovider", installer.getData().getAuthority());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            // The marker is removed first so the check after the failed install shows that a
            // failed download does not create it again.
            marker.delete();
            JSONObject missing = host.plugin("YpUpdater", "install", "{\"url\":\"" + base + "/gone.apk\"}");
            assertFalse(missing.getBoolean("success"));
            assertFalse(marker.exists());
            // An empty argument object is rejected with this exact message in the error object.
            assertEquals("url is required", host.plugin("YpUpdater", "install", "{}").getJSONObject("error").getString("message"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void relaunchesAfterTheUpdateOnlyWithTheMarker() throws Exception {
        UpdateRelaunchReceiver receiver = new UpdateRelaunchReceiver();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        // A package-replaced broadcast for any package must leave the marker in place.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertTrue(marker.exists());
        // Only the own-package-replaced action with the marker present deletes it, starts
        // MainActivity and posts the notification checked below.
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertFalse(marker.exists());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("updates_v1", shadowOf(nm).getNotification(90210).getChannelId());

        // The earlier notification is cancelled so the count of zero below reflects only the next
        // broadcast.
        nm.cancelAll();
        // The marker is already gone, so this broadcast must start no activity and post nothing.
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(nm).size());
    }
}
