/*
 * Base for widget background services queued as job work. onCreate caches the stored auth token
 * and server URL for subclasses to use in their requests. signOutWidgets handles an auth failure
 * by broadcasting a sign-out and then drawing an error on each widget through the subclass's
 * showWidgetError.
 */
package net.lanlatra.android.appwidget;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.support.DebugLog;
import app.support.PrefsStore;
import app.support.ServerSwitcher;

import net.lanlatra.android.MercuryApplication;

/** Simple base class for the app widgets to share */
public abstract class AbstractWidgetService extends JobIntentService  {

    public static final String TAG = AbstractWidgetService.class.getSimpleName();

    public String authToken;
    public String baseUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        MercuryApplication app = (MercuryApplication) getApplicationContext();

        PrefsStore prefsStore = app.getPreferences();
        authToken = prefsStore.getMtoken();
        baseUrl = ServerSwitcher.getServer(this);
    }

    public void signOutWidgets(int[] widgetIds) {
        DebugLog.debug(TAG, "EdxAuthenticationException while executing, signing out");
        Intent broadcastIntent = new Intent("RadioThermostat.com.SIGN_OUT_BROADCAST_SIGNAL");
        // The sign-out broadcast is sent once, before the loop, so an empty widgetIds array still
        // signs the app out.
        sendBroadcast(broadcastIntent);

        for(int widgetId : widgetIds) {
            showWidgetError(widgetId, "Please sign in to app.");
        }
    }

    public abstract void showWidgetError(int widgetId, String description);
}
