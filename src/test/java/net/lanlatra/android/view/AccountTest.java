package net.lanlatra.android.view;

import static net.lanlatra.android.view.SignInTest.follow;
import static net.lanlatra.android.view.SignInTest.texts;
import static net.lanlatra.android.view.SignInTest.typeAndSignIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import RadioThermostat.com.R;

import app.geofence.GeofenceManager;
import app.webview.JsonProxyWebViewClient;
import app.widget.ThermostatWidgetPrefs;

import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.webkit.WebResourceResponse;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.lanlatra.android.StandInTest;
import net.lanlatra.android.appwidget.ThermostatUpdateTaskService;
import net.lanlatra.android.appwidget.ThermostatWidgetProvider;
import net.lanlatra.android.geofence.MonitoredRegion;

import org.apache.commons.io.IOUtils;
import org.robolectric.shadows.ShadowDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class AccountTest extends StandInTest {

    LocationView signIn() {
        // Sign-in finishes Authentication and starts LocationView, which follow builds from the
        // started intent.
        Authentication a = typeAndSignIn(EMAIL, PASSWORD);
        waitFor(a::isFinishing);
        return follow(a, LocationView.class);
    }

    Intent profileIntent;

    ProfileView openProfile(LocationView list) {
        list.profileButton.performClick();
        // The intent is only peeked, so follow can still take it. It is kept so
        // signOutFromProfileAndBroadcast can hand the profile's result back to the list.
        profileIntent = shadowOf(list).peekNextStartedActivityForResult().intent;
        return follow(list, ProfileView.class);
    }

    void assertSignedOut() {
        // Geofence removal finishes asynchronously, so it is awaited before the state that
        // sign-out clears at once is checked.
        waitFor(() -> GeofencingClient.getGeofences().isEmpty());
        assertTrue(GeofenceManager.getStoredRegions(app).isEmpty());
        assertNull(app.getPreferences().getMtoken());
        assertNull(app.getAppState().authToken);
        assertTrue(app.getAppState().getLocations().isEmpty() && app.getAppState().getThermostats().isEmpty());
    }

    void addRegion() {
        // Both a stored region and a live geofence are added, so sign-out has each kind of state
        // to clear.
        MonitoredRegion region = new MonitoredRegion();
        region.setLocationId("1001");
        GeofenceManager.putRegion(app, region);
        LocationServices.getGeofencingClient(app).addGeofences(new GeofencingRequest.Builder().addGeofence(
                new Geofence.Builder().setRequestId("1001").setCircularRegion(39.8, -89.6, 200).build()).build(), app.getGeofencePendingIntent());
    }

    static AlertDialog awaitDialog() {
        // This waits until the newest dialog is showing, not just created.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static ShadowWebView web(WebView w) {
        return shadowOf(w);
    }

    @Test
    public void createAccountFromSignIn() {
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        a.createAccountButton.performClick();
        CreateAccountView c = follow(a, CreateAccountView.class);
        c.firstNameField.setText("Ann");
        c.lastNameField.setText("Lee");
        c.emailField.setText("ann@example.com");
        c.createAccountButton.performClick();
        // A successful create shows a dialog naming the address the request posted.
        AlertDialog d = awaitDialog();
        assertEquals("ann@example.com", cloud.lastRequest("POST", "/rest/public/mobileCreateAccount").json().get("emailAddress").getAsString());
        assertTrue(shadowOf(d).getMessage().toString().contains("ann@example.com"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(c::isFinishing);
        // Confirming finishes the screen, and the next sign-in screen has the new address filled
        // in.
        assertEquals("ann@example.com", Robolectric.buildActivity(Authentication.class).setup().get().emailField.getText().toString());

        // an email already taken
        c = Robolectric.buildActivity(CreateAccountView.class).setup().get();
        c.emailField.setText(EMAIL);
        c.createAccountButton.performClick();
        d = awaitDialog();
        // An address that is already registered gets an error dialog.
        assertEquals("Error", shadowOf(d).getTitle());
        d.dismiss();
        // no address at all
        c.emailField.setText("");
        c.createAccountButton.performClick();
        // An empty address also ends in an error dialog titled "Error".
        assertEquals("Error", shadowOf(awaitDialog()).getTitle());

        // terms and privacy
        c.touButton.performClick();
        MercuryWebView w = follow(c, MercuryWebView.class);
        // Terms and privacy open the theme's URLs in MercuryWebView.
        assertEquals(app.getThemeAttributes().termsUrl, web(w.webView).getLastLoadedUrl());
        c.privacyPolicyButton.performClick();
        w = follow(c, MercuryWebView.class);
        assertEquals(app.getThemeAttributes().privacyPolicyUrl, web(w.webView).getLastLoadedUrl());
    }

    @Test
    public void resetPassword() {
        app.getPreferences().setEmail(EMAIL);
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        a.forgotPasswordButton.performClick();
        ResetPasswordView r = follow(a, ResetPasswordView.class);
        // The reset screen is filled in with the email stored in preferences.
        assertEquals(EMAIL, r.emailField.getText().toString());
        r.resetButton.performClick();
        AlertDialog d = awaitDialog();
        assertEquals(EMAIL, cloud.lastRequest("POST", "/rest/public/mobileReset").json().get("emailAddress").getAsString());
        assertTrue(shadowOf(d).getMessage().toString().contains(EMAIL));
        // A successful reset leaves the stored email as it was.
        assertEquals(EMAIL, app.getPreferences().getEmail());

        r.emailField.setText("nobody@example.com");
        r.resetButton.performClick();
        // Comparing with d makes the wait end only when a new dialog is showing, not the success
        // dialog from before.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(EMAIL, app.getPreferences().getEmail());
    }

    @Test
    public void unitsOnProfile() {
        LocationView list = signIn();
        ProfileView p = openProfile(list);
        p.findViewById(R.id.cRadio).performClick(); // a tap; RadioGroup.check() would tell the listener twice
        // The unit change is saved to the cloud's preferences, and the app's local preference
        // follows.
        waitFor(() -> "C".equals(cloud.getPrefs().get("PREF_TEMPERATURE_UNIT").getAsString()));
        assertFalse(app.getPreferences().isFahrenheit());
        list.refreshView();
        // Texts are joined with "|". In Celsius the living room reads 22.0 inside and a 20.0 heat
        // target; the full text is the failure message.
        assertTrue(texts(list.locationList), texts(list.locationList).contains("Living Room|Inside|22|.0|°|Target|20|.0|°|Heat|"));
        p.findViewById(R.id.fRadio).performClick(); // a tap; RadioGroup.check() would tell the listener twice
        waitFor(() -> "F".equals(cloud.getPrefs().get("PREF_TEMPERATURE_UNIT").getAsString()));
        assertTrue(app.getPreferences().isFahrenheit());
    }

    @Test
    public void widgetRefreshInterval() {
        // A thermostat widget with a uuid exists before the interval is picked, so the refresh
        // task has a widget to serve.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ThermostatWidgetProvider.class, R.layout.thermostat_widget);
        new ThermostatWidgetPrefs(app, widget).setUuid("5cdad4000101");
        ProfileView p = openProfile(signIn());
        p.intervalRow.performClick();
        // Item 4 is 15 minutes: stored as 900000 ms and scheduled as a 900 s period.
        shadowOf(awaitDialog()).clickOnItem(4);
        assertEquals(900000, app.getPreferences().getWidgetRefreshInterval(0));
        assertEquals("15 minutes", p.intervalView.getText().toString());
        PeriodicTask task = (PeriodicTask) GcmNetworkManager.getInstance(app).getScheduledTasks().stream()
                .filter(t -> t.getTag().equals(ThermostatUpdateTaskService.PERIODIC_TASK_TAG)).findFirst().get();
        assertEquals(900, task.getPeriod());
    }

    @Test
    public void supportRateAndCredits() {
        ProfileView p = openProfile(signIn());
        p.supportRow.performClick();
        ShadowWebView w = web(follow(p, MercuryWebView.class).webView);
        assertEquals(cloud.getBaseUrl() + "/support.html", w.getLastLoadedUrl());
        // The support page gets the session's mobile token as the X-Mobile-Auth header.
        assertEquals(app.getPreferences().getMtoken(), w.getLastAdditionalHttpHeaders().get("X-Mobile-Auth"));
        p.rateAppRow.performClick();
        Intent rate = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the store page for this package with ACTION_VIEW.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
        p.creditsRow.performClick();
        assertNotNull(follow(p, AboutView.class).findViewById(R.id.header));
    }

    @Test
    public void signOutFromProfileAndBroadcast() {
        LocationView list = signIn();
        addRegion();
        ProfileView p = openProfile(list);
        p.signOutRow.performClick();
        // Sign-out ends the profile with result code 591, which the list must handle.
        assertEquals(591, shadowOf(p).getResultCode());
        // The result is delivered by hand with the intent saved in openProfile, as the framework
        // would on return.
        shadowOf(list).receiveResult(profileIntent, 591, shadowOf(p).getResultIntent());
        assertSignedOut();
        assertTrue(list.isFinishing());
        // The list finishes and opens Authentication in LOGIN mode.
        assertEquals(Authentication.ScreenMode.LOGIN, follow(list, Authentication.class).mode);

        // the SIGN_OUT broadcast does the same
        app.getAppState().authToken = storeSession();
        addRegion();
        app.sendBroadcast(new Intent("RadioThermostat.com.SIGN_OUT_BROADCAST_SIGNAL"));
        assertSignedOut();
    }

    /** Plays the WebView's part: answers the offer screen's element lookups from the page the stand-in serves. */
    void showPage(ProgramOffersWidgetView o, String path) throws Exception {
        String page = IOUtils.toString(new URL(cloud.getBaseUrl() + path), StandardCharsets.UTF_8);
        ShadowWebView w = web(o.webView);
        // Rendering done starts the screen's id lookups by JavaScript.
        o.onRenderingStateChanged(false);
        for (String id : new String[] {"webview-apply-now", "webview-form", "webview-review"}) {
            // Ids are asked one at a time; the loop stops at the first id the last script did not
            // ask for.
            if (!w.getLastEvaluatedJavascript().contains("'" + id + "'")) break;
            // The callback gets a JSON string: the quoted id when the page has an element with
            // that id, else "null".
            w.getLastEvaluatedJavascriptCallback().onReceiveValue(page.contains("id=\"" + id + "\"") ? "\"" + id + "\"" : "null");
        }
        // Idling runs the UI changes the answers posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void programOffers() throws Exception {
        Authentication a = typeAndSignIn(EMAIL, PASSWORD);
        waitFor(a::isFinishing);
        // With pushed offers on, sign-in opens the offer screen first.
        ProgramOffersWidgetView o = follow(a, ProgramOffersWidgetView.class);
        assertEquals(cloud.getBaseUrl() + "/enroll/peak-saver", web(o.webView).getLastLoadedUrl());
        assertEquals(app.getPreferences().getMtoken(), web(o.webView).getLastAdditionalHttpHeaders().get("X-Mobile-Auth"));
        // The sell page shows "Not now"; tapping it finishes the screen and stores a timestamp.
        showPage(o, "/enroll/peak-saver"); // the sell page of a pushed offer
        assertEquals(View.VISIBLE, o.notNowButton.getVisibility());
        o.notNowButton.performClick();
        assertTrue(o.isFinishing());
        Long notNow = app.getPreferences().getEnrollmentWidgetNotNowTs();
        assertNotNull(notNow);

        // the next start asks with notNowTs, and the offer is not pushed again
        app.session = null;
        Authentication b = Robolectric.buildActivity(Authentication.class).setup().get();
        waitFor(b::isFinishing);
        assertEquals("notNowTs=" + notNow, cloud.lastRequest("GET", "/rest/enroll/get_program_offer").query);
        // The stored timestamp is sent as notNowTs, and this time sign-in goes straight to
        // LocationView.
        assertEquals(LocationView.class.getName(), shadowOf(b).peekNextStartedActivity().getComponent().getClassName());

        // asked before: "Don't ask again" turns pushed offers off
        o = Robolectric.buildActivity(ProgramOffersWidgetView.class).setup().get();
        o.notNowButton.performClick();
        // The second "Not now" asks again; its negative button turns pushed offers off in the
        // cloud's preferences.
        awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !cloud.getPrefs().get("ENABLE_PUSHED_PROGRAM_OFFERS").getAsBoolean());

        // the toggle in the offer settings turns them on again
        ProfileView p = openProfile(follow(b, LocationView.class));
        p.offersRow.performClick();
        ProgramOffersSettingsView s = follow(p, ProgramOffersSettingsView.class);
        assertFalse(s.offersToggle.isChecked());
        s.offersToggle.performClick();
        // The settings toggle shows the stored off state, and one tap writes true back.
        waitFor(() -> cloud.getPrefs().get("ENABLE_PUSHED_PROGRAM_OFFERS").getAsBoolean());
    }

    @Test
    public void programOfferSignUp() throws Exception {
        Authentication a = typeAndSignIn(EMAIL, PASSWORD);
        waitFor(a::isFinishing);
        ProgramOffersWidgetView o = follow(a, ProgramOffersWidgetView.class);
        // a link to another host loads without the session's headers; one on the server gets them
        assertFalse(web(o.webView).getWebViewClient().shouldOverrideUrlLoading(o.webView, "https://elsewhere.example/terms"));
        // A link on the server returns true: the screen loads it itself, as the last loaded URL
        // shows.
        assertTrue(web(o.webView).getWebViewClient().shouldOverrideUrlLoading(o.webView, cloud.getBaseUrl() + "/support.html"));
        assertEquals(cloud.getBaseUrl() + "/support.html", web(o.webView).getLastLoadedUrl());
        showPage(o, "/enroll/peak-saver");
        o.signUpButton.performClick();
        // Each page's ids decide which buttons show: the form page shows Submit, and the review
        // page marks the offer as submitted.
        showPage(o, "/enroll/peak-saver/form");
        assertEquals(View.VISIBLE, o.submitButton.getVisibility());
        o.submitButton.performClick();
        showPage(o, "/enroll/peak-saver/review");
        assertTrue(o.offerSubmitted);
        o.doneButton.performClick();
        assertTrue(o.isFinishing());
        // Finishing after a submitted offer clears programOfferAvailable.
        assertFalse(app.getAppState().programOfferAvailable);
    }

    @Test
    public void runtimeHistory() throws Exception {
        LocationView list = signIn();
        String token = app.getPreferences().getMtoken();
        // Child 1 is the Living Room row.
        list.locationList.getChildAt(1).performClick(); // Living Room, in Home (USAGE)
        ThermostatView t = follow(list, ThermostatView.class);
        t.performanceButton.performClick();
        RuntimeView r = follow(t, RuntimeView.class);
        ShadowWebView w = web(r.webView);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = Calendar.getInstance();
        String page = cloud.getBaseUrl() + "/runtime_mobile.html#1001/5cdad4000101/";
        // The page URL is the runtime page with location id, thermostat uuid and date after the
        // "#"; it starts at today.
        assertEquals(page + f.format(day.getTime()), w.getLastLoadedUrl());
        assertEquals(token, w.getLastAdditionalHttpHeaders().get("X-Mobile-Auth"));
        // Today has no later day, so "next" is hidden; after going back one day it shows.
        assertEquals(View.INVISIBLE, r.nextButton.getVisibility());

        r.previousButton.performClick();
        day.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(page + f.format(day.getTime()), w.getLastLoadedUrl());
        assertEquals(View.VISIBLE, r.nextButton.getVisibility());

        r.calendarButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker cannot pick a future date.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // Picking two more days back lands three days before today, and the page reloads with that
        // date.
        day.add(Calendar.DAY_OF_YEAR, -2);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> w.getLastLoadedUrl().equals(page + f.format(day.getTime())));

        // the page's /rest/ request goes through the proxy with the token; its updateTitle fills the labels.
        // A server error is not kept: the next ask gets the data.
        String runtime = cloud.getBaseUrl() + "/rest/runtime/1001/5cdad4000101/" + f.format(day.getTime());
        cloud.forceStatus("GET", "/rest/runtime/.*", 500);
        ((JsonProxyWebViewClient) w.getWebViewClient()).shouldInterceptRequest(r.webView, runtime);
        cloud.clearForced();
        WebResourceResponse json = ((JsonProxyWebViewClient) w.getWebViewClient()).shouldInterceptRequest(r.webView, runtime);
        // Once the forced error is cleared, the same request returns data, so the failure was not
        // cached.
        assertTrue(IOUtils.toString(json.getData(), StandardCharsets.UTF_8).contains("2h 15m"));
        assertEquals(token, cloud.lastRequest("GET", "/rest/runtime/.*").header("X-Mobile-Auth"));
        ((RuntimeView.WebAppInterface) w.getJavascriptInterface("Android")).updateTitle(f.format(day.getTime()), "2h 15m");
        waitFor(() -> r.totalLayout.getVisibility() == View.VISIBLE);
        assertEquals("2h 15m", r.runtimeText.getText().toString());
    }
}
