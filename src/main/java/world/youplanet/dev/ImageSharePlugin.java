package world.youplanet.dev;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Share-card delivery + gallery save:
 *
 *   share({ data: base64 image, name, text?, target:
 *           'instagram'|'telegram'|'whatsapp'|other })
 *       → { via: 'app'|'chooser-fallback'|'chooser' }
 *
 *     The image is written to the cache and handed to the share target
 *     as a FileProvider URI with a read grant. Known targets use
 *     setPackage so the image opens straight in that app; if the app
 *     isn't installed we fall back to the system chooser; any other
 *     target opens the chooser. The caption rides along as EXTRA_TEXT.
 *
 *   save({ data, name }) → { saved: true|false }
 *     Writes the JPG into Pictures/YouPlanet through MediaStore on
 *     API 29+; below that nothing is saved.
 */
@CapacitorPlugin(name = "ImageShare")
public class ImageSharePlugin extends Plugin {

    @PluginMethod
    public void share(PluginCall call) {
        final String data = call.getString("data");
        final String name = call.getString("name", "youplanet.jpg");
        final String text = call.getString("text");
        final String target = call.getString("target");
        if (data == null) { call.reject("no data"); return; }
        try {
            final File dir = new File(getContext().getCacheDir(), "share");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // The name is sanitized before use so it cannot leave the cache "share" directory or
            // contain path separators.
            final File file = new File(dir, safe(name));
            try (FileOutputStream os = new FileOutputStream(file)) {
                // An existing file with the same name is overwritten, so repeated shares of
                // "youplanet.jpg" reuse one cache file.
                os.write(Base64.decode(data, Base64.DEFAULT));
            }
            // The authority must match the FileProvider declared in the manifest as package name
            // plus ".fileprovider", or this throws and the call is rejected.
            final Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", file);

            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            if (text != null) send.putExtra(Intent.EXTRA_TEXT, text);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            final String pkg = packageFor(target);
            final JSObject out = new JSObject();
            if (pkg != null) {
                // Deep-link straight into the app…
                final Intent direct = new Intent(send).setPackage(pkg);
                try {
                    getActivity().startActivity(direct);
                    out.put("via", "app");
                    call.resolve(out);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    // …not installed: fall through to the chooser
                }
            }
            final Intent chooser = Intent.createChooser(send, null);
            // The grant is repeated on the chooser intent so the chosen app can still read the
            // URI.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(chooser);
            // "chooser-fallback" means a known target was requested but its app was not installed.
            out.put("via", pkg != null ? "chooser-fallback" : "chooser");
            call.resolve(out);
        } catch (Exception e) {
            // Any failure, including malformed base64 (IllegalArgumentException), rejects with the
            // exception message.
            call.reject(e.getMessage());
        }
    }

    // Plain text share through the system chooser, without an attachment.
    @PluginMethod
    public void shareText(PluginCall call) {
        final String text = call.getString("text");
        // An empty string is rejected the same as a missing one.
        if (text == null || text.isEmpty()) { call.reject("no text"); return; }
        try {
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            final String title = call.getString("title");
            if (title != null) send.putExtra(Intent.EXTRA_SUBJECT, title);
            getActivity().startActivity(Intent.createChooser(send, null));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void save(PluginCall call) {
        final String data = call.getString("data");
        final String name = call.getString("name", "youplanet.jpg");
        final JSObject out = new JSObject();
        if (data == null || Build.VERSION.SDK_INT < 29) {
            // Nothing to save, or no MediaStore RELATIVE_PATH support:
            // report as not saved.
            out.put("saved", false);
            call.resolve(out);
            return;
        }
        try {
            final ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, safe(name));
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/YouPlanet");
            // While IS_PENDING is 1 the entry stays hidden from other apps until the bytes are
            // written.
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            final Uri uri = getContext().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new IllegalStateException("insert failed");
            try (OutputStream os =
                    getContext().getContentResolver().openOutputStream(uri)) {
                if (os == null) throw new IllegalStateException("no stream");
                os.write(Base64.decode(data, Base64.DEFAULT));
            }
            cv.clear();
            // Clearing IS_PENDING publishes the image; on a write failure this is skipped and the
            // entry stays pending.
            cv.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContext().getContentResolver().update(uri, cv, null, null);
            out.put("saved", true);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    private static String packageFor(String target) {
        if (target == null) return null;
        switch (target) {
            case "instagram": return "com.instagram.android";
            case "telegram": return "org.telegram.messenger";
            case "whatsapp": return "com.whatsapp";
            default: return null; // unknown → chooser
        }
    }

    private static String safe(String name) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", e.g.
        // "my card.jpg" becomes "my_card.jpg".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
