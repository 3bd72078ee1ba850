package world.youplanet.dev;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * A native emoji panel over the bottom of the page. show() adds it once, hide() removes it;
 * a tapped emoji reaches the page as an "emoji" event { emoji }, the backspace key as a
 * "backspace" event.
 */
@CapacitorPlugin(name = "EmojiPanel")
public class EmojiPanelPlugin extends Plugin {
    private static final String[] EMOJI = {
        "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE0A", "\uD83D\uDE09",
        "\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4E",
        "\uD83D\uDE4F", "\uD83D\uDC4F", "\u2764\uFE0F", "\uD83D\uDD25", "\uD83C\uDF89"
    };
    private static final int COLUMNS = 8;

    // Touched on the UI thread only.
    private View panel;

    @PluginMethod
    public void show(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (panel == null) {
                final GridLayout grid = new GridLayout(getContext());
                grid.setColumnCount(COLUMNS);
                grid.setBackgroundColor(Color.WHITE);
                // The page draws edge-to-edge: keep the keys above the navigation bar.
                ViewCompat.setOnApplyWindowInsetsListener(grid, (v, insets) -> {
                    v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                    return insets;
                });
                for (String emoji : EMOJI) {
                    final TextView key = new TextView(getContext());
                    key.setText(emoji);
                    key.setTextSize(26);
                    key.setTextColor(Color.BLACK);
                    key.setGravity(Gravity.CENTER);
                    key.setOnClickListener(v -> {
                        final JSObject data = new JSObject();
                        data.put("emoji", emoji);
                        notifyListeners("emoji", data);
                    });
                    grid.addView(key);
                }
                final ImageView backspace = new ImageView(getContext());
                backspace.setImageResource(R.drawable.yp_ic_backspace);
                backspace.setOnClickListener(v -> notifyListeners("backspace", new JSObject()));
                grid.addView(backspace);
                final ViewGroup content = getActivity().findViewById(android.R.id.content);
                content.addView(grid, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
                ViewCompat.requestApplyInsets(grid);
                panel = grid;
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (panel != null) {
                ((ViewGroup) panel.getParent()).removeView(panel);
                panel = null;
            }
            call.resolve();
        });
    }
}
