/*
 * Tests the VoiceSession plugin together with VoicePlaybackService under Robolectric. Robolectric
 * only records the service start that update requests, so each test builds the service from that
 * recorded intent and runs its start command by hand. The first test checks that the page's update
 * reaches the foreground notification and the media session. It then checks that transport
 * callbacks, the becoming-noisy broadcast and notification buttons come back to the page as action
 * events on a listener, and that a long pause makes the service stop itself. The second test
 * checks that clear stops the service whether it comes before or after the service starts.
 */
package world.youplanet.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.lang.reflect.Field;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VoiceSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Joins the notification's action titles with single spaces, so a playing notification reads
     * "Pause Close".
     */
    private static String titles(Notification n) {
        StringBuilder s = new StringBuilder();
        for (Notification.Action a : n.actions) s.append(a.title).append(' ');
        return s.toString().trim();
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(String name, Object of) throws Exception {
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /**
     * Returns the data object of the next answer delivered to the given listener.
     */
    private JSONObject event(PageHost host, String listener) throws Exception {
        return host.answer(listener, 1000).getJSONObject("data");
    }

    @Test
    public void updateMirrorsThePageIntoTheServiceAndSendsActionsBack() throws Exception {
        PageHost host = PageHost.launch();
        // The returned listener id is passed to event to read each action the service sends back.
        String actions = host.post("VoiceSession", "addListener", "{\"eventName\":\"action\"}");
        assertTrue(host.plugin("VoiceSession", "caps", "{}").getJSONObject("data").getBoolean("passive"));
        host.plugin("VoiceSession", "update", "{\"title\":\"Voice\",\"text\":\"Sara\",\"playing\":true,\"positionMs\":1500,\"durationMs\":9000}");
        // Android starts the foreground service the app asked for.
        Intent start = shadowOf(app).getNextStartedService();
        // Runs create, then onStartCommand with flags 0 and start id 1, as the system would for
        // the recorded start.
        ServiceController<VoicePlaybackService> service = Robolectric.buildService(VoicePlaybackService.class, start).create().startCommand(0, 1);
        Notification playing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Voice", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sara", playing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause Close", titles(playing));

        MediaSessionCompat session = (MediaSessionCompat) field("session", service.get());
        PlaybackStateCompat state = session.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // The session's position is the positionMs from the update, 1500.
        assertEquals(1500, state.getPosition());

        // What Android's media session service calls when a transport button is pressed.
        MediaSession.Callback transport = (MediaSession.Callback) field("mCallback", field("mCallback", session.getMediaSession()));
        transport.onSeekTo(4000);
        JSONObject seek = event(host, actions);
        assertEquals("seek", seek.getString("action"));
        assertEquals(4000, seek.getLong("positionMs"));
        transport.onPause();
        assertEquals("pause", event(host, actions).getString("action"));
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Runs pending main-looper work so the broadcast is handled before the listener is read.
        PageHost.idle();
        assertEquals("pause", event(host, actions).getString("action"));

        // With playing false and hasNext true, the buttons become Play, Next and Close in that
        // order.
        host.plugin("VoiceSession", "update", "{\"title\":\"Voice\",\"playing\":false,\"hasNext\":true}");
        Notification paused = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7301);
        assertEquals("Play Next Close", titles(paused));
        // A notification button comes to the service as Android delivers it.
        paused.actions[1].actionIntent.send();
        // The Next button's intent is handed to the already created service as a second start
        // command, start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("next", event(host, actions).getString("action"));

        // Paused for five minutes: the session clears itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The timeout reports stop to the page, and the service both stops itself and leaves the
        // foreground.
        assertEquals("stop", event(host, actions).getString("action"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void clearStopsTheSession() throws Exception {
        PageHost host = PageHost.launch();
        // Cleared before Android starts the service: it still posts on its own channel, then stops.
        host.plugin("VoiceSession", "update", "{\"playing\":true}");
        host.plugin("VoiceSession", "clear", "{}");
        // The service is built only after clear, so it starts with no session to show.
        ServiceController<VoicePlaybackService> early = Robolectric.buildService(VoicePlaybackService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The voice_playback channel exists even though the session was cleared first.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("voice_playback"));
        assertTrue(shadowOf(early.get()).isStoppedBySelf());
        host.plugin("VoiceSession", "update", "{\"title\":\"Voice\",\"playing\":true}");
        ServiceController<VoicePlaybackService> service = Robolectric.buildService(VoicePlaybackService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        host.plugin("VoiceSession", "clear", "{}");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A clear while running also removes the foreground notification.
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
    }
}
