/*
 * Tests push delivery through YpMessagingService and the action queue in NotifyActionReceiver.
 * With the process in the foreground, a push reaches the page's pushNotificationReceived listener
 * and posts nothing. In the background it posts a notification on the named channel with only the
 * actions the app knows, and an empty push posts none. Tapped actions, including a typed reply
 * that also clears the notification, are queued in shared preferences until YPBoot.pendingActions
 * drains them. The queue keeps the newest 50 entries, and a corrupt stored queue leaves the drain
 * at "[]".
 */
package world.youplanet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Takes alternating key and value strings as the message data, so an odd count would run past
     * the array. Each push uses a freshly created service, then idles so its work on the loopers
     * is done before asserting.
     */
    private void push(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(YpMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        PageHost.idle();
    }

    /**
     * Sets this process's importance as ActivityManager reports it: CACHED stands for a
     * backgrounded app and FOREGROUND for one on screen.
     */
    private void background(boolean on) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = on ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void backgroundPushPostsTheAppsNotificationForegroundReachesThePage() throws Exception {
        PageHost host = PageHost.launch();
        // The listener's callback id stays open, so a later event is read back with the same id.
        String received = host.post("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        background(false);
        push("title", "Hi", "tag", "chat-1");
        // The push data arrives nested as data.data in the listener's answer, and no notification
        // is posted while in the foreground.
        assertEquals("chat-1", host.answer(received, 1000).getJSONObject("data").getJSONObject("data").getString("tag"));
        assertEquals(0, shadowOf(nm).size());

        background(true);
        // A push with no data posts nothing even in the background.
        push();
        assertEquals(0, shadowOf(nm).size());
        // "bogus" is dropped, leaving the two known actions in order. The channel name "messages"
        // resolves to YpChannels.MESSAGES, and the notification is keyed by its tag with id 0.
        push("title", "Sara", "body", "Hello", "tag", "chat-2", "channel", "messages", "actions", "reply,mark_read,bogus");
        Notification n = shadowOf(nm).getNotification("chat-2", 0);
        assertEquals(YpChannels.MESSAGES, n.getChannelId());
        assertEquals(2, n.actions.length);
        assertEquals("Reply", n.actions[0].title.toString());
        assertEquals("Mark as read", n.actions[1].title.toString());
    }

    @Test
    public void actionsAreQueuedWithReplyDismissedAndDrained() throws Exception {
        PageHost host = PageHost.launch();
        // testNotification takes one JSON string, with params itself a JSON string, and posts a
        // notification as a push would.
        host.call("YPBoot", "testNotification", new JSONArray().put(new JSONObject().put("tag", "t1")
                .put("type", "invite").put("params", "{\"id\":4}").put("actions", "accept,reply").toString()));
        Notification n = shadowOf(nm).getNotification("t1", 0);
        // The first action, accept, is sent with no extra data.
        n.actions[0].actionIntent.send();
        Intent typed = new Intent();
        Bundle reply = new Bundle();
        reply.putCharSequence(NotifyActionReceiver.EXTRA_REPLY, "on my way");
        // Adds typed text under EXTRA_REPLY as the system does for an inline reply; the intent's
        // extras are then filled into the second action's PendingIntent when sent.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(NotifyActionReceiver.EXTRA_REPLY).build()}, typed, reply);
        n.actions[1].actionIntent.send(app, 0, typed);
        PageHost.idle();
        // Answering with a reply must cancel the notification.
        assertNull(shadowOf(nm).getNotification("t1", 0));

        // Entries come back in tap order: accept carries the notification's type and params, and
        // the reply carries its text. A second drain is empty.
        JSONArray queued = new JSONArray((String) host.call("YPBoot", "pendingActions", new JSONArray()));
        assertEquals(2, queued.length());
        assertEquals("accept", queued.getJSONObject(0).getString("action"));
        assertEquals("invite", queued.getJSONObject(0).getString("type"));
        assertEquals("{\"id\":4}", queued.getJSONObject(0).getString("params"));
        assertEquals("on my way", queued.getJSONObject(1).getString("reply"));
        assertEquals("[]", host.call("YPBoot", "pendingActions", new JSONArray()));

        // An argument that is not JSON posts nothing.
        host.call("YPBoot", "testNotification", new JSONArray().put("not json"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void queueKeepsTheNewest50AndResetsWhenCorrupt() {
        NotifyActionReceiver receiver = new NotifyActionReceiver();
        // 51 entries, a0 to a50, one over the limit.
        for (int i = 0; i < 51; i++) {
            receiver.onReceive(app, new Intent().putExtra(NotifyActionReceiver.EXTRA_ACTION, "a" + i));
        }
        String queued = NotifyActionReceiver.drain(app);
        // Splitting on the "action" key gives one more piece than there are entries, hence the
        // minus one; 50 remain, with the oldest, a0, dropped.
        assertEquals(50, queued.split("\"action\"").length - 1);
        assertTrue(queued.contains("\"a1\"") && !queued.contains("\"a0\""));

        // Unparseable text is stored where the queue lives; after one more receive the drain is
        // expected to give "[]".
        app.getSharedPreferences("yp.notify", Context.MODE_PRIVATE).edit().putString("pendingActions", "{broken").commit();
        receiver.onReceive(app, new Intent().putExtra(NotifyActionReceiver.EXTRA_ACTION, "accept"));
        assertEquals("[]", NotifyActionReceiver.drain(app));
    }
}
