/*
 * Handles the fine-location runtime permission. checkPermission returns true when the permission
 * is held; otherwise it calls showDialogIfVisible with 88881 when a rationale should be shown, or
 * starts the system request, and returns false. parseResult maps the later result back by the
 * request code 88880 that requestPermission sends.
 */
package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;

import net.lanlatra.android.view.BaseActivity;

public class LocationPermissions {

    public enum PermissionResult {
        GRANTED, NOT_GRANTED, UNKNOWN_CODE
    }

    public static void requestPermission(final BaseActivity activity) {
        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 88880);
    }

    public static PermissionResult parseResult(int requestCode, int[] grantResults) {
        if (requestCode == 88880) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // counts as NOT_GRANTED.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return PermissionResult.GRANTED;
            } else {
                return PermissionResult.NOT_GRANTED;
            }
        } else {
            return PermissionResult.UNKNOWN_CODE;
        }
    }

    public static boolean checkPermission(final BaseActivity activity) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                activity.showDialogIfVisible(88881);
            } else {
                requestPermission(activity);
            }

            return false;
        }
        return true;
    }

}
