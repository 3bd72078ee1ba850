package world.youplanet.dev;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * The app's own message notification, built from a push's data (or YPBoot.testNotification's
 * payload): title, body, tag, channel, type, params and actions, a comma-separated list out of
 * accept, claim, decline, mark_read, reply and roll. Each action button is a broadcast to
 * NotifyActionReceiver; the notification is posted with its tag and id 0, as the receiver
 * cancels it.
 */
final class YpNotification {

    private YpNotification() {}

    static void post(Context context, Map<String, String> data) {
        final String tag = data.get("tag");
        final String channel = data.containsKey("channel")
                ? YpChannels.idFor(data.get("channel")) : YpChannels.MESSAGES;
        final Intent open = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        final NotificationCompat.Builder b = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_yp)
                .setColor(ContextCompat.getColor(context, R.color.yp_notification))
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        final String actions = data.get("actions");
        if (actions != null) {
            for (String name : actions.split(",")) {
                name = name.trim();
                final int label = label(name);
                if (label == 0) continue;
                final boolean reply = "reply".equals(name);
                final Intent intent = new Intent(context, NotifyActionReceiver.class)
                        .setAction(NotifyActionReceiver.ACTION_PREFIX + tag + "." + name)
                        .putExtra(NotifyActionReceiver.EXTRA_ACTION, name)
                        .putExtra(NotifyActionReceiver.EXTRA_TYPE, data.get("type"))
                        .putExtra(NotifyActionReceiver.EXTRA_PARAMS, data.get("params"))
                        .putExtra(NotifyActionReceiver.EXTRA_TAG, tag);
                // The reply's PendingIntent must be mutable so the system can add the typed text.
                final PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (reply ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE));
                final NotificationCompat.Action.Builder action =
                        new NotificationCompat.Action.Builder(0, context.getString(label), pi);
                if (reply) {
                    action.addRemoteInput(new RemoteInput.Builder(NotifyActionReceiver.EXTRA_REPLY)
                            .setLabel(context.getString(label))
                            .build());
                }
                b.addAction(action.build());
            }
        }
        NotificationManagerCompat.from(context).notify(tag, 0, b.build());
    }

    private static int label(String action) {
        switch (action) {
            case "accept": return R.string.notif_action_accept;
            case "claim": return R.string.notif_action_claim;
            case "decline": return R.string.notif_action_decline;
            case "mark_read": return R.string.notif_action_mark_read;
            case "reply": return R.string.notif_action_reply;
            case "roll": return R.string.notif_action_roll;
            default: return 0;
        }
    }
}
