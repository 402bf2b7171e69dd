/*
 * Acts as the app's splash and sign-in screen, and decides whether a stored session can skip
 * straight to the main screens. onCreate resolves the shared AppState and reattaches any tasks
 * carried across a configuration change, then restoreState picks one of three paths: the login
 * form, opening the main screen directly, or the splash screen plus a settings load. Signing in
 * runs AuthenticateTask, whose success stores the token and chains into SettingsTask. SettingsTask
 * fills the session with locations, thermostats, unit flags and program-offer state, then
 * navigateIfNoLocations opens LocationView and finishes. Either task's failure returns to the
 * login form and maps the exception to a numbered dialog; only AuthException wipes the stored
 * token.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.support.DebugLog;
import app.support.ServerSwitcher;
import app.firmware.HttpClients;
import app.firmware.RestApi;
import app.geofence.GeofenceManager;
import app.webview.LocationPermissions;
import app.widget.ThermostatWidgetPrefs;

import com.flurry.android.FlurryAgent;

import okhttp3.OkHttpClient;

import java.util.Collections;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Preference;
import net.lanlatra.android.services.PollingService;

import org.json.JSONObject;

public class Authentication extends AbstractFormView {
  public static final String TAG = Authentication.class.getSimpleName();

  /**
   * Dialog ids passed to showDialogIfVisible and resolved in onCreateDialog's switch; they only
   * need to differ from one another there.
   */
  private static final int DIALOG_SIGNIN_ERROR = 100;
  private static final int DIALOG_LOCKED_LOCKOUT = 101;
  private static final int DIALOG_ACCOUNT_LOCKED = 102;
  private static final int DIALOG_IP_LOCKED = 103;
  private static final int DIALOG_PASSWORD_RESET_NEEDED = 104;
  private static final int DIALOG_EXPIRED_SESSION = 105;
  private static final int DIALOG_GENERIC_ERROR = 106;
  private static final int DIALOG_SERVER_SWITCHED = 107;
  /**
   * Dialog id for a refused location permission; it is the only dialog here whose OK button does
   * something, which is to open the main screen.
   */
  private static final int DIALOG_LOCATION_PERMISSION_DENIED = 88881;

  /**
   * SPLASH means the splash layout is showing; LOGIN and SWITCH both mean the authentication
   * layout is showing, with SWITCH also revealing the server field.
   */
  public enum ScreenMode { SPLASH, LOGIN, SWITCH }

  /**
   * Null until a layout is built; showLoginForm inflates the form only when mode is neither LOGIN
   * nor SWITCH.
   */
  public ScreenMode mode;
  /**
   * False when the application had no AppState at onCreate and one had to be created; restoreState
   * then reloads settings under the splash screen instead of opening the main screen at once.
   */
  public boolean sessionAvailable = true;

  public MercuryApplication.AppState session;

  /**
   * Read from preferences in onCreate; it prefills the email field, and onSignIn compares against
   * it to decide whether the current token can be reused.
   */
  public String lastEmail;

  /**
   * Both flags are copied from the theme attributes in restoreState, before showLoginForm reads
   * them to set button visibility.
   */
  public boolean canCreateAccount;
  public boolean forgotPasswordEnabled;

  // if set, we're currently authenticating
  public AuthenticateTask authTask = null;

  // if set, we're currently loading settings
  public SettingsTask settingsTask = null;

  // state kept across configuration changes, e.g. a screen rotation
  public static class RetainedState {
    public AuthenticateTask authTask;
    public SettingsTask settingsTask;
    public ScreenMode mode;
    /**
     * The progress text at the moment of a configuration change, written back into progressMessage
     * by restoreState.
     */
    public String message;
  }

  /**
   * Takes the password as its single execute argument and yields the session token, or null with
   * error set.
   */
  public static class AuthenticateTask extends ActivityTask<String, Void, String> {
    public final MercuryApplication app;
    public final MercuryApplication.AppState session;
    public final String email;

    /**
     * The activity reference is assigned directly so onPostExecute can reach this screen; detach
     * clears it, and onPostExecute then does nothing.
     */
    public AuthenticateTask(Authentication activity, MercuryApplication app, MercuryApplication.AppState session, String email) {
      super.activity = activity;
      this.app = app;
      this.session = session;
      this.email = email;
    }

    @Override
    public String doInBackground(String... params) {
      // A fresh OkHttpClient carrying the app's user agent is built for each run.
      OkHttpClient client = HttpClients.createClientWithUserAgent(app.getUserAgent());
      try {
        // params[0] is the password handed to execute by attemptSignIn; the email comes from the
        // constructor.
        return RestApi.authenticate(email, params[0], session.baseUrl, app.getUserAgent(), client);
      } catch (Exception ex) {
        // Any exception, AuthException included, is kept in error and handled in onPostExecute on
        // the UI thread.
        setError(ex);
        return null;
      }
    }

    @Override
    public void onPostExecute(String authToken) {
      // Authentication can be destroyed before this is called
      if (!(super.activity instanceof Authentication)) return;

      Authentication activity = (Authentication)super.activity;

      // Cleared before branching so a later attemptSignIn can start a new task.
      activity.authTask = null;

      Exception error = this.error;
      boolean sessionReset = false;
      if (error == null) {
        // The returned token is stored both as the persisted session key and as the auth token
        // that SettingsTask sends with every request.
        app.getPreferences().setMtoken(authToken);
        app.getPreferences().setEmail(email);

        session.authToken = authToken;

        // Success chains straight into the settings load, and the progress indicator stays
        // visible.
        activity.fetchSettings();
      } else {
        // Only AuthException clears the token; connection and other errors leave it stored.
        if (error instanceof RestApi.AuthException) {
          // token is invalid--wipe it and start over
          app.getPreferences().setMtoken(null);
          session.authToken = null;
          sessionReset = true;
        }

        // The spinner is hidden, and the password is cleared only when the token was wiped.
        activity.showLoginForm(false, false, sessionReset);
        activity.showError(error);
      }
    }
  }

  /**
   * Takes no arguments and returns nothing; everything it loads is written into the session, the
   * preferences and the application's AppState.
   */
  public static class SettingsTask extends ActivityTask<Void, Void, Void> {
    public final MercuryApplication app;
    public final MercuryApplication.AppState session;

    public SettingsTask(Authentication activity, MercuryApplication app, MercuryApplication.AppState session) {
      super.activity = activity;
      this.app = app;
      this.session = session;
    }

    @Override
    public Void doInBackground(Void... params) {
      OkHttpClient client = HttpClients.createClientWithUserAgent(app.getUserAgent());
      try {
        DebugLog.debug(TAG, "getting settings for all locations");
        // Locations, thermostats and prefs are fetched in that order with the same token; an
        // exception skips every later step, so the session can end up partly updated.
        session.setLocations(RestApi.getLocations(session.authToken, session.baseUrl, client), activity.getApplicationContext());
        session.setThermostats(RestApi.getThermostats(session.authToken, session.baseUrl, client));

        JSONObject prefs = RestApi.getPrefs(session.authToken, session.baseUrl, client);

        // optString with a null fallback gives null for a missing key, so the equals check below
        // fails and the default branch runs.
        String temperatureUnit = prefs.optString(Preference.PREF_TEMPERATURE_UNIT.name(), null);
        // Any value other than "C", including a missing key, counts as Fahrenheit and sets
        // useFahrenheit to true.
        if ("C".equals(temperatureUnit)) {
          session.useFahrenheit = false;
        } else {
          session.useFahrenheit = true;
        }
        // The persisted Fahrenheit flag always equals useFahrenheit as computed just above.
        app.getPreferences().setFahrenheit(session.useFahrenheit);

        String distanceUnit = prefs.optString(Preference.PREF_DISTANCE_UNIT.name(), null);
        // Anything other than "km", including a missing key, sets useMiles to true.
        if ("km".equals(distanceUnit)) {
          session.useMiles = false;
        } else {
          session.useMiles = true;
        }

        String weightUnit = prefs.optString(Preference.PREF_WEIGHT_UNIT.name(), null);
        // Anything other than "kg", including a missing key, sets usePounds to true.
        if ("kg".equals(weightUnit)) {
          session.usePounds = false;
        } else {
          session.usePounds = true;
        }

        // When the theme disables program offers, the offer fields keep whatever values they
        // already had.
        if (app.getThemeAttributes().programOffersEnabled) {
          // The stored "not now" timestamp from preferences is sent with the offer request.
          JSONObject offer = RestApi.getProgramOffer(app.getPreferences().getEnrollmentWidgetNotNowTs(), session.authToken, session.baseUrl, client);
          // Example: a null offer gives enabled true, programId null, available false and
          // showProgramOffer false; an offer of {"enabled":false,"programId":"p1"} gives enabled
          // false, available true and, with no "display" key, showProgramOffer false.
          app.getAppState().programOfferEnabled = offer == null ? true : offer.optBoolean("enabled", true);
          String programId = offer != null ? offer.optString("programId", null) : null;
          app.getAppState().programId = programId;
          app.getAppState().programOfferAvailable = programId != null;
          // This flag is what openMainScreen checks to decide whether to push the program
          // offer screen.
          app.getAppState().showProgramOffer = offer == null ? false : offer.optBoolean("display", false);
        }
      } catch (Exception ex) {
        // The stack trace is printed and the exception stored; the method returns null either way.
        ex.printStackTrace();
        setError(ex);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      // Authentication can be destroyed before this is called
      if (!(super.activity instanceof Authentication)) return;

      Authentication activity = (Authentication)super.activity;
      // Cleared so fetchSettings can start another task later.
      activity.settingsTask = null;

      Exception error = this.error;
      boolean sessionReset = false;
      if (error == null) {
        // The success path leaves the progress indicator visible, because navigating normally
        // finishes this activity.
        activity.navigateIfNoLocations();
      } else {
        if (error instanceof RestApi.AuthException) {
          // token is invalid--wipe it and start over
          app.getPreferences().setMtoken(null);
          session.authToken = null;
          sessionReset = true;
        }

        activity.showLoginForm(false, false, sessionReset);
        activity.showError(error);
      }
    }
  }

  /**
   * Opens the main screen when there are no stored geofence regions or when location permission is
   * already held; otherwise it returns without navigating, and onRequestPermissionsResult moves on
   * once a grant result arrives.
   */
  public final void navigateIfNoLocations() {
    boolean hasActiveLocations = GeofenceManager.getStoredRegions(this).size() > 0;
    if (! hasActiveLocations || LocationPermissions.checkPermission(this)) {
      openMainScreen();
    }
    // no-op if permission has not been granted
  }

  /**
   * Routes by exception type. An AuthException's message is treated as a server reason code, so
   * "ERROR_IPLOCKEDOUT" shows the IP-lockout dialog. An ApiException goes to showConnectionError,
   * and anything else gets the generic dialog.
   */
  public final void showError(Throwable ex) {
    String msg = ex.getMessage();
    if (ex instanceof RestApi.AuthException) {
      showServerError(msg);
      FlurryAgent.logEvent("Authentication error dialog displayed");
    } else if (ex instanceof RestApi.ApiException) {
      showConnectionError(msg);
    } else {
      showDialogIfVisible(DIALOG_GENERIC_ERROR);
      FlurryAgent.logEvent("Authentication error dialog displayed");
    }
  }

  /**
   * ServerSwitcher returns a three-state Boolean. Null means ordinary credentials, so
   * AuthenticateTask runs. True means the server was switched, so the switched dialog and the
   * plain form are shown. False means the form is shown with the server field. Both switch
   * outcomes clear the password.
   */
  public final void attemptSignIn() {
    String email = emailField.getText().toString();
    String password = passwordField.getText().toString();
    // The progress indicator is shown before the switch check; in the switch branches,
    // showLoginForm(false, ...) hides it again.
    progressMessage.setText("Authenticating...");
    setProgressVisibility(View.VISIBLE);
    Boolean hasSwitchedServer = ServerSwitcher.handleServerSwitch(email, password, this, session);

    if (hasSwitchedServer != null) {
      if (hasSwitchedServer) {
        showDialogIfVisible(DIALOG_SERVER_SWITCHED);
        showLoginForm(false, false, true);
      } else {
        showLoginForm(false, true, true);
      }

      // The email field is cleared on the switch paths unless the splash screen is what is
      // showing.
      if (mode != ScreenMode.SPLASH) {
        emailField.setText("");
      }
    } else if (authTask == null) {
      DebugLog.debug(TAG, "executing AuthenticateTask");
      authTask = new AuthenticateTask(this, app, session, email);
      // The password travels as the execute argument rather than being stored on the task.
      authTask.execute(password);
    }
  }

  public final void fetchSettings() {
    progressMessage.setText("Retrieving your settings...");
    setProgressVisibility(View.VISIBLE);
    // As in attemptSignIn, an already running task suppresses a second one.
    if (settingsTask == null) {
      DebugLog.debug(TAG, "executing GetSettingsTask");
      settingsTask = new SettingsTask(this, app, session);
      settingsTask.execute();
    }
  }

  /**
   * Starts polling and app-wide refreshes, then opens LocationView with CLEAR_TOP. A program offer
   * or a thermostat screen may be stacked on top of it, and this activity finishes so Back does
   * not return here.
   */
  public final void openMainScreen() {
    PollingService.start(this);

    app.fetchSettings(true, false, false, true);
    app.refreshWeather(false);
    app.fetchTargetFirmware();

    Intent intent = new Intent(this, LocationView.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);

    // A valid widget id in the launching intent's extras selects that widget's uuid; otherwise the
    // uuid stored in preferences is used.
    String uuid = null;
    Bundle params = getIntent().getExtras();
    // getInt falls back to INVALID_APPWIDGET_ID, so a missing key takes the else branch.
    if (params != null && params.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID) {
      int widgetId = params.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
      ThermostatWidgetPrefs prefs = new ThermostatWidgetPrefs(this, widgetId);
      uuid = prefs.getUuid();

      FlurryAgent.logEvent("Launched app from Thermostat Widget");
    } else {
      uuid = app.getPreferences().getUuid();
    }

    // The pushed program offer takes priority over opening the thermostat, and showProgramOffer is
    // reset so it is shown only once.
    if (app.getThemeAttributes().programOffersEnabled && session.showProgramOffer) {
      DebugLog.debug(TAG, "launching program offer for programId = " + session.programId);
      FlurryAgent.logEvent("Program offer pushed", Collections.singletonMap("programId", session.programId));
      session.showProgramOffer = false;
      intent = new Intent(this, ProgramOffersWidgetView.class);
      intent.putExtra("showNotNow", true);
      startActivity(intent);
    } else if (uuid != null) {
      DebugLog.debug(TAG, "skipping to ThermostatView, uuid = " + uuid);

      Intent thermostatIntent = new Intent(this, ThermostatView.class);
      thermostatIntent.putExtra("uuid", uuid);
      startActivity(thermostatIntent);
    }

    // The slide animation applies to the last activity started above, and finish removes this
    // screen.
    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    finish();
  }

  /**
   * Worked cases: with no token, the login form is shown, with the spinner on if a task was
   * carried over. With a token and a retained LOGIN mode, the login form is shown. With a token
   * and a session that already existed, openMainScreen runs. With a token but a freshly created
   * AppState, the splash screen is shown and settings are loaded.
   */
  public final void restoreState() {
    ScreenMode mode = null;
    String message = null;

    if (getLastNonConfigurationInstance() instanceof RetainedState) {
      RetainedState state = (RetainedState)getLastNonConfigurationInstance();
      mode = state.mode;
      message = state.message;
    }

    canCreateAccount = app.getThemeAttributes().canCreateAccount;
    forgotPasswordEnabled = app.getThemeAttributes().forgotPasswordEnabled;

    if (session.authToken == null || mode == ScreenMode.LOGIN) {
      // The server field is shown only when the retained mode was SWITCH; clearPassword is false
      // so the form keeps its contents.
      showLoginForm(authTask != null || settingsTask != null, mode == ScreenMode.SWITCH, false);
    } else if (sessionAvailable) {
      openMainScreen();
      // This early return skips the message and "msg" handling, since the activity is finishing.
      return;
    } else {
      showSplashScreen();
      fetchSettings();
    }

    // Restores progress text from before the configuration change, such as "Retrieving your
    // settings...".
    if (message != null && progressMessage != null) {
      progressMessage.setText(message);
    }

    // A "msg" extra is treated as a server reason code; for example "EXPIRED_SESSION_KEY" shows
    // the expired-session dialog.
    Bundle params = getIntent().getExtras();
    if (params != null && params.containsKey("msg")) {
      showServerError(params.getString("msg"));
    }
  }

  public final void showSplashScreen() {
    // Because the mode is SPLASH, a later showLoginForm builds the form instead of reusing views.
    mode = ScreenMode.SPLASH;

    setContentView(R.layout.splash_screen);

    progressBar = findViewById(R.id.progress);
    progressMessage = findViewById(R.id.progress_message);
    versionLabel = findViewById(R.id.version);

    try {
      String name = getPackageName();
      // If the package's own name cannot be found, the label falls back to "Unknown".
      PackageInfo pkgInfo = getPackageManager().getPackageInfo(name, 0);
      String version = pkgInfo.versionName;
      versionLabel.setText(version);
    } catch (PackageManager.NameNotFoundException ex) {
      versionLabel.setText("Unknown");
    }

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // In landscape, the top and right padding are zeroed and the bottom padding is cut to a
      // fifth by integer division, so 52 becomes 10.
      versionLabel.setPadding(versionLabel.getPaddingLeft(), 0, 0, versionLabel.getPaddingBottom() / 5);
    }

    poweredByLogo = findViewById(R.id.powered_by);
    // INVISIBLE rather than GONE keeps the logo's space in the layout.
    poweredByLogo.setVisibility(showBottomImage ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Inflates and wires the authentication layout only on the first switch from a non-form mode.
   * Later calls reuse the views and only adjust the server field, the progress indicator and the
   * password; the mode is not changed to SWITCH then.
   */
  public final void showLoginForm(boolean showProgress, boolean showServer, boolean clearPassword) {
    if (mode != ScreenMode.LOGIN && mode != ScreenMode.SWITCH) {
      // only build the form when it isn't already showing
      if (showServer) {
        mode = ScreenMode.SWITCH;
      } else {
        mode = ScreenMode.LOGIN;
      }

      setContentView(R.layout.authentication);

      progressBar = findViewById(R.id.progress);
      progressMessage = findViewById(R.id.progress_message);

      serverLabel = findViewById(R.id.server_label);
      serverField = findViewById(R.id.server);
      emailField = findViewById(R.id.emailAddress);
      // The email is prefilled only when the newly inflated field is empty.
      if (emailField.getEditableText().length() == 0 && lastEmail != null) {
        emailField.setText(lastEmail);
      }
      passwordField = findViewById(R.id.password);
      // While a token exists the form looks filled in; onSignIn then reuses the token when the
      // email is unchanged, so this text is never sent.
      if (passwordField.getEditableText().length() == 0 && session.authToken != null) {
        // set password field to a placeholder while a session exists
        passwordField.setText("abcdefghijklmnop");
      }
      passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
          // Done, Next, or an Enter key-up all trigger sign-in, and the event is consumed by
          // returning true.
          if (actionId == EditorInfo.IME_ACTION_DONE ||
              actionId == EditorInfo.IME_ACTION_NEXT ||
              (keyEvent != null &&
                  keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                  keyEvent.getAction() == KeyEvent.ACTION_UP)) {
            onSignIn(textView);
            return true;
          }

          return false;
        }
      });
      signInButton = findViewById(R.id.signInButton);
      signInButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          onSignIn(view);
        }
      });

      createAccountButton = findViewById(R.id.createAccountButton);
      createAccountButton.setVisibility(canCreateAccount ? View.VISIBLE : View.GONE);
      createAccountButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(Authentication.this, CreateAccountView.class));
          overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
      });
      forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
      forgotPasswordButton.setVisibility(forgotPasswordEnabled ? View.VISIBLE : View.GONE);
      // With the create-account button gone, the left margin is removed so the forgot-password
      // button is not offset.
      if (!canCreateAccount && forgotPasswordEnabled) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) forgotPasswordButton.getLayoutParams();
        params.leftMargin = 0;
        forgotPasswordButton.setLayoutParams(params);
      }
      forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(Authentication.this, ResetPasswordView.class));
          overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
      });

      topImage = findViewById(R.id.header);
      bottomImage = findViewById(R.id.footer);
      updateImageVisibility();
    }

    // This only ever reveals the server field; onSignIn hides it again.
    if (showServer) {
      serverLabel.setVisibility(View.VISIBLE);
      serverField.setVisibility(View.VISIBLE);
      serverField.setText(session.baseUrl);
    }

    setProgressVisibility(showProgress ? View.VISIBLE : View.GONE);

    if (clearPassword) {
      passwordField.setText("");
    }
  }

  /**
   * Several invalid-credential codes share the sign-in dialog, while a null or unrecognised reason
   * falls through to the generic dialog.
   */
  public final void showServerError(String reason) {
    if ("ERROR_INVALIDEMAIL".equals(reason) ||
        "ERROR_INVALIDPASSWORD".equals(reason) ||
        "ERROR_INVALIDEMAILPASSWORDCOMBINATION".equals(reason) ||
        "INVALID_SESSION_KEY".equals(reason)) {
      showDialogIfVisible(DIALOG_SIGNIN_ERROR);
    } else if ("ERROR_TOOMANYFAILS".equals(reason)) {
      showDialogIfVisible(DIALOG_LOCKED_LOCKOUT);
    } else if ("ERROR_ACCOUNTLOCKOUT".equals(reason)) {
      showDialogIfVisible(DIALOG_ACCOUNT_LOCKED);
    } else if ("ERROR_IPLOCKEDOUT".equals(reason)) {
      showDialogIfVisible(DIALOG_IP_LOCKED);
    } else if ("ERROR_PASSWORDRESET".equals(reason)) {
      showDialogIfVisible(DIALOG_PASSWORD_RESET_NEEDED);
    } else if ("EXPIRED_SESSION_KEY".equals(reason)) {
      showDialogIfVisible(DIALOG_EXPIRED_SESSION);
    } else {
      showDialogIfVisible(DIALOG_GENERIC_ERROR);
    }
  }

  @Override
  public Dialog onCreateDialog(int id) {
    String title = null;
    String message = null;
    DialogInterface.OnClickListener listener = null;

    switch (id) {
      case DIALOG_SIGNIN_ERROR:
        title = getString(R.string.SIGN_IN_ERROR_TITLE);
        message = getString(R.string.UNABLE_TO_SIGN_IN);
        break;
      case DIALOG_LOCKED_LOCKOUT:
        title = getString(R.string.SIGN_IN_ERROR_TITLE);
        message = getString(R.string.ACCOUNT_LOCKED_OUT_RESET);
        break;
      case DIALOG_ACCOUNT_LOCKED:
        title = getString(R.string.SIGN_IN_ERROR_TITLE);
        message = getString(R.string.ACCOUNT_LOCKED_OUT);
        break;
      case DIALOG_IP_LOCKED:
        title = getString(R.string.SIGN_IN_ERROR_TITLE);
        message = getString(R.string.IP_ADDRESS_LOCKED_OUT);
        break;
      case DIALOG_PASSWORD_RESET_NEEDED:
        title = getString(R.string.SIGN_IN_ERROR_TITLE);
        message = getString(R.string.PASSWORD_RESET);
        break;
      case DIALOG_EXPIRED_SESSION:
        title = getString(R.string.SIGN_IN_ERROR_TITLE);
        message = getString(R.string.SESSION_EXPIRED);
        break;
      case DIALOG_GENERIC_ERROR:
        title = getString(R.string.ERROR_TITLE);
        message = getString(R.string.UNEXPECTED_ERROR);
        break;
      case DIALOG_SERVER_SWITCHED:
        title = getString(R.string.SERVER_SWITCHED_TITLE);
        message = getString(R.string.SERVER_SWITCHED);
        break;
      case DIALOG_LOCATION_PERMISSION_DENIED:
        title = getString(R.string.location_permission_not_granted_title);
        message = getString(R.string.location_permission_not_granted_message);
        listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            openMainScreen();
          }
        };
        break;
      default:
        return super.onCreateDialog(id);
    }

    // Every message has the %LOGIN% placeholder replaced with the word "email".
    message = message.replaceAll("%LOGIN%", "email");
    // Only the location-permission case sets a listener, so it alone gets an OK button that opens
    // the main screen; the rest are plain alerts.
    if (listener == null) {
      return createAlert(title, message);
    } else {
      return createDialog(title, message, "OK", listener, null, null);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The session must be resolved before restoreState, which reads its token.
    session = app.getAppState();
    if (session == null) {
      sessionAvailable = false;
      // An AppState is created when none exists, and the flag makes restoreState reload settings
      // instead of trusting the empty session.
      session = app.ensureAppState();
    }

    lastEmail = app.getPreferences().getEmail();
    if (getLastNonConfigurationInstance() instanceof RetainedState) {
      RetainedState state = (RetainedState)getLastNonConfigurationInstance();
      if (state.authTask != null) {
        authTask = state.authTask;
        // Re-points a task started by the previous instance at this one, so its onPostExecute
        // updates the visible screen.
        authTask.attach(this);
      }
      if (state.settingsTask != null) {
        settingsTask = state.settingsTask;
        settingsTask.attach(this);
      }
    }

    // Runs last because it reads session, authTask and settingsTask, all set above.
    restoreState();
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    RetainedState state = new RetainedState();

    if (authTask != null) {
      authTask.detach();
    }
    state.authTask = authTask;

    if (settingsTask != null) {
      settingsTask.detach();
    }
    state.settingsTask = settingsTask;

    state.mode = mode;
    // progressMessage is null when restoreState went straight to openMainScreen without building a
    // layout.
    if (progressMessage != null) {
      state.message = progressMessage.getText().toString();
    }

    return state;
  }

  @Override
  public void onPause() {
    // Tasks are detached only when finishing; after that their onPostExecute returns early. An
    // ordinary pause keeps the reference.
    if (isFinishing()) {
      if (authTask != null) {
        authTask.detach();
      }

      if (settingsTask != null) {
        settingsTask.detach();
      }
    }

    super.onPause();
  }

  /**
   * Hides the keyboard, applies a visible server field, then runs either a full sign-in or a
   * settings load with the existing token.
   */
  public final void onSignIn(View view) {
    InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    // A visible server field means the SWITCH form; its value goes to ServerSwitcher before
    // signing in, and the mode drops back to LOGIN.
    if (serverField.getVisibility() == View.VISIBLE) {
      ServerSwitcher.setServer(serverField.getText().toString(), this, session);
      serverLabel.setVisibility(View.GONE);
      serverField.setVisibility(View.GONE);
      mode = ScreenMode.LOGIN;
    }

    if (session.authToken == null || !emailField.getText().toString().equalsIgnoreCase(lastEmail)) {
      attemptSignIn();
    } else {
      fetchSettings();
    }
  }

  /**
   * These views are assigned by showLoginForm or showSplashScreen and stay null until the matching
   * layout is built.
   */
  public EditText emailField;
  public EditText passwordField;
  public EditText serverField;

  public Button signInButton;
  public Button createAccountButton;
  public Button forgotPasswordButton;

  public TextView serverLabel;
  public TextView versionLabel;
  public ImageView poweredByLogo;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    LocationPermissions.PermissionResult permissionResult = LocationPermissions.parseResult(requestCode, grantResults);

    if (permissionResult == LocationPermissions.PermissionResult.GRANTED) {
      openMainScreen();
    } else if (permissionResult == LocationPermissions.PermissionResult.NOT_GRANTED) {
      showDialogIfVisible(DIALOG_LOCATION_PERMISSION_DENIED);
      GeofenceManager.removeAllGeofences(this);
    }
  }
}
