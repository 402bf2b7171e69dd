/*
 * Scans and configures over HTTP exactly as HttpWifiScanner, adding nothing.
 */
package app.setup.wifi;

import android.content.Context;

public class ApModeWifiScanner extends HttpWifiScanner {

  public ApModeWifiScanner(Context context) {
    super(context);
  }
}
