package app.firmware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Releases the process-wide network binding so traffic goes over the default network again.
 */
public class NetworkBinder {
    public static void unbindProcess(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service there is no binding to release.
        if (cm == null) {
            return;
        }
        // bindProcessToNetwork exists from API 23; older releases only have the static
        // setProcessDefaultNetwork. Both clear the binding when given null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }
}
