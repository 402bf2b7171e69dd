/*
 * Drives the Authentication activity through sign-in, stored sessions, a server switch and refused
 * tokens, checking the stored token, the dialogs shown and the list that opens. typeAndSignIn
 * fills and submits the real form without waiting, follow walks the intents an activity started to
 * build the next screen, and texts flattens visible text so list contents compare as one string. A
 * refused token, including one refused by an HTML 401 page, clears the stored token and returns to
 * the form, while a server error keeps the token.
 */
package net.lanlatra.android.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import RadioThermostat.com.R;

import net.lanlatra.android.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends StandInTest {

    /** Types the email and password into the real form and presses Sign In. */
    static Authentication typeAndSignIn(String email, String password) {
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        a.emailField.setText(email);
        a.passwordField.setText(password);
        // Returns right after the click; callers wait on isFinishing or on a dialog.
        a.signInButton.performClick();
        return a;
    }

    /** Follows the screen an activity started (and asserts its class). */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next;
        // Started intents for other classes are consumed and skipped; the loop stops at the first
        // match or when none are left, and a null then fails the assertion below.
        while ((next = shadowOf(from).getNextStartedActivity()) != null && !next.getComponent().getClassName().equals(cls.getName())) { }
        assertNotNull(cls.getSimpleName() + " not started", next);
        // The matched intent is passed on so the new activity gets its extras.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Every visible text in the view tree, joined with "|". */
    static String texts(View v) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so text in hidden rows
        // is never included.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        // Each TextView adds its text and a |, even when empty, which is why an empty view between
        // 72 and ° gives "72||°".
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void startShowsSignInForm() {
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        assertEquals(Authentication.ScreenMode.LOGIN, a.mode);
        assertEquals("Email address", a.emailField.getHint().toString());
        assertEquals("Password", a.passwordField.getHint().toString());
        assertTrue(texts(a.getWindow().getDecorView()).contains("Sign In|Create Account|Forgot Password?|"));
        // The theme allows both account creation and password reset, matching the two links shown.
        assertTrue(app.getThemeAttributes().canCreateAccount && app.getThemeAttributes().forgotPasswordEnabled);
        assertEquals(View.GONE, a.serverField.getVisibility());
    }

    @Test
    public void signInListsLocations() {
        Authentication a = typeAndSignIn(EMAIL, PASSWORD);
        waitFor(a::isFinishing);
        String token = app.getPreferences().getMtoken();
        assertNotNull(token);
        for (String path : new String[] {"/rest/locations", "/rest/thermostats", "/rest/prefs"}) {
            // Each of the three sign-in requests must carry the new token in X-Mobile-Auth.
            assertEquals(token, cloud.lastRequest("GET", path).header("X-Mobile-Auth"));
        }
        String shown = texts(follow(a, LocationView.class).locationList);
        // Locations come in order with their name and away button, then their thermostats with
        // inside temperature, target and mode; Lake Cabin reads End Away and its Cabin row Away.
        assertTrue(shown, shown.startsWith("Home|Set Away|Living Room|Inside|72||°|Target|68||°|Heat|"
                + "Upstairs|Inside|77||°|Target|74||°|Cool|Lake Cabin|End Away|Cabin|Away|Inside|58||°|Target|55||°|Heat|"));
    }

    @Test
    public void wrongPasswordShowsSignInError() {
        Authentication a = typeAndSignIn(EMAIL, "nope");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign In Error", shadowOf(d).getTitle());
        assertEquals("The email or password is not correct.", shadowOf(d).getMessage());
        // A refused sign-in leaves the form open with the email kept and no token stored.
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.signInButton.getVisibility());
        assertEquals(EMAIL, a.emailField.getText().toString());
        assertNull(app.getPreferences().getMtoken());
    }

    @Test
    public void storedSessionGoesThroughSplashToList() {
        storeSession();
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        // With a stored token the activity opens in SPLASH and finishes once the list starts.
        assertEquals(Authentication.ScreenMode.SPLASH, a.mode);
        waitFor(a::isFinishing);
        assertTrue(texts(follow(a, LocationView.class).locationList).contains("Lake Cabin"));

        // a token the server refuses is dropped and the form comes back
        app.session = null;
        // app.session is cleared so the second start has only the stored token, which revokeTokens
        // makes the cloud refuse.
        cloud.revokeTokens();
        Authentication b = Robolectric.buildActivity(Authentication.class).setup().get();
        waitFor(() -> b.mode == Authentication.ScreenMode.LOGIN);
        assertNull(app.getPreferences().getMtoken());
        assertEquals(View.VISIBLE, b.signInButton.getVisibility());
        assertEquals("Sign In Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void serverSwitchUsesTypedServer() {
        // The server preference points where the sign-in cannot succeed; signing in with this
        // email makes the server field appear, filled with that address.
        app.getPreferences().setServer("http://127.0.0.1:9");
        Authentication a = typeAndSignIn("switch-server@custom", "switch");
        assertEquals(View.VISIBLE, a.serverField.getVisibility());
        assertEquals("http://127.0.0.1:9", a.serverField.getText().toString());
        // The cloud's base URL is typed into the field and a second sign-in succeeds, hiding the
        // field and storing that URL as the server.
        a.serverField.setText(cloud.getBaseUrl());
        a.emailField.setText(EMAIL);
        a.passwordField.setText(PASSWORD);
        a.signInButton.performClick();
        waitFor(a::isFinishing);
        assertEquals(View.GONE, a.serverField.getVisibility());
        assertEquals(cloud.getBaseUrl(), app.getPreferences().getServer(null));
        assertNotNull(cloud.lastRequest("POST", "/rest/public/mobileAuth"));
    }

    @Test
    public void refreshShowsChangedTemperature() {
        Authentication a = typeAndSignIn(EMAIL, PASSWORD);
        waitFor(a::isFinishing);
        LocationView list = follow(a, LocationView.class);
        cloud.setThermostatField("5cdad4000101", "temp", 64.0);
        list.refreshButton.performClick();
        // The progress indicator shows at once after the click, before the reload ends; the
        // refresh button is visible again once the new temperature appears.
        assertEquals(View.VISIBLE, list.refreshProgress.getVisibility());
        waitFor(() -> texts(list.locationList).contains("Living Room|Inside|64|"));
        assertEquals(View.VISIBLE, list.refreshButton.getVisibility());
    }

    @Test
    public void serverErrorKeepsStoredSession() {
        String token = storeSession();
        // A 500 on the locations GET shows Server Error and returns to the form, but unlike a
        // refusal the stored token is kept.
        cloud.forceStatus("GET", "/rest/locations", 500);
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        waitFor(() -> a.mode == Authentication.ScreenMode.LOGIN);
        assertEquals("Server Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(token, app.getPreferences().getMtoken());
    }

    @Test
    public void refusedTokenOnListSignsOut() {
        Authentication a = typeAndSignIn(EMAIL, PASSWORD);
        waitFor(a::isFinishing);
        LocationView list = follow(a, LocationView.class);
        cloud.revokeTokens();
        // After the tokens are revoked, a list refresh ends the session: the list finishes, the
        // token is cleared and the form opens in LOGIN.
        list.refreshButton.performClick();
        waitFor(list::isFinishing);
        assertNull(app.getPreferences().getMtoken());
        Authentication form = follow(list, Authentication.class);
        assertEquals(Authentication.ScreenMode.LOGIN, form.mode);
        assertEquals("Sign In Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void htmlPageOn401IsStillARefusal() {
        // a proxy's HTML page for a 401: the sign-in is refused, not taken for a server error
        cloud.forcePage("POST", "/rest/public/mobileAuth", 401);
        Authentication a = typeAndSignIn(EMAIL, PASSWORD);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The title must match the app's ERROR_TITLE resource, and no token is stored.
        assertEquals(a.getString(R.string.ERROR_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(app.getPreferences().getMtoken());

        // and on the list's refresh the session is dropped
        cloud.clearForced();
        Authentication b = typeAndSignIn(EMAIL, PASSWORD);
        waitFor(b::isFinishing);
        LocationView list = follow(b, LocationView.class);
        cloud.forcePage("GET", "/rest/locations", 401);
        list.refreshButton.performClick();
        waitFor(list::isFinishing);
        assertNull(app.getPreferences().getMtoken());
    }
}
