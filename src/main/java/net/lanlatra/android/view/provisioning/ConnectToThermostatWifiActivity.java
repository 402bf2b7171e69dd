/*
 * Asks the user to join the thermostat's own Wi-Fi network and moves to network selection once the
 * phone is on it. onStart, and onResume after it, call proceedIfReady only while location
 * permission is held. proceedIfReady requires the resource reference to report a thermostat
 * network and, on API 21 and later, location services to be on; it then hands a SelectWifiActivity
 * intent to finishWithResult and closes. A refused permission leads to dialog 88882, which opens
 * the app's settings. The Wi-Fi settings button falls back to running the check directly when no
 * settings screen exists.
 */
package net.lanlatra.android.view.provisioning;

import RadioThermostat.com.R;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import app.support.DebugLog;
import app.firmware.LocationSettings;
import app.views.TextHighlighter;
import c.a.a.n.setup.ResourceReference;
import app.webview.LocationPermissions;

import net.lanlatra.android.view.AddDeviceActivity;

public class ConnectToThermostatWifiActivity extends AddDeviceActivity {

    /**
     * Read once in onCreate; showNetworkName and proceedIfReady both use it.
     */
    public ResourceReference provisioner;

    /**
     * Cleared at each onStart and set only when permission is held, so onResume repeats the check
     * only in that case.
     */
    public boolean resumeCheckPending;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_thermostat_wifi_activity);

        provisioner = themeAttributes.getResourceReference();

        showNetworkName();
        setupSettingsButton();
    }

    @Override
    public Dialog onCreateDialog(int id) {

        // Default for both buttons: any dialog without its own handler closes the screen,
        // including Cancel in 88881 and 88882.
        DialogInterface.OnClickListener acknowledgeErrorListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        };

        String title;
        String text;
        String okButtonText = "OK";
        DialogInterface.OnClickListener okListener = acknowledgeErrorListener;
        String cancelButtonText = null;
        DialogInterface.OnClickListener cancelListener = acknowledgeErrorListener;

        switch (id) {

            // OK asks for location permission again through LocationPermissions; Cancel keeps the
            // closing default.
            case 88881:

                title = getString(R.string.location_permission_not_granted_title);
                text = getString(R.string.location_wifi_permission_not_granted_message);
                // Held in a final local so the anonymous listener can pass this activity on.
                final ConnectToThermostatWifiActivity activity = this;
                okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationPermissions.requestPermission(activity);
                    }
                };

                cancelButtonText = "Cancel";
                break;

            // OK opens the app's settings page through triggerSettingsRetry, where permission can
            // be granted by hand.
            case 88882:

                title = getString(R.string.location_permission_not_granted_title);
                text = getString(R.string.location_wifi_permission_required_message);
                okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       triggerSettingsRetry(ConnectToThermostatWifiActivity.this);
                    }
                };

                okButtonText = "Settings";
                cancelButtonText = "Cancel";
                break;

            // Any other id gets a generic error dialog whose OK closes the screen.
            default:
                title = getString(R.string.ERROR_TITLE);
                text = getString(R.string.UNEXPECTED_ERROR);
        }

        return createDialog(
            title,
            text,
            okButtonText,
            okListener,
            cancelButtonText,
            cancelListener
        );
    }

    public final void setupSettingsButton() {
        findViewById(R.id.goto_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    startActivityWithSlide(intent);

                }
                catch (ActivityNotFoundException e) {
                    // Without a Wi-Fi settings activity the user cannot switch networks here, so
                    // the check runs against the current network instead.
                    DebugLog.debugWithThrowable(tag, "Unable to launch WiFi Settings Activity. Running in an emulator?", e);

                    proceedFromActivity(ConnectToThermostatWifiActivity.this);
                }

            }
        });
    }

    public final void proceedIfReady() {
        boolean connected = provisioner.isThermostatNetwork();

        boolean locationEnabled;

        // Location is checked only when already connected and on API 21 or later. For example,
        // connected on API 19 counts location as enabled and proceeds.
        if (connected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            locationEnabled = LocationSettings.isLocationEnabled(this);

        } else {
            locationEnabled = true;
        }

        // If either check fails nothing happens; the next onResume or a granted permission tries
        // again.
        if (connected && locationEnabled) {
            Intent intent = new Intent(this, SelectWifiActivity.class);

            finishWithResult(intent);
            finish();
        }
    }

    public final void showNetworkName() {
        TextView textView = findViewById(R.id.message);

        String template = textView.getText().toString();

        String networkName = provisioner.getSsidPrefix();

        // The SSID prefix fills "<network_name>" and is then set in bold, so the user sees which
        // network name to look for.
        String value = template.replace("<network_name>", networkName);
        textView.setText(value);

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        TextHighlighter.highlight(boldSpan, textView, networkName);
    }

    /**
     * Static entry points let the anonymous listeners call the instance methods.
     */
    public static void proceedFromActivity(ConnectToThermostatWifiActivity activity) {
        activity.proceedIfReady();
    }

    public static void triggerSettingsRetry(ConnectToThermostatWifiActivity activity) {
        activity.openAppSettings();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (resumeCheckPending) {
            proceedIfReady();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        resumeCheckPending = false;

       if (LocationPermissions.checkPermission(this)) {

           // Checked right away. onResume, which follows onStart, then checks once more because of
           // the flag set below.
           proceedIfReady();

           resumeCheckPending = true;
       }

    }

    public static String getLogTag() {
        return tag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // parseResult maps the request code and grant array to a result; any result other than
        // GRANTED or NOT_GRANTED is ignored.
        LocationPermissions.PermissionResult result = LocationPermissions.parseResult(requestCode, grantResults);

        if (result == LocationPermissions.PermissionResult.GRANTED) {

            proceedIfReady();

        } else if (result == LocationPermissions.PermissionResult.NOT_GRANTED) {

            // A refusal leads to dialog 88882, which points to the app's settings.
            showDialogIfVisible(88882);

        }
    }
}
