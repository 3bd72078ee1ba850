/*
 * Exposes the device's MediaStore photos and videos to the web layer as paged item lists and as
 * per-bucket album summaries. Every response is built on state(), which recomputes the access
 * level from the live permission grants, so each answer carries the current access alongside its
 * data. list() may stop to show the permission dialog and resume in listAfterPermission, while
 * albums() reads only when access is already held. Both use where() to build the selection and
 * query() to run a newest-first query. Both build thumbnail paths with thumbUrl(), and the WebView
 * client installed in load() hands those paths to RollThumbs.
 */
package world.youplanet.dev;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "MediaRoll" — read the device's media roll (MediaStore), with in-process
 * thumbnail URLs, behind the Android 14+ partial-access ladder.
 *
 * Permission ladder:
 *   • API 33+: READ_MEDIA_IMAGES / READ_MEDIA_VIDEO = full.
 *   • API 34+: READ_MEDIA_VISUAL_USER_SELECTED = "partial" — the picker may
 *     have granted only some photos; we NEVER claim full in that state.
 *   • API < 33: READ_EXTERNAL_STORAGE = full.
 *
 * Thumbnails: `thumbUrl` is RELATIVE (`/_yp_roll/t/{id}?s=..&m=..`) and is
 * served by RollThumbs through the WebView's request interception.
 */
@CapacitorPlugin(
    name = "MediaRoll",
    permissions = {
        @Permission(alias = MediaRollPlugin.MEDIA, strings = {
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO"
        }),
        @Permission(alias = MediaRollPlugin.PICKED, strings = {
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
        }),
        @Permission(alias = MediaRollPlugin.LEGACY, strings = {
            "android.permission.READ_EXTERNAL_STORAGE"
        })
    }
)
public class MediaRollPlugin extends Plugin {

    // These aliases name the permission groups declared in the annotation above; primary() and
    // aliases() pick among them by SDK level.
    static final String MEDIA = "media";
    static final String PICKED = "picked";
    static final String LEGACY = "legacy";

    /** Reported to the web layer as `v`. */
    private static final int VERSION = 3;
    /** Upper bound on the number of items returned in one page. */
    private static final int MAX = 400;
    // Default thumbnail size, sent as `s`, when a list() call gives no `thumb`; albums() uses 200
    // instead.
    private static final int THUMB = 320;

    // Created in load() and read by the WebView client installed there.
    private RollThumbs thumbs;

