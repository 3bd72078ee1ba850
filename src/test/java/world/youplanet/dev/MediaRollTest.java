/*
 * Tests the MediaRoll plugin against a fake media store built on TableProvider. It checks the
 * access level reported for each set of granted permissions, and that list asks for permission and
 * reports blocked when refused. It pages newest first by limit and offset, filters by kind and
 * album, and reports rotated photos with width and height swapped. It groups albums with counts
 * and covers, and serves thumbnails through the WebView client only for /_yp_roll paths on the
 * app's localhost origin.
 */
package world.youplanet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MediaRollTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Host setup: the media store with photos 1-3 and videos 4-5, two albums; newest is 5. */
    private static TableProvider mediaStore() throws Exception {
        // Registers the provider under the authority "media"; the column names are the ones
        // MediaStore uses, and each row also gets a file named after its id.
        TableProvider media = TableProvider.register("media", "media_type INTEGER, mime_type TEXT, date_modified INTEGER,"
                + " duration INTEGER, width INTEGER, height INTEGER, orientation INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, _display_name TEXT, relative_path TEXT, is_pending INTEGER");
        // Ids 1-3 are photos and 4-5 videos. date_modified is 100+id, so id 5 (105) is the newest
        // and lists come back 5,4,3,2,1. Only id 2 is rotated 90°. Odd ids 1,3,5 fall in album
        // "Odd" and even ids 2,4 in "Even".
        for (int id = 1; id <= 5; id++) {
            boolean video = id > 3;
            // media_type 1 and 3 are MediaStore's image and video types; duration is 2500 ms for
            // videos and null for photos.
            media.db.execSQL("INSERT INTO t (_id, media_type, mime_type, date_modified, duration, width, height,"
                    + " orientation, bucket_id, bucket_display_name) VALUES (?,?,?,?,?,?,?,?,?,?)", new Object[] {id,
                    video ? 3 : 1, video ? "video/mp4" : "image/jpeg", 100 + id, video ? 2500 : null, 400, 300,
                    id == 2 ? 90 : 0, id % 2 == 0 ? "b-even" : "b-odd", id % 2 == 0 ? "Even" : "Odd"});
            // A real 400×300 JPEG lies behind each row so the thumbnail path has an image to
            // decode.
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(media.files, String.valueOf(id)));
        }
        return media;
    }

    /**
     * Joins the item ids in their returned order, so "54" means item 5 then item 4.
     */
    private static String ids(JSONObject page) throws Exception {
        JSONArray items = page.getJSONArray("items");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.length(); i++) s.append(items.getJSONObject(i).getString("id"));
        return s.toString();
    }

    /**
     * Goes through PageHost.plugin, which waits up to 10 s for the answer, then returns only its
     * data object.
     */
    private static JSONObject data(PageHost host, String method, String options) throws Exception {
        return host.plugin("MediaRoll", method, options).getJSONObject("data");
    }

    @Test
    public void accessFollowsTheGrantedPermissions() throws Exception {
        PageHost host = PageHost.launch();
        // With nothing granted the plugin reports "none". Robolectric grants add up, so the last
        // check holds both permissions.
        assertEquals("none", data(host, "access", "{}").getString("access"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        assertEquals("partial", data(host, "access", "{}").getString("access"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals("full", data(host, "access", "{}").getString("access"));
    }

    @Test
    public void listAsksOnceThenPagesFiltersAndGroupsAlbums() throws Exception {
        mediaStore();
        PageHost host = PageHost.launch();
        // The call is only posted because list first asks for permission; the refusal below is
        // what lets it answer.
        String first = host.post("MediaRoll", "list", "{}");
        host.answerPermissions(false);
        // A refused list must still answer, with no items and blocked set, and albums then reports
        // a total of 0.
        JSONObject refused = host.answer(first, 1000).getJSONObject("data");
        assertEquals(0, refused.getJSONArray("items").length());
        assertTrue(refused.getBoolean("blocked"));
        assertEquals(0, data(host, "albums", "{}").getInt("total"));

        // request asks again; this time every permission it names is granted and the answer
        // reports "full".
        String request = host.post("MediaRoll", "request", "{}");
        host.answerPermissions(true);
        assertEquals("full", host.answer(request, 1000).getJSONObject("data").getString("access"));
        // With limit 2 the newest two, 5 and 4, come back. more is true and next is the offset for
        // the following page, 0+2 = 2.
        JSONObject page = data(host, "list", "{\"limit\":2}");
        assertEquals("54", ids(page));
        assertTrue(page.getBoolean("more"));
        assertEquals(2, page.getInt("next"));
        JSONObject video = page.getJSONArray("items").getJSONObject(0);
        assertEquals("video", video.getString("kind"));
        // The 2500 ms duration is reported in seconds: 2500 / 1000 = 2.5.
        assertEquals(2.5, video.getDouble("duration"), 0);
        // The thumb URL carries id 5, the default size s=320 and m=105, this row's date_modified;
        // k=v appears on this video's thumb.
        assertEquals("/_yp_roll/t/5?s=320&m=105&k=v", video.getString("thumb"));
        // From offset 4 only id 1 is left, so more is false and next is 4 + 1 item = 5.
        JSONObject last = data(host, "list", "{\"limit\":2,\"offset\":4}");
        assertEquals("1", ids(last));
        assertFalse(last.getBoolean("more"));
        assertEquals(5, last.getInt("next"));
        // Only photo 2 is in b-even. It is stored 400 wide with orientation 90, so its reported w
        // is the stored height, 300.
        JSONObject rotated = data(host, "list", "{\"kind\":\"photo\",\"album\":\"b-even\"}");
        assertEquals("2", ids(rotated));
        assertEquals(300, rotated.getJSONArray("items").getJSONObject(0).getInt("w"));

        // total counts all 5 items. The "Odd" album holds 1, 3 and 5, so its count is 3, and its
        // cover is the newest of them, id 5, at the requested size s=64.
        JSONObject albums = data(host, "albums", "{\"thumb\":64}");
        assertEquals(5, albums.getInt("total"));
        JSONObject odd = albums.getJSONArray("albums").getJSONObject(0);
        assertEquals("Odd", odd.getString("name"));
        assertEquals(3, odd.getInt("count"));
        assertEquals("/_yp_roll/t/5?s=64&m=105&k=v", odd.getString("cover"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbsAreServedToTheWebViewOnTheAppsOrigin() throws Exception {
        mediaStore();
        PageHost host = PageHost.launch();
        // Fetched through the client the app set on the WebView, as the page's own request for a
        // photo thumbnail would be.
        WebResourceResponse thumb = fetch(host, "https://localhost/_yp_roll/t/3?s=128&m=103");
        assertEquals(200, thumb.getStatusCode());
        assertEquals("image/jpeg", thumb.getMimeType());
        byte[] jpeg = thumb.getData().readAllBytes();
        // A JPEG begins with the bytes 0xFF 0xD8, which is checked instead of decoding the whole
        // image.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        // An id that is not a number gets a 404 answer instead of falling through to the network.
        assertEquals(404, fetch(host, "https://localhost/_yp_roll/t/x1").getStatusCode());
        // Called directly, RollThumbs answers null for another host or a path outside /_yp_roll,
        // and a null answer leaves the WebView to load the URL itself.
        RollThumbs thumbs = new RollThumbs(app, host.activity.getBridge());
        assertNull(thumbs.intercept(request("https://elsewhere.test/_yp_roll/t/3")));
        assertNull(thumbs.intercept(request("https://localhost/index.html")));
    }

    private static WebResourceResponse fetch(PageHost host, String url) {
        return shadowOf(host.webView()).getWebViewClient().shouldInterceptRequest(host.webView(), request(url));
    }

    /**
     * A bare GET that is not the main frame, has no headers and no gesture, enough for the
     * interception to read the URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
