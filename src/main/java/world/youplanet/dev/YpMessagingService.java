package world.youplanet.dev;

import android.app.ActivityManager;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push receiver. Extends Capacitor's {@link MessagingService} so the
 * {@code pushNotificationReceived} event still reaches JS; then, for a data
 * message while the app is in the background, it posts the app's own local
 * notification.
 */
public class YpMessagingService extends MessagingService {

	private static final String TAG = "YpPush";

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		try {
			// A throw while forwarding must never suppress the local notification below.
			PushNotificationsPlugin.sendRemoteMessage(message);
		} catch (Throwable t) {
			Log.w(TAG, "bridge forward failed", t);
		}

		// Foreground: the bridge owns the event.
		if (data.isEmpty() || isForeground()) return;
		try {
			YpNotification.post(this, data);
		} catch (Throwable t) {
			Log.e(TAG, "build failed", t);
		}
	}

	private boolean isForeground() {
		// getMyMemoryState fills importance for this process; only IMPORTANCE_FOREGROUND counts as
		// foreground.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
}
