/*
 * Checks that a location-based setup screen can run: Google Play services, where the app is
 * installed, whether a location provider is on, and high-accuracy mode. onStart clears readiness
 * and runs checkLocationServices only when the location permission is already held. The permission
 * callback re-runs the checks on a grant, or shows a settings dialog on a denial. Each failed
 * check raises a numeric dialog id, and onCreateDialog turns it into a Play services error dialog
 * or a titled dialog with Settings and Cancel. Readiness is kept by subclasses through the
 * abstract setServicesReady.
 */
package net.lanlatra.android.view.radius;

import RadioThermostat.com.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import app.webview.LocationPermissions;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Abstract base that adds location readiness checks to AbstractRadiusView; concrete screens must
 * implement setServicesReady.
 */
public abstract class AbstractRadiusSetupView extends AbstractRadiusView {
    /**
     * Subclasses keep whether the location checks passed; checkLocationServices sets it before the
     * checks and clears it on every failure path.
     */
    public abstract void setServicesReady(boolean ready);

    /**
     * Checks run in a fixed priority and only the first failure shows a dialog: Play services,
     * then external storage, then no provider, then non-high-accuracy mode. When all pass, readiness
     * stays on for the subclass to continue.
     */
    public final void checkLocationServices() {
        // The flags start false, so a missing LocationManager or a thrown exception reads as
        // disabled and leads to dialog 886 or 887 instead of a pass.
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        boolean highAccuracyEnabled = false;

        // getSystemService may return null, so each provider query is guarded and a null manager
        // leaves both provider flags false.
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        try {
            if (lm != null) gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (lm != null) networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Settings.Secure.getInt without a default throws SettingNotFoundException when the
            // setting is absent, and the catch then leaves highAccuracyEnabled false;
            // battery-saving and sensors-only modes also count as not high accuracy.
            highAccuracyEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } catch (Exception ignore) {}

        // These two checks sit outside the try, so their results do not depend on whether the
        // provider queries threw.
        boolean externalStorage = isOnExternalStorage();
        int servicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // Readiness is set before branching so the success path leaves it on; each failure branch
        // turns it back off.
        setServicesReady(true);

        // Dialog ids are the ones handled in onCreateDialog
        if (servicesStatus != ConnectionResult.SUCCESS) {
            setServicesReady(false);
            // Example: SERVICE_MISSING maps to 880; a code such as SERVICE_INVALID, or any code
            // not named here, falls through to 883.
            if (servicesStatus == ConnectionResult.SERVICE_MISSING) {
                showDialogIfVisible(880);
            } else if (servicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                showDialogIfVisible(881);
            } else if (servicesStatus == ConnectionResult.SERVICE_DISABLED) {
                showDialogIfVisible(882);
            } else {
                showDialogIfVisible(883);
            }
            // The same event name is logged here and for the no-provider case below.
            FlurryAgent.logEvent("Location services error dialog displayed");
        } else if (externalStorage) {
            setServicesReady(false);
            showDialogIfVisible(885);
            FlurryAgent.logEvent("Radius support error dialog displayed");
        } else if (!gpsEnabled && !networkEnabled) {
            setServicesReady(false);
            showDialogIfVisible(886);
            FlurryAgent.logEvent("Location services error dialog displayed");
        } else if (!highAccuracyEnabled) {
            setServicesReady(false);
            showDialogIfVisible(887);
            FlurryAgent.logEvent("High accuracy location services error dialog displayed");
        }
    }

    /**
     * Reads the FLAG_EXTERNAL_STORAGE bit from this app's own ApplicationInfo; if the package
     * cannot be looked up, it reports false.
     */
    public final boolean isOnExternalStorage() {
        boolean externalStorage = false;

        PackageManager pm = getPackageManager();
        try {
            PackageInfo p = pm.getPackageInfo(getPackageName(), 0);
            // The flag is a single bit, so the masked value equals the flag only when that bit is
            // set.
            externalStorage = (p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        } catch (PackageManager.NameNotFoundException ignore){}

        return externalStorage;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Finishes the activity; it serves as Cancel for 887, 88881 and 88882 and as OK in the
        // default case, while 885 and 886 pass null for Cancel.
        OnClickListener onCancel = new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        switch (id) {
            // Google Play services missing
            case 880:
                // Play services dialogs use request code 0; 880 to 882 pass the same
                // ConnectionResult the check saw.
                return GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_MISSING, this, 0);

            // Google Play services update required
            case 881:
                return GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, this, 0);

            // Google Play services disabled
            case 882:
                return GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_DISABLED, this, 0);

            // any other Google Play services error
            case 883:
                // Every other Play services failure code is shown as SERVICE_INVALID.
                return GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_INVALID, this, 0);

            // app installed on external storage
            case 885: {
                String title = getString(R.string.external_storage_title);
                String message = getString(R.string.external_storage_message);
                String positive = "Settings";
                OnClickListener onLaunchSettings = new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                };
                String negative = "Cancel";
                return createDialog(title, message, positive, onLaunchSettings, negative, null);
            }

            // no location provider enabled
            case 886: {
                String title = getString(R.string.ls_not_found_title);
                String message = getString(R.string.ls_not_found_message);
                String positive = "Settings";
                OnClickListener onLaunchSettings = new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationSettings();
                    }
                };
                String negative = "Cancel";
                return createDialog(title, message, positive, onLaunchSettings, negative, null);
            }

            // location mode is not high accuracy
            case 887: {
                String title = getString(R.string.ls_not_high_accuracy_title);
                String message = getString(R.string.ls_not_high_accuracy_message);
                String positive = "Settings";
                OnClickListener onLaunchSettings = new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationSettings();
                    }
                };
                String negative = "Cancel";
                // Unlike 886, Cancel here finishes the activity.
                return createDialog(title, message, positive, onLaunchSettings, negative, onCancel);
            }

            // location permission not granted
            case 88881: {
                String title = getString(R.string.location_permission_not_granted_title);
                String message = getString(R.string.location_permission_not_granted_message);
                OnClickListener onRequest = new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LocationPermissions.requestPermission(AbstractRadiusSetupView.this);
                    }
                };
                String positive = "OK";
                String negative = "Cancel";
                return createDialog(title, message, positive, onRequest, negative, onCancel);
            }

            // location permission denied after the request
            case 88882: {
                String title = getString(R.string.location_permission_not_granted_title);
                String message = getString(R.string.location_permission_required_message);
                OnClickListener onLaunchSettings = new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                };
                String positive = "Settings";
                String negative = "Cancel";
                return createDialog(title, message, positive, onLaunchSettings, negative, onCancel);
            }

            default:
                // An unknown id gives a generic error dialog whose only button finishes the
                // activity.
                return createDialog(getString(R.string.ERROR_TITLE), getString(R.string.UNEXPECTED_ERROR), "OK", onCancel, null, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any result other than GRANTED or NOT_GRANTED leaves the screen unchanged.
        LocationPermissions.PermissionResult result = LocationPermissions.parseResult(requestCode, grantResults);

        if (result == LocationPermissions.PermissionResult.GRANTED) {
            // Readiness is set again before re-running the checks after the grant.
            setServicesReady(true);
            checkLocationServices();
        } else if (result == LocationPermissions.PermissionResult.NOT_GRANTED) {
            // After a denial, the follow-up dialog sends the user to the app settings instead of
            // asking again.
            showDialogIfVisible(88882);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Readiness is cleared on every start; the checks run only when the location permission is
        // already held, otherwise nothing happens here.
        setServicesReady(false);
        if (LocationPermissions.checkPermission(this)) {
            checkLocationServices();
        }
    }
}
