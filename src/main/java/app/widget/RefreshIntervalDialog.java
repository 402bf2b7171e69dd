/*
 * Offers a fixed list of widget refresh intervals in a dialog and reports the chosen one in
 * milliseconds. The dialog labels come from formatInterval applied to REFRESH_INTERVALS_MS, and
 * the tapped index maps back into the same array. The label order and the value order therefore
 * stay matched.
 */
package app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class RefreshIntervalDialog {
    public interface OnIntervalSelectedListener {
        void onIntervalSelected(int refreshInterval);
    }

    public static final int[] REFRESH_INTERVALS_MS = {
            30000,
            60000,
            5 * 60000,
            10 * 60000,
            15 * 60000,
    };

    /**
     * Index 2, which is five minutes (300000 ms).
     */
    public static final int DEFAULT_INTERVAL_MS = REFRESH_INTERVALS_MS[2];

    /**
     * Returns the shared array itself, so writing into it also changes the dialog's values.
     */
    public static int[] getRefreshIntervals() {
        return REFRESH_INTERVALS_MS;
    }

    public static Dialog createIntervalDialog(
            Context context,
            final OnIntervalSelectedListener listener
    ) {
        final CharSequence[] choices = new CharSequence[REFRESH_INTERVALS_MS.length];
        for (int i = 0; i < REFRESH_INTERVALS_MS.length; ++i) {
            choices[i] = formatInterval(REFRESH_INTERVALS_MS[i]);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Refresh Interval")
                .setItems(
                        choices,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                listener.onIntervalSelected(getRefreshIntervals()[which]);
                            }
                        }
                );
        return builder.create();
    }

    public static String formatInterval(int refreshInterval) {
        // Values below one minute show as whole seconds, so 30000 gives "30 seconds". Longer
        // values show as truncated minutes: 90000 would give "1 minute" and 300000 gives "5
        // minutes".
        if (refreshInterval < 60000) {
            int seconds = refreshInterval / 1000;
            return seconds + " seconds";
        } else {
            int minutes = refreshInterval / 60000;
            if (minutes == 1) {
                return minutes + " minute";
            } else {
                return minutes + " minutes";
            }
        }
    }
}
