package world.youplanet.dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists a tapped notification ACTION so the PWA can perform it once it's
 * back in the foreground.
 *
 * The action (with any inline reply text) is queued in shared preferences and
 * the notification is dismissed right away; the real work happens when the
 * queue is next drained.
 */
public class NotifyActionReceiver extends BroadcastReceiver {

    private static final String PREFS = "yp.notify";
    private static final String QUEUE = "pendingActions";
    private static final int MAX_QUEUED = 50;

    // Intent extras.
    public static final String EXTRA_ACTION = "yp.action";
    public static final String EXTRA_TYPE = "yp.type";
    public static final String EXTRA_PARAMS = "yp.params";
    public static final String EXTRA_TAG = "yp.tag";
    public static final String EXTRA_REPLY = "yp.reply";

    /** Prefix for the per-message PendingIntent action strings. */
    public static final String ACTION_PREFIX = "world.youplanet.dev.NOTIF_ACTION.";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        String tag = intent.getStringExtra(EXTRA_TAG);
        // Broadcasts without an action are ignored and leave the notification in place.
        if (TextUtils.isEmpty(action)) return;

        String reply = null;
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        if (input != null) {
            CharSequence text = input.getCharSequence(EXTRA_REPLY);
            if (text != null) reply = text.toString();
        }

        enqueue(context, action,
            intent.getStringExtra(EXTRA_TYPE),
            intent.getStringExtra(EXTRA_PARAMS),
            reply);

        // Dismiss the notification right away; the queued action is performed later.
        if (!TextUtils.isEmpty(tag)) {
            // The notification is cancelled by tag with id 0, so it must have been posted with
            // that tag and id 0.
            NotificationManagerCompat.from(context).cancel(tag, 0);
        }
    }

    private static synchronized void enqueue(Context context, String action, String type,
                                             String params, String reply) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // The queue is a JSON array stored as one string; a missing value starts an empty
            // array.
            JSONArray queue = new JSONArray(prefs.getString(QUEUE, "[]"));
            JSONObject entry = new JSONObject();
            entry.put("action", action);
            entry.put("type", type != null ? type : "");
            entry.put("params", params != null ? params : "");
            if (reply != null) entry.put("reply", reply);
            entry.put("at", System.currentTimeMillis());
            queue.put(entry);
            // Keep only the newest MAX_QUEUED entries.
            while (queue.length() > MAX_QUEUED) queue.remove(0);
            // commit() writes synchronously so the entry is stored before onReceive returns and
            // the process may be killed.
            prefs.edit().putString(QUEUE, queue.toString()).commit();
        } catch (Throwable ignored) {
            // A corrupt queue is reset rather than left to break every action.
            prefs.edit().putString(QUEUE, "[]").commit();
        }
    }

    /** Returns the queued actions as a JSON array string and clears the queue. */
    public static synchronized String drain(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String queued = prefs.getString(QUEUE, "[]");
        // Synchronized with enqueue, so no action is queued between reading and clearing.
        prefs.edit().putString(QUEUE, "[]").commit();
        return queued;
    }
}
