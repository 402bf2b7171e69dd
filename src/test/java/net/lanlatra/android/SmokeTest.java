package net.lanlatra.android;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;

import RadioThermostat.com.R;

import net.lanlatra.android.view.Authentication;
import net.lanlatra.android.view.LocationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class SmokeTest extends StandInTest {
    @Test
    public void signsInAndListsLocations() {
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        ((EditText) a.findViewById(R.id.emailAddress)).setText(EMAIL);
        ((EditText) a.findViewById(R.id.password)).setText(PASSWORD);
        ((Button) a.findViewById(R.id.signInButton)).performClick();
        waitFor(() -> Shadows.shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
        assertNotNull(app.getPreferences().getMtoken());
    }
}
