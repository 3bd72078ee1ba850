/*
 * Mirrors web-side voice playback into a foreground service, a system media session and a media
 * notification, and turns system transport commands back into events for the web layer. State
 * enters through the static update. If an instance is live, the state is applied at once.
 * Otherwise it is parked in pending and the service is started, and onStartCommand picks it up and
 * applies it. apply publishes metadata, playback state and the notification, and arms an idle
 * timer while paused. Session callbacks, notification buttons, headphone unplug, task removal and
 * the idle timer all report through VoiceSessionPlugin.emit, and the stopping paths end in finish.
 */
package world.youplanet.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One foreground service holding the active voice-message session: a
 * MediaSession (lock-screen / hardware / Bluetooth transport) and a MediaStyle
 * notification with Play·Pause, Next and Close actions. JS owns all
 * decoding/playback; this only mirrors its state into the system session and
 * routes OS commands back up over the {@code VoiceSession} plugin.
 */
public class VoicePlaybackService extends Service {

	/**
	 * Snapshot of one playback state. play, pause, next and stop are button labels, channel is the
	 * notification channel's visible name, and positionMs is the position at the moment of the
	 * update.
	 */
	static final class Spec {
		String title = "", text = "", artwork, link;
		long durationMs, positionMs;
		boolean playing, hasNext;
		float rate = 1.0f;
		String play = "Play", pause = "Pause", next = "Next", stop = "Close",
			channel = "Voice messages";
	}

	private static final String CHANNEL = "voice_playback";
	/**
	 * Serves as both the notification id and the request code for the activity PendingIntent built
	 * by open.
	 */
	private static final int ID = 7301;
	private static final String ACTION_PLAY = "world.youplanet.voice.PLAY";
	private static final String ACTION_PAUSE = "world.youplanet.voice.PAUSE";
	private static final String ACTION_NEXT = "world.youplanet.voice.NEXT";
	private static final String ACTION_STOP = "world.youplanet.voice.STOP";
	private static final String CUSTOM_STOP = "yp.stop";
	/** Auto-clear the session this long after a clip is paused. */
	private static final long PAUSED_MS = 5 * 60 * 1000L;

	/**
	 * The running instance, set in onCreate and cleared only by the instance it points to; pending
	 * carries a state from update across the service start into onStartCommand.
	 */
	private static VoicePlaybackService live;
	private static Spec pending;

	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so artwork fetches run one at a time in submission order; it is shut down
	 * in onDestroy.
	 */
	private final ExecutorService fetch = Executors.newSingleThreadExecutor();
	private MediaSessionCompat session;
	private Spec spec;
	/**
	 * URL of the artwork currently shown or being fetched; load compares against it to discard
	 * stale results.
	 */
	private String artUrl;
	private Bitmap art;
	/** Tracks whether we've promoted ourselves to a foreground service. */
	private boolean foreground;
	/** Whether our ACTION_NOISY receiver is currently registered. */
	private boolean noisyOn;

	static void update(Context context, Spec state) {
		VoicePlaybackService service = live;
		if (service != null) {
			service.apply(state);
			return;
		}
		// A paused state therefore never starts the service; only a playing one does.
		if (!state.playing) return; // nothing playing and no live session — nothing to start
		pending = state;
		// The service must call startForeground soon after this; onStartCommand's null-action
		// branch does so either through apply or through the blank notification.
		ContextCompat.startForegroundService(context, new Intent(context, VoicePlaybackService.class));
	}

