/*
 * This activity base and its shared static helpers carry sign-out through a stack of activities.
 * An auth exception or a child's result code 591 makes an activity finish with 591, and its
 * parent's onActivityResult then repeats that step, so the sign-out climbs the stack one activity
 * at a time. onCreate sends the user to Authentication when no session exists. It then creates a
 * ReceiverRegistrar and calls the abstract initReceiver, where subclasses choose their actions and
 * receiver. The registrar registers that receiver together with a refresh receiver in onResume and
 * removes both in onPause.
 */
package net.lanlatra.android.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.support.DebugLog;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.SignOutReceiver;
import net.lanlatra.android.appwidget.RefreshReceiver;

public abstract class BroadcastReceiverActivity extends BaseActivity {
    public static final String TAG = BroadcastReceiverActivity.class.getSimpleName();

    public ReceiverRegistrar receiverRegistrar;
    public MercuryApplication.AppState session;

    public static void finishWithSignOut(Activity activity, Intent data) {
        DebugLog.error(TAG, "AUTH_EXCEPTION, " + data.getStringExtra("msg"));
        // Result code 591 is the value handleSignOutResult checks for, so the parent activity will
        // repeat this finish when it gets the result.
        activity.setResult(591, data);
        activity.finish();
    }

    public static void handleSignOutResult(Activity activity, int resultCode, Intent data) {
        // Any other result code leaves the activity running. Only 591 sets the same result and
        // finishes, which passes the sign-out one level further up.
        if(resultCode == 591) {
            DebugLog.debug(TAG, "resultCode == RESULT_SIGN_OUT, finishing activity");
            /* pass the sign-out result on to the calling activity */
            activity.setResult(591, data);
            activity.finish();
        }
    }

    /**
     * Launches the Authentication activity and Clears the Activity Stack.
     */
    public static void launchAuthentication(Activity activity) {
        DebugLog.info(TAG, "state is unintialized, launch Authentication");
        Intent i = new Intent(activity, Authentication.class);
        // FLAG_ACTIVITY_CLEAR_TOP means that if Authentication is already in the task, the
        // activities above it are cleared instead of a second copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        // Passing zero for both animations starts Authentication without a transition.
        activity.overridePendingTransition(0, 0);
    }

    public void handleAuthException(Intent data) {
        finishWithSignOut(this, data);
    }

    /**
     * This is called once at the end of onCreate, after receiverRegistrar exists. Implementations
     * add actions and call setReceiver there, before onResume calls register.
     */
    public abstract void initReceiver();

    public void signOut(Intent data) {
        // This clears the signed-in state through SignOutReceiver before Authentication is shown.
        SignOutReceiver.signOut(this);

        Intent i = new Intent(this, Authentication.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps this Authentication instance out of the back stack once
        // the user leaves it. The caller's extras, such as an error message, are copied only when
        // data is non-null.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if(data != null)
            i.putExtras(data);
        startActivity(i);
        overridePendingTransition(0, 0);

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleSignOutResult(this, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is read first because every later step depends on whether an account is
        // signed in.
        session = app.getAppState();
        // if there's no account setup then go into the Authentication
        // activity.
        if (session == null) {
            launchAuthentication(this);
            // The finish is only scheduled, so initReceiver still runs below with a null session and
            // subclasses must guard against it.
            super.finish();
        }

        // The registrar is created even when the session is null, so onPause and onResume never
        // find it missing.
        receiverRegistrar = new ReceiverRegistrar(this);

        initReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        receiverRegistrar.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiverRegistrar.register();
    }

    /**
     * This holds one receiver and its filter supplied by the caller, plus its own RefreshReceiver
     * bound to the refresh action. register and unregister always act on both receivers together.
     */
    public static class ReceiverRegistrar {
        public Activity activity;
        public IntentFilter filter = new IntentFilter();
        public RefreshReceiver refreshReceiver;
        public BroadcastReceiver mReceiver;
        public ReceiverRegistrar(Activity activity) {
            this.activity = activity;
            refreshReceiver = new RefreshReceiver();
        }

        /**
         * Actions collect in the filter that the next register() call passes along with mReceiver.
         */
        public void addAction(String action) {
            filter.addAction(action);
        }

        public void register() {
            activity.registerReceiver(mReceiver, filter);

            // A new filter for the refresh action is built on every register call.
            IntentFilter localIntentFilter = new IntentFilter("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL");
            activity.registerReceiver(refreshReceiver, localIntentFilter);
        }

        public void setReceiver(BroadcastReceiver receiver) {
            mReceiver = receiver;
        }

        public void unregister() {
            // Each unregister has its own try block. Android throws IllegalArgumentException for a
            // receiver that is not registered, and a failure on the first receiver must not stop
            // the second from being removed.
            try {
                activity.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                DebugLog.errorWithThrowable(TAG, "IllegalArgumentException unregistering mReceiver", e);
            }
            try {
                activity.unregisterReceiver(refreshReceiver);
            } catch (IllegalArgumentException e) {
                DebugLog.errorWithThrowable(TAG, "IllegalArgumentException unregistering refreshReceiver", e);
            }
        }
    }
}
