/*
 * Builds and posts the app's notifications on three channels: a quiet geofence channel, a quiet
 * service channel, and a debug channel with lights and vibration. Every notification opens the
 * Authentication activity when tapped and cancels itself. Channels are created through
 * createChannels on Android O and later; below O no channel id is passed to the builder.
 */
package app.geofence;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.support.DebugLog;

import net.lanlatra.android.view.Authentication;

public class NotificationHelper {
    public static final String TAG = NotificationHelper.class.getSimpleName();

    public static Notification buildNotification(final Context context, String channelId, String title, String message, int icon) {
        final Intent intent = new Intent(context.getApplicationContext(), Authentication.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and the same intent are used for every notification, so all of them share
        // one pending intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder;
        // From Android O the builder needs a channel id, which must match a channel made in
        // createNotificationChannels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a notification manager no channel is created and nothing is logged.
            if (notificationManager == null) {
                return;
            }
            // Low importance is without sound; the debug channel uses the default importance, with
            // lights and vibration. Channel ids must match the ones passed to buildNotification.
            NotificationChannel geofence = new NotificationChannel("RadioThermostat.com.radius.notifications", "radius", NotificationManager.IMPORTANCE_LOW);
            geofence.enableLights(false);
            geofence.enableVibration(false);
            NotificationChannel service = new NotificationChannel("RadioThermostat.com.radius.service", "radius-service", NotificationManager.IMPORTANCE_LOW);
            service.enableLights(false);
            service.enableVibration(false);
            NotificationChannel debug = new NotificationChannel("RadioThermostat.com.radius.debug", "radius-debug", NotificationManager.IMPORTANCE_DEFAULT);
            debug.enableLights(true);
            debug.enableVibration(true);
            // Creating a channel that already exists does not change its importance, so edits to
            // these settings may not reach existing installs.
            notificationManager.createNotificationChannel(geofence);
            notificationManager.createNotificationChannel(service);
            notificationManager.createNotificationChannel(debug);
        }
    }

    /**
     * Posting with an id that is still shown replaces that notification instead of adding a second
     * one.
     */
    public static void postNotification(final Context context, final int id, final Notification notification) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            DebugLog.error(TAG, "Unable to post notification");
            return;
        }
        mNotificationManager.notify(id, notification);
    }

    public static void postGeofenceNotification(final Context context, String title, String message) {
        // Fixed id 12121 means each geofence notification replaces the previous one.
        NotificationHelper.postNotification(context, 12121, NotificationHelper.buildNotification(context, "RadioThermostat.com.radius.notifications", title, message, android.R.drawable.ic_menu_compass));
    }

    public static void postDebugNotification(final Context context, String title, String message) {
        // Fixed id 12122, separate from the geofence id, so debug and geofence notifications do
        // not replace each other.
        NotificationHelper.postNotification(context, 12122, NotificationHelper.buildNotification(context, "RadioThermostat.com.radius.debug", title, message, android.R.drawable.ic_menu_info_details));
    }

    /**
     * Only builds the notification on the service channel; the caller decides how to show it.
     */
    public static Notification buildServiceNotification(Context context, String title, String message) {
        return NotificationHelper.buildNotification(context, "RadioThermostat.com.radius.service", title, message, android.R.drawable.ic_menu_compass);
    }

    /**
     * Synchronized on the class, so two callers cannot run the channel setup at the same time.
     */
    public static synchronized void createChannels(Context context) {
        NotificationHelper.createNotificationChannels(context);
    }
}
