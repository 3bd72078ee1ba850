package world.youplanet.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * The app's message notification channel.
 *
 * Channel importance is fixed by the OS on first creation and can only be
 * changed by the user, so the channel is recreated under a versioned id when
 * its properties change.
 */
final class YpChannels {

	static final String MESSAGES = "messages_v2";

	/** Pre-split channel id — deleted on every {@link #ensure}. */
	private static final String LEGACY_MESSAGES = "messages";

	private static final String PREFS = "yp_channels";
	/** Bump to re-apply channel props (vibration) to existing installs once. */
	private static final int VERSION = 3;

	private YpChannels() {}

	/**
	 * Map a delivered push's channel id to the local channel that plays it; the
	 * legacy `messages` id is rewritten to {@link #MESSAGES}.
	 */
	static String idFor(String channelId) {
		// Only the exact legacy id is remapped; every other id passes through unchanged.
		return LEGACY_MESSAGES.equals(channelId) ? MESSAGES : channelId;
	}

	static void ensure(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		if (nm == null) return;

		// Drop the legacy unversioned id every launch — a no-op once gone.
		nm.deleteNotificationChannel(LEGACY_MESSAGES);

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Channel setup runs once per VERSION; raising VERSION forces one rebuild on existing
		// installs.
		if (prefs.getInt("v", 0) >= VERSION) return;

		// Deleting first is needed because createNotificationChannel cannot change vibration or
		// sound on an existing channel.
		nm.deleteNotificationChannel(MESSAGES);
		boolean en = Locale.getDefault().getLanguage().equals("en");
		NotificationChannel c = new NotificationChannel(MESSAGES,
			en ? "Messages" : "\u067e\u06cc\u0627\u0645\u200c\u0647\u0627",
			// HIGH: a message appears as a heads-up and vibrates.
			NotificationManager.IMPORTANCE_HIGH
		);
		c.setDescription(en ? "A new message from someone" : "\u067e\u06cc\u0627\u0645 \u062a\u0627\u0632\u0647 \u0627\u0632 \u06a9\u0633\u06cc");
		c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		c.enableLights(false);
		c.enableVibration(true);
		// Short double-tap vibration.
		c.setVibrationPattern(new long[]{ 0L, 22L, 70L, 22L });
		c.setSound(
			Settings.System.DEFAULT_NOTIFICATION_URI,
			new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build()
		);
		nm.createNotificationChannel(c);
		// Written only after the channel exists, so a crash before this retries on next launch.
		prefs.edit().putInt("v", VERSION).apply();
	}
}