	static void stop() {
		// Cleared first so that a start already requested finds no state and takes the blank path
		// in onStartCommand.
		pending = null;
		VoicePlaybackService service = live;
		if (service != null) service.finish();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		live = this;
		session = new MediaSessionCompat(this, "yp-voice");
		session.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public void onPlay() {
				// -1 marks "no position"; emit adds positionMs only when it is zero or more.
				VoiceSessionPlugin.emit("play", -1L);
			}

			@Override
			public void onPause() {
				VoiceSessionPlugin.emit("pause", -1L);
			}

			@Override
			public void onStop() {
				VoiceSessionPlugin.emit("stop", -1L);
				finish();
			}

			@Override
			public void onSkipToNext() {
				VoiceSessionPlugin.emit("next", -1L);
			}

			@Override
			public void onSeekTo(long ms) {
				VoiceSessionPlugin.emit("seek", ms);
			}

			@Override
			public void onCustomAction(String action, Bundle extras) {
				// The custom "Close" action ends the session like a transport stop.
				if (CUSTOM_STOP.equals(action)) onStop();
			}
		});
		session.setActive(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null action comes from update's plain start; named actions come from the notification
		// PendingIntents built by command.
		String action = intent == null ? null : intent.getAction();
		if (action == null) {
			// Falls back to the current spec when pending was already consumed, so a repeated
			// start re-applies the last state.
			Spec state = pending != null ? pending : spec;
			pending = null;
			if (state == null) {
				// Foreground-started with no state — satisfy the foreground
				// contract on a created channel, then stand down immediately.
				Spec blank = new Spec();
				ensureChannel(blank.channel);
				ServiceCompat.startForeground(this, ID, build(blank), type());
				finish();
				return START_NOT_STICKY;
			}
			apply(state);
			return START_NOT_STICKY;
		}
		switch (action) {
			case ACTION_PLAY: VoiceSessionPlugin.emit("play", -1L); break;
			case ACTION_PAUSE: VoiceSessionPlugin.emit("pause", -1L); break;
			case ACTION_NEXT: VoiceSessionPlugin.emit("next", -1L); break;
			case ACTION_STOP:
				VoiceSessionPlugin.emit("stop", -1L);
				finish();
				break;
		}
		return START_NOT_STICKY;
	}

	private void apply(Spec state) {
		// After finish the session is null, so a late update or artwork callback cannot publish or
		// re-promote the service.
		if (session == null) return;
		spec = state;
		ensureChannel(state.channel);

		if (state.artwork == null) {
			// No artwork for this session: clear any prior clip's cached art.
			artUrl = null;
			art = null;
		} else if (!state.artwork.equals(artUrl)) {
			artUrl = state.artwork;
			art = null;
			load(state.artwork);
		}

		MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder()
			.putString(MediaMetadataCompat.METADATA_KEY_TITLE, state.title)
			.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, state.text)
			.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, state.durationMs);
		if (art != null) meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
		session.setMetadata(meta.build());

		long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE |
			PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
			PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO;
		// Next is advertised only when hasNext, so hardware skip buttons do nothing otherwise.
		if (state.hasNext) actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
		session.setPlaybackState(new PlaybackStateCompat.Builder()
			.setActions(actions)
			.addCustomAction(CUSTOM_STOP, state.stop, R.drawable.yp_ic_close)
			.setState(state.playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
				state.positionMs, state.playing ? state.rate : 0f, SystemClock.elapsedRealtime())
			.build());
		// Tapping the lock-screen / launcher "recent" tile opens the conversation.
		session.setSessionActivity(open(state.link));

		Notification notification = build(state);
		// The first apply promotes to foreground; later ones re-notify under the same id,
		// replacing the notification in place.
		if (!foreground) {
			ServiceCompat.startForeground(this, ID, notification, type());
			foreground = true;
		} else {
			NotificationManager nm = getSystemService(NotificationManager.class);
			if (nm != null) nm.notify(ID, notification);
		}

		// Auto-clear when paused for too long; keep the system session while playing.
		main.removeCallbacks(idle);
		if (state.playing) {
			noisy(true);
		} else {
			noisy(false);
			main.postDelayed(idle, PAUSED_MS);
		}
	}

	private static int type() {
		// The media-playback service type exists from API 29; older releases get 0.
		return (Build.VERSION.SDK_INT >= 29) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
	}

	private Notification build(Spec state) {
		NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(R.drawable.ic_stat_yp)
			.setContentTitle(state.title)
			.setContentText(state.text)
			.setLargeIcon(art)
			.setContentIntent(open(state.link))
			// This is an in-progress transport control, not an incoming alert, so
			// the notification itself stays silent and alerts only once.
			.setDeleteIntent(command(ACTION_STOP))
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
			.setOnlyAlertOnce(true)
			.setSilent(true)
			.setShowWhen(false)
			.setOngoing(state.playing);

		// Action order is play/pause at 0, then next if present, then close. The compact indexes
		// below therefore always cover play/pause and close, plus next when it exists.
		if (state.playing) {
			b.addAction(new NotificationCompat.Action(R.drawable.yp_ic_pause, state.pause, command(ACTION_PAUSE)));
		} else {
			b.addAction(new NotificationCompat.Action(R.drawable.yp_ic_play, state.play, command(ACTION_PLAY)));
		}
		if (state.hasNext) {
			b.addAction(new NotificationCompat.Action(R.drawable.yp_ic_next, state.next, command(ACTION_NEXT)));
		}
		b.addAction(new NotificationCompat.Action(R.drawable.yp_ic_close, state.stop, command(ACTION_STOP)));

		androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
			.setShowActionsInCompactView(state.hasNext ? new int[]{0, 1, 2} : new int[]{0, 1});
		if (session != null) style.setMediaSession(session.getSessionToken());
		b.setStyle(style);
		return b.build();
	}

	private PendingIntent open(String link) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A null or empty link opens the main activity with no data.
		if (link != null && !link.isEmpty()) intent.setData(Uri.parse(link));
		// Every call reuses the same request code with FLAG_UPDATE_CURRENT, so the newest link
		// replaces the data in the earlier intent.
		return PendingIntent.getActivity(this, ID, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private PendingIntent command(String action) {
		Intent intent = new Intent(this, VoicePlaybackService.class).setAction(action);
		// The request code comes from the action string's hash, giving each action its own code.
		return PendingIntent.getService(this, action.hashCode(), intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void ensureChannel(String label) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = getSystemService(NotificationManager.class);
		if (nm == null) return;
		// Creating a channel whose id already exists keeps the user's settings but takes the new
		// label, so a different channel label renames it.
		NotificationChannel channel = new NotificationChannel(CHANNEL, label,
			NotificationManager.IMPORTANCE_LOW);
		channel.setShowBadge(false);
		channel.setSound(null, null);
		channel.enableVibration(false);
		nm.createNotificationChannel(channel);
	}

	/* ── Artwork (off-main, downsized to keep the notification light) ─────── */

	private void load(String url) {
		fetch.execute(() -> {
			Bitmap loaded = null;
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(url).openConnection();
				c.setConnectTimeout(6000);
				c.setReadTimeout(8000);
				try (InputStream in = c.getInputStream()) {
					Bitmap raw = BitmapFactory.decodeStream(in);
					if (raw != null) {
						// Centre-crops to a square before scaling: 800×600 gives side 600, x
						// offset 100, y offset 0, then 256×256.
						int side = Math.min(raw.getWidth(), raw.getHeight());
						Bitmap sq = Bitmap.createBitmap(raw, (raw.getWidth() - side) / 2,
							(raw.getHeight() - side) / 2, side, side);
						loaded = Bitmap.createScaledBitmap(sq, 256, 256, true);
					}
				}
			} catch (Exception | OutOfMemoryError e) {
				// Artwork is optional; keep whatever was decoded before the failure.
			} finally {
				if (c != null) c.disconnect();
			}
			Bitmap result = loaded;
			main.post(() -> {
				// Applied only if this instance is still live, a state exists, the URL is still
				// current and decoding succeeded; otherwise the bitmap is dropped and the art
				// stays null.
				if (live == this && spec != null && url.equals(artUrl) && result != null) {
					art = result;
					apply(spec); // re-post with the now-known artwork
				}
			});
		});
	}

	/* ── Lifecycle helpers ────────────────────────────────────────────────── */

	/** Register for headphone-unplug (ACTION_NOISY) while audio plays.
	 * Only updates on state change. */
	@SuppressWarnings("deprecation")
	private void noisy(boolean active) {
		// Keeps registration in step with noisyOn so the receiver is registered at most once and
		// unregistered only when registered.
		if (active == noisyOn) return;
		noisyOn = active;
		if (active) {
			ContextCompat.registerReceiver(this, onNoisy,
				new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		} else {
			try {
				unregisterReceiver(onNoisy);
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	private final BroadcastReceiver onNoisy = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Headphones removed → pause.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				VoiceSessionPlugin.emit("pause", -1L);
			}
		}
	};

	/**
	 * Runs PAUSED_MS after the last paused update, telling JS to stop before tearing down.
	 */
	private final Runnable idle = () -> {
		VoiceSessionPlugin.emit("stop", -1L);
		finish();
	};

	private void finish() {
		// Clearing live first makes a later update start a fresh service instead of applying to
		// this one.
		if (live == this) live = null;
		main.removeCallbacks(idle);
		noisy(false);
		if (session != null) {
			session.setActive(false);
			session.release();
			session = null;
		}
		spec = null;
		// Removes the notification along with foreground status; foreground is reset so a reused
		// instance would promote again.
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		foreground = false;
		stopSelf();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// The app was swiped from Recents; end the session.
		VoiceSessionPlugin.emit("stop", -1L);
		finish();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Repeats finish's cleanup for destruction that bypasses finish, and also stops any
		// in-flight artwork fetch.
		if (live == this) live = null;
		main.removeCallbacks(idle);
		fetch.shutdownNow();
		noisy(false);
		if (session != null) {
			session.release();
			session = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}
}
