/*
 * Resolves the backend base URL from the stored server preference, with the theme's server URL as
 * the fallback. A special sign-in entry can replace that URL at runtime by updating both the
 * session state and the stored preference.
 */
package app.support;

import android.content.Context;

import net.lanlatra.android.MercuryApplication;

public class ServerSwitcher {
    public static final String LOG_TAG = ServerSwitcher.class.getSimpleName();

    public static String getServer(Context context) {
        MercuryApplication app = (MercuryApplication) context.getApplicationContext();
        ThemeAttributes attrs = app.getThemeAttributes();

        String defaultServer = attrs.serverUrl;

        if (defaultServer == null) {
            DebugLog.error(LOG_TAG, "Theme attribute 'server' must be defined!");
        }

        PrefsStore prefs = app.getPreferences();
        return prefs.getServer(defaultServer);
    }

    // Returns null when the input is not a server-switch request.
    public static Boolean handleServerSwitch(String email, String password, Context context, MercuryApplication.AppState session) {
        // Acts only when the email starts with the switch prefix and the password equals the
        // stored switch password. The part after @ becomes an https host with /portal appended.
        // "custom" returns false with nothing changed, and an email with a second @ falls through
        // to null.
        if (email.startsWith("switch-server@") && password.equals(((MercuryApplication) context.getApplicationContext()).getPreferences().getSwitchPassword())) {
            String[] parts = email.split("@");
            if (parts.length == 2) {
                if (parts[1].equals("custom")) {
                    return false;
                }
                String server = "https://" + parts[1] + "/portal";
                setServer(server, context, session);
                return true;
            }
        }
        return null;
    }

    /**
     * Update the application state to the newly specified server
     * @param server The server to use, complete with scheme + host name.
     */
    public static void setServer(String server, Context context, MercuryApplication.AppState session) {
        // Updates the live session first, then persists the URL so getServer returns it later.
        session.baseUrl = server;
        ((MercuryApplication) context.getApplicationContext()).getPreferences().setServer(server);
    }
}
