/*
 * Acts only on MY_PACKAGE_REPLACED, and only when the updater's marker file exists under updates/
 * in the external files directory. It deletes the marker, starts the package's launch activity and
 * posts a silent, low-priority notification whose tap opens the same launch intent. Text is
 * English when the device language is exactly "en", otherwise the built-in alternative.
 */
package world.youplanet.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.Locale;

/**
 * Relaunches the app after an in-app update finished installing.
 *
 * On MY_PACKAGE_REPLACED, if the updater's marker file exists, it is deleted, the
 * launch activity is started and a notification offering to open the app is posted.
 */
public class UpdateRelaunchReceiver extends BroadcastReceiver {
  /** Name of the marker file under updates/ in the external files directory. */
  public static final String MARKER = "yp-selfupdate";

  private static final String CHANNEL = "updates_v1";
  /**
   * A fixed id, so a repeat post replaces the earlier notification instead of adding another.
   */
  private static final int NOTE_ID = 90210;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
    File marker = new File(context.getExternalFilesDir(null), "updates/" + MARKER);
    if (!marker.exists()) return;
    // Deleted before relaunching, so one marker gives at most one relaunch; later replacements
    // without a new marker do nothing.
    marker.delete();

    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // With no launch intent, neither the relaunch nor the notification happens.
    if (launch == null) return;
    // NEW_TASK is needed to start an activity from a receiver's context.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    try {
      context.startActivity(launch);
    } catch (Exception ignored) {
      // The notification below still offers a way back into the app.
    }
    note(context, launch);
  }

  private void note(Context context, Intent launch) {
    NotificationManager nm =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    boolean en = Locale.getDefault().getLanguage().equals("en");
    // Notification channels exist only from Android 8. Creating an existing id again updates its
    // name and description.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        en ? "Updates" : "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc",
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setDescription(en
        ? "A new version finished installing"
        : "\u067e\u0627\u06cc\u0627\u0646 \u0646\u0635\u0628 \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647");
      // Vibration and sound are both switched off, so the notice arrives silently.
      channel.enableVibration(false);
      channel.setSound(null, null);
      nm.createNotificationChannel(channel);
    }
    Notification note = new NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle(en
        ? "Orbitly is up to date"
        : "\u0627\u0648\u0631\u0628\u06cc\u062a\u0644\u06cc \u0628\u0647\u200c\u0631\u0648\u0632 \u0634\u062f")
      .setContentText(en
        ? "Tap to open"
        : "\u0628\u0631\u0627\u06cc \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0628\u0632\u0646\u06cc\u062f")
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(PendingIntent.getActivity(
        context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      ))
      .build();
    nm.notify(NOTE_ID, note);
  }
}