    @Override
    public void load() {
        // Assigned before the client is installed, so the overridden shouldInterceptRequest never
        // reads a null field.
        thumbs = new RollThumbs(getContext(), bridge);
        // Route our thumb paths through RollThumbs before Capacitor's own handling.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse r = thumbs.intercept(request);
                // A null from intercept passes the request on to Capacitor's own handling, so only
                // requests RollThumbs answers are diverted.
                return r != null ? r : super.shouldInterceptRequest(view, request);
            }
        });
    }

    // ── permission ladder ───────────────────────────────────────────────────

    private String level() {
        // On 33+ full is decided by the images grant alone; the video permission is not checked
        // here.
        if (Build.VERSION.SDK_INT >= 33) {
            if (has(Manifest.permission.READ_MEDIA_IMAGES)) return "full";
            // The user-selected permission exists only from 34, so on 33 the ladder falls straight
            // from full to none.
            if (Build.VERSION.SDK_INT >= 34 && has(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
                return "partial";
            return "none";
        }
        // Below 33 there is no partial state: the legacy grant gives full or none.
        return has(Manifest.permission.READ_EXTERNAL_STORAGE) ? "full" : "none";
    }

    private boolean has(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm)
            == PackageManager.PERMISSION_GRANTED;
    }

    // The alias whose state decides blocked() and fresh(); on 34+ it is still MEDIA, so the PICKED
    // state never affects those checks.
    private String primary() {
        return Build.VERSION.SDK_INT >= 33 ? MEDIA : LEGACY;
    }

    // On 34+ both aliases are requested in one call, so one dialog answer can leave either full or
    // partial access.
    private String[] aliases() {
        if (Build.VERSION.SDK_INT >= 34) return new String[] { MEDIA, PICKED };
        if (Build.VERSION.SDK_INT >= 33) return new String[] { MEDIA };
        return new String[] { LEGACY };
    }

    private boolean blocked(String access) {
        // Only true when nothing is held; a partial grant with MEDIA denied is reported as not
        // blocked.
        return "none".equals(access) && getPermissionState(primary()) == PermissionState.DENIED;
    }

    private boolean fresh() {
        // Only PROMPT counts; PROMPT_WITH_RATIONALE does not, so list() shows the dialog by itself
        // only in this state.
        return getPermissionState(primary()) == PermissionState.PROMPT;
    }

    private JSObject state() {
        String access = level();
        JSObject o = new JSObject();
        o.put("access", access);
        // True for both "full" and "partial".
        o.put("granted", !"none".equals(access));
        o.put("blocked", blocked(access));
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("v", VERSION);
        return o;
    }

    @PluginMethod
    public void access(PluginCall call) {
        // Reports only; it never shows a dialog.
        call.resolve(state());
    }

    @PluginMethod
    public void request(PluginCall call) {
        // Whatever the user answers, afterRequest resolves the call with the recomputed state.
        requestPermissionForAliases(aliases(), call, "afterRequest");
    }

    @PermissionCallback
    private void afterRequest(PluginCall call) {
        call.resolve(state());
    }

    // ── list ────────────────────────────────────────────────────────────────

    /** Demand-driven: the plugin owns the permission prompt. With no access
     *  held and the permission never asked, list() itself shows the system
     *  dialog and reads after the answer; otherwise it returns an empty page. */
    @PluginMethod
    public void list(PluginCall call) {
        if ("none".equals(level())) {
            if (fresh()) {
                // never asked yet — ask now; reconcile after the answer
                requestPermissionForAliases(aliases(), call, "listAfterPermission");
                return;
            }
            refuse(call); // denied (incl. don't-ask-again) — empty page
            return;
        }
        read(call);
    }

    @PermissionCallback
    private void listAfterPermission(PluginCall call) {
        // level() is read again because the dialog may have granted only partial access, which
        // still counts as readable.
        if ("none".equals(level())) {
            refuse(call);
            return;
        }
        read(call);
    }

    // Gives the same shape as a read() page, with no items and next reset to 0.
    private void refuse(PluginCall call) {
        JSObject o = state();
        o.put("items", new JSArray());
        o.put("more", false);
        o.put("next", 0);
        call.resolve(o);
    }

    /** (selection, selectionArgs) for the file-table query. */
    private static String[] where(String kind, String album) {
        // The media-type constants are bound as string selection arguments.
        String photo = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        String video = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        String sel;
        String[] args;
        if ("photo".equals(kind)) {
            sel = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            args = new String[] { photo };
        } else if ("video".equals(kind)) {
            sel = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            args = new String[] { video };
        } else {
            // Any kind other than "photo" or "video" takes both types; the parentheses keep a
            // later AND bound to both alternatives.
            sel = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)";
            args = new String[] { photo, video };
        }
        // A null or empty album means no bucket filter.
        if (album != null && !album.isEmpty()) {
            sel += " AND " + MediaStore.Files.FileColumns.BUCKET_ID + "=?";
            String[] grown = new String[args.length + 1];
            System.arraycopy(args, 0, grown, 0, args.length);
            grown[args.length] = album;
            args = grown;
        }
        // Packs the selection at index 0 followed by its arguments; e.g. kind "video" with album
        // "A" gives {selection, video type, "A"}, and tail() later yields the two arguments.
        String[] full = new String[args.length + 1];
        full[0] = sel;
        System.arraycopy(args, 0, full, 1, args.length);
        return full;
    }

    private static String[] tail(String[] full) {
        // Relies on where() always putting the selection first, so the array is never empty.
        String[] rest = new String[full.length - 1];
        System.arraycopy(full, 1, rest, 0, rest.length);
        return rest;
    }

    /** Query MediaStore.Files with the RICH projection when the OS will serve
     *  it (dimensions/orientation/duration/bucket), falling back to the minimal
     *  projection if it refuses.
     *
     *  Sorted by `date_modified DESC`, newest first.
     */
    private Cursor query(String[] full, boolean rich) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] richCols = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.ORIENTATION,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
        };
        String[] minCols = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
        };
        String[] cols = rich ? richCols : minCols;
        try {
            return resolver.query(uri, cols, full[0], tail(full),
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        } catch (Exception e) {
            // Only the rich attempt has a fallback; a failing minimal query is thrown to the
            // caller's catch.
            if (!rich) throw e;
            Log.w("MediaRoll", "rich projection refused, falling back", e);
            return resolver.query(uri, minCols, full[0], tail(full),
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        }
    }

    private void read(PluginCall call) {
        long t0 = SystemClock.elapsedRealtime();
        // Clamped to 1..MAX with a default of 60; e.g. 0 becomes 1 and 1000 becomes 400.
        int limit = Math.max(1, Math.min(call.getInt("limit", 60), MAX));
        // A negative offset is treated as 0.
        int offset = Math.max(call.getInt("offset", 0), 0);
        // Passed to thumbUrl as given.
        int thumb = call.getInt("thumb", THUMB);
        String kind = call.getString("kind", "all");
        String album = call.getString("album", null);

        JSArray items = new JSArray();
        boolean more = false;
        // The offset the web layer should send for the following page; it advances once per item
        // added.
        int next = offset;
        try {
            String[] sel = where(kind, album);
            try (Cursor c = query(sel, true)) {
                // moveToPosition fails when the offset is past the last row, which gives an empty
                // page with more false and next equal to offset.
                if (c != null && c.moveToPosition(offset)) {
                    // _ID and MEDIA_TYPE are in both projections, so they are required; the rest
                    // may be -1 after a fallback to the minimal projection and are guarded below.
                    int ci = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                    int ct = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
                    int cm = c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                    int cd = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                    int cdur = c.getColumnIndex(MediaStore.Files.FileColumns.DURATION);
                    int cw = c.getColumnIndex(MediaStore.Files.FileColumns.WIDTH);
                    int ch = c.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT);
                    int cori = c.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);
                    int taken = 0;
                    do {
                        // Up to limit + 1 rows are visited, and the extra row only sets more; e.g.
                        // limit 60, offset 0 and 100 rows give 60 items, next 60 and more true,
                        // while exactly 60 rows end on moveToNext and leave more false.
                        if (taken++ >= limit) { more = true; break; }
                        next++;
                        long id = c.getLong(ci);
                        int type = c.getInt(ct);
                        boolean video = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        // Modification time and rotation are carried in the thumb URL.
                        long modified = cd >= 0 ? c.getLong(cd) : 0L;
                        int rot = (cori >= 0 && !c.isNull(cori)) ? c.getInt(cori) : 0;
                        // The item URI comes from the video or images collection, not from the
                        // files table that was queried.
                        Uri content = ContentUris.withAppendedId(video
                            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        JSObject it = new JSObject();
                        it.put("id", String.valueOf(id));
                        it.put("uri", content.toString());
                        it.put("thumb", thumbUrl(id, video, thumb, modified, rot));
                        it.put("kind", video ? "video" : "photo");
                        if (cm >= 0 && !c.isNull(cm)) it.put("mime", c.getString(cm));
                        if (video && cdur >= 0 && !c.isNull(cdur))
                            it.put("duration", c.getLong(cdur) / 1000.0);
                        if (cw >= 0 && ch >= 0 && !c.isNull(cw) && !c.isNull(ch)) {
                            // post-rotation display size (swap for 90/270)
                            boolean swap = rot == 90 || rot == 270;
                            // E.g. a 4000×3000 row with orientation 90 is reported as w 3000 and h
                            // 4000.
                            it.put("w", swap ? c.getInt(ch) : c.getInt(cw));
                            it.put("h", swap ? c.getInt(cw) : c.getInt(ch));
                        }
                        items.put(it);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.w("MediaRoll", "list failed", e);
            // Any failure resolves an empty page at the same offset instead of rejecting the call.
            items = new JSArray();
            more = false;
            next = offset;
        }
        long dt = SystemClock.elapsedRealtime() - t0;
        Log.i("MediaRoll", "page of " + items.length() + " in " + dt + "ms");
        // The page fields are added on top of the usual state fields.
        JSObject o = state();
        o.put("items", items);
        o.put("more", more);
        o.put("next", next);
        call.resolve(o);
    }

    private static String thumbUrl(long id, boolean video, int thumb, long modified, int rot) {
        // Builds `/_yp_roll/t/{id}?s=size&m=modified`, adding `k=v` for videos and `r=rot` only
        // when the rotation is non-zero; because m is included, a new modification time yields a
        // new URL.
        StringBuilder u = new StringBuilder().append("/_yp_roll/t/").append(id).append("?s=").append(thumb);
        u.append("&m=").append(modified);
        if (video) u.append("&k=v");
        if (rot != 0) u.append("&r=").append(rot);
        return u.toString();
    }

    // ── albums ──────────────────────────────────────────────────────────────

    @PluginMethod
    public void albums(PluginCall call) {
        String kind = call.getString("kind", "all");
        // Album covers default to 200 instead of THUMB.
        int thumb = call.getInt("thumb", 200);
        JSArray out = new JSArray();
        int total = 0;
        // No dialog here; without access the answer has no albums and a total of 0.
        if (!"none".equals(level())) {
            // Insertion order is kept, so albums come out in the order of their newest item.
            Map<String, JSObject> covers = new LinkedHashMap<>();
            Map<String, Integer> counts = new LinkedHashMap<>();
            try {
                String[] sel = where(kind, null);
                try (Cursor c = query(sel, true)) {
                    if (c != null) {
                        int ci = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                        int ct = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
                        int cd = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                        int cori = c.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);
                        int cb = c.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
                        int cn = c.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
                        // Newest-first ⇒ the first item seen in each bucket is
                        // its cover — no second query.
                        while (c.moveToNext()) {
                            // Every row is counted, including rows that have no bucket.
                            total++;
                            // Rows without a bucket, and all rows after a fallback to the minimal
                            // projection, add to total but form no album.
                            if (cb < 0 || c.isNull(cb)) continue;
                            String id = c.getString(cb);
                            Integer n = counts.get(id);
                            counts.put(id, n == null ? 1 : n + 1);
                            // A non-null n means the bucket was seen before, so only its count
                            // grows; e.g. a bucket met three times gets count 3 and keeps the
                            // cover taken from its first, newest row.
                            if (n != null) continue;
                            long cid = c.getLong(ci);
                            boolean video = c.getInt(ct)
                                == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                            JSObject a = new JSObject();
                            a.put("id", id);
                            // A missing bucket name becomes an empty string.
                            a.put("name", (cn >= 0 && !c.isNull(cn)) ? c.getString(cn) : "");
                            long modified = cd >= 0 ? c.getLong(cd) : 0L;
                            int rot = (cori >= 0 && !c.isNull(cori)) ? c.getInt(cori) : 0;
                            a.put("cover", thumbUrl(cid, video, thumb, modified, rot));
                            covers.put(id, a);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("MediaRoll", "albums failed", e);
                // As in list, a failure part-way through drops the partial albums and total.
                covers.clear();
                // counts is left as it is, but only keys still in covers are read below, so it has
                // no effect.
                total = 0;
            }
            for (Map.Entry<String, JSObject> e : covers.entrySet()) {
                JSObject a = e.getValue();
                // Counts are attached only after the scan, when each bucket's total is final.
                a.put("count", counts.get(e.getKey()));
                out.put(a);
            }
        }
        JSObject o = state();
        o.put("albums", out);
        o.put("total", total);
        call.resolve(o);
    }
}
