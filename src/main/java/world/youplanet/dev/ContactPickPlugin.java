package world.youplanet.dev;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * pick() opens the system picker for a contact's phone number and resolves { name, phone },
 * or { cancelled: true } when the user backs out. The picker grants read access to the one
 * row it returns, so no contacts permission is asked.
 */
@CapacitorPlugin(name = "ContactPick")
public class ContactPickPlugin extends Plugin {

    @PluginMethod
    public void pick(PluginCall call) {
        final Intent intent =
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(call, intent, "picked");
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        final JSObject out = new JSObject();
        final Uri row = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || row == null) {
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        final String[] columns = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        try (Cursor c = getContext().getContentResolver().query(row, columns, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                out.put("cancelled", true);
            } else {
                out.put("name", c.getString(0));
                out.put("phone", c.getString(1));
            }
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
}
