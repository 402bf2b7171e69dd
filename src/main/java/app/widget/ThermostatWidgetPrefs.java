/*
 * Stores the thermostat chosen for one app widget, its uuid and name, in a private preferences
 * file named after the widget id. Setters commit synchronously through one editor kept for the
 * object's life, and clear removes both keys.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;

public class ThermostatWidgetPrefs {
    public SharedPreferences.Editor editor;
    public SharedPreferences prefs;

    public ThermostatWidgetPrefs(
            final Context context,
            final int appWidgetId
    ) {
        // Widget 7, for example, uses the file thermostat_widget_prefs_7.
        final String prefsName = "thermostat_widget_prefs_" + appWidgetId;
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public String getUuid() {
        return prefs.getString("uuid", null);
    }

    public String getThermostatName() {
        return prefs.getString("thermostat_name", null);
    }

    public void setUuid(String uuid) {
        editor.putString("uuid", uuid);
        editor.commit();
    }

    public void setThermostatName(String name) {
        editor.putString("thermostat_name", name);
        editor.commit();
    }

    public void clear() {
        editor.clear().commit();
    }
}
