/*
 * Shows the radius help text, with each %UNIT% placeholder replaced by "mile" or "kilometer"
 * according to the session's useMiles flag.
 */
package net.lanlatra.android.view.radius;

import RadioThermostat.com.R;

import android.os.Bundle;
import android.widget.TextView;

public class HelpView extends AbstractRadiusView {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (session == null) {
            return;
        }
        setContentView(R.layout.radius_help_view);

        TextView help = findViewById(R.id.radius_help_how);
        help.setText(help.getText().toString().replaceAll("%UNIT%", session.useMiles ? "mile" : "kilometer"));
    }
}
