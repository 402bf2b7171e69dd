/*
 * Base activity that maps a connection error name to one of three alert dialogs and logs a Flurry
 * event on every request.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.app.Dialog;

import com.flurry.android.FlurryAgent;

public abstract class AbstractConfigure extends BaseActivity {
    
    @Override
    public Dialog onCreateDialog(int id) {
        String title = null;
        String message = null;
        // Ids 1107 to 1109 are the only dialogs built here; any other id leaves title and message
        // null.
        switch (id) {
        case 1107:
            title = getString(R.string.TIMEOUT_ERROR_TITLE);
            message = getString(R.string.UNABLE_TO_CONNECT_TRY_AGAIN);
            break;
        case 1108:
            title = getString(R.string.INTERNAL_SERVER_ERROR_TITLE);
            message = getString(R.string.INTERNAL_SERVER_ERROR);
            break;
        case 1109:
            title = getString(R.string.CONNECTION_ERROR_TITLE);
            message = getString(R.string.UNABLE_TO_CONNECT_TRY_AGAIN);
            break;
        }
        // Unknown ids fall through to the base class, so subclasses can still define their own
        // dialogs.
        if (null == title || null == message) {
            return super.onCreateDialog(id);
        }
        return createAlert(title, message);
    }

	public void showConnectionError(String exception) {
		// Any other string, including null, shows the generic connection error 1109.
		if ("TIMEOUT_ERROR".equals(exception)) {
		  showDialogIfVisible(1107);
	    } else if ("INTERNAL_SERVER_ERROR".equals(exception)) {
	    	showDialogIfVisible(1108);
	    } else {
	    	showDialogIfVisible(1109);
	    }
		
		// The event is logged after every call, whichever dialog was chosen.
		FlurryAgent.logEvent("Connection error dialog displayed");
	}
	
}
