/*
 * Stores the location chosen for one app widget in a private preferences file named after the
 * widget id, so each widget instance keeps its own location id and name. Every setter commits
 * synchronously, and clear removes both values.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationWidgetPrefs {
    public SharedPreferences.Editor editor;
    public SharedPreferences prefs;

    public LocationWidgetPrefs(
            final Context context,
            final int appWidgetId
    ) {
        final String prefsName = "location_widget_prefs_" + appWidgetId;
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // One editor is kept for the object's life and reused for every write.
        this.editor = prefs.edit();
    }

    public String getLocationId() {
        return prefs.getString("location_id", null);
    }

    public String getLocationName() {
        return prefs.getString("location_name", null);
    }

    public void setLocationId(String locationId) {
        editor.putString("location_id", locationId);
        editor.commit();
    }

    public void setLocationName(String name) {
        editor.putString("location_name", name);
        editor.commit();
    }

    public void clear() {
        editor.clear().commit();
    }
}
