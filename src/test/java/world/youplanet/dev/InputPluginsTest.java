package world.youplanet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class InputPluginsTest {
    @Test
    public void clipboardReadGivesTheClipOrNull() throws Exception {
        PageHost host = PageHost.launch();
        assertTrue(host.plugin("ClipboardRead", "read", "{}").getJSONObject("data").isNull("text"));
        ((ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("l", "hello page"));
        assertEquals("hello page", host.plugin("ClipboardRead", "read", "{}").getJSONObject("data").getString("text"));
    }

    @Test
    public void contactPickReadsTheReturnedRowOrIsCancelled() throws Exception {
        TableProvider contacts = TableProvider.register("com.android.contacts",
                Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT");
        contacts.db.execSQL("INSERT INTO t VALUES (7, 'Sara K', '+98 912 000 0000')");
        PageHost host = PageHost.launch();
        ShadowActivity activity = shadowOf(host.activity);

        String id = host.post("ContactPick", "pick", "{}");
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(Phone.CONTENT_URI, picker.intent.getData());
        activity.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
        JSONObject data = host.answer(id, 2000).getJSONObject("data");
        assertEquals("Sara K", data.getString("name"));
        assertEquals("+98 912 000 0000", data.getString("phone"));

        id = host.post("ContactPick", "pick", "{}");
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.answer(id, 2000).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void emojiPanelShowsOnceSendsTapsAndHides() throws Exception {
        // A WebView that handles the safe area itself: the decor is not padded.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 Chrome/141.0.7390.0 Mobile");
        PageHost host = PageHost.launch();
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        String emoji = host.post("EmojiPanel", "addListener", "{\"eventName\":\"emoji\"}");
        String backspace = host.post("EmojiPanel", "addListener", "{\"eventName\":\"backspace\"}");
        host.plugin("EmojiPanel", "show", "{}");
        host.plugin("EmojiPanel", "show", "{}");
        assertEquals(before + 1, content.getChildCount());

        ViewGroup panel = (ViewGroup) content.getChildAt(before);
        ViewCompat.dispatchApplyWindowInsets(host.activity.getWindow().getDecorView(), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        assertEquals(48, panel.getPaddingBottom());
        assertEquals(0xff, Color.alpha(((TextView) panel.getChildAt(0)).getCurrentTextColor()));
        panel.getChildAt(0).performClick();
        assertEquals("\uD83D\uDE00", host.answer(emoji, 1000).getJSONObject("data").getString("emoji"));
        View back = panel.getChildAt(panel.getChildCount() - 1);
        assertEquals(R.drawable.yp_ic_backspace, shadowOf(((android.widget.ImageView) back).getDrawable()).getCreatedFromResId());
        back.performClick();
        assertTrue(host.answer(backspace, 1000).getBoolean("success"));

        host.plugin("EmojiPanel", "hide", "{}");
        assertEquals(before, content.getChildCount());
        assertNull(panel.getParent());
    }
}
