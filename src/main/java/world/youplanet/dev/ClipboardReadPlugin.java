package world.youplanet.dev;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * read() → { text }: the primary clip's first item as text, or text null when the clipboard
 * holds nothing.
 */
@CapacitorPlugin(name = "ClipboardRead")
public class ClipboardReadPlugin extends Plugin {

    @PluginMethod
    public void read(PluginCall call) {
        final ClipboardManager clipboard =
                (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        final JSObject out = new JSObject();
        if (clip != null && clip.getItemCount() > 0) {
            out.put("text", clip.getItemAt(0).coerceToText(getContext()).toString());
        } else {
            out.put("text", JSONObject.NULL);
        }
        call.resolve(out);
    }
}
