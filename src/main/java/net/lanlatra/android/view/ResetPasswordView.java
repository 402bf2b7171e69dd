/*
 * Collects an email address and asks the server to send a password-reset message.
 * requestPasswordReset shows progress and starts ResetPasswordTask, whose doInBackground calls
 * RestApi. Its onPostExecute then shows dialog 479 on success or 478 on failure, and hides the
 * progress. Across a configuration change, the running task and the progress text move to the new
 * instance in a RetainedState: the old instance detaches the task and the new one attaches it. The
 * email field is prefilled from stored preferences, and a successful request stores the address
 * that was typed.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.support.DebugLog;
import app.firmware.HttpClients;
import app.firmware.RestApi;

import okhttp3.OkHttpClient;

import net.lanlatra.android.MercuryApplication;

public class ResetPasswordView extends AbstractFormView {
    
    /**
     * Log tag used by the task's error logging.
     */
    public static final String TAG = ResetPasswordView.class.getSimpleName(); 
    
    /**
     * Set while a request is running; onPostExecute clears it.
     */
    public ResetPasswordTask resetTask;
    public MercuryApplication.AppState session;
    public EditText emailField;
    public Button resetButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.reset_password_view);
        
        session = app.getAppState();
        // finish() does not return, so the rest of onCreate still runs with a null session.
        if (session == null) {
            finish();
        }
        
        topImage = findViewById(R.id.header);
        bottomImage = findViewById(R.id.footer);
        progressBar = findViewById(R.id.progress);
        progressMessage = findViewById(R.id.progress_message);
        
        Object last = getLastNonConfigurationInstance();
        // Only a RetainedState is used; any other retained object is ignored.
        if (last instanceof RetainedState) {
            RetainedState retainedState = (RetainedState) last;
            if (retainedState.task != null) {
                resetTask = retainedState.task;
                // Reattaching lets onPostExecute reach this instance and not the one that was
                // destroyed.
                resetTask.attach(this);
            }
            if (retainedState.message != null) {
                progressMessage.setText(retainedState.message);
            }
        }
        
        emailField = findViewById(R.id.email);
        final String emailAddress = app.getPreferences().getEmail();        
        // Prefills only an empty field, so text already in the field is kept over the stored
        // address.
        if ((emailField.getEditableText().length() == 0) && (emailAddress != null)) {
            emailField.setText(emailAddress);
        }
        
        resetButton = findViewById(R.id.reset_password_button);
        resetButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View view) {
                requestPasswordReset(view);
            }
        });        
        updateImageVisibility();
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        // Dialog 478 is the generic failure alert shown by onPostExecute.
        case 478:
            dialog = createAlert(
                    getString(R.string.ERROR_TITLE), 
                    getString(R.string.UNABLE_TO_RESET_PASSWORD));
            break;
        case 479:
            // %EMAIL% is filled from preferences, which onPostExecute updates with the submitted
            // address just before showing this dialog.
            dialog = createDialog(
                    getString(R.string.EMAIL_SENT_TITLE), 
                    getString(R.string.RESET_PASSWORD_EMAIL_SENT).replace("%EMAIL%", app.getPreferences().getEmail()), 
                    "Sign In", 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sign In goes back, leaving the reset screen.
                            onBackPressed();
                        }
                    }, 
                    null, null);
            break;
        default:
            // Any other id is built by the superclass.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onPause() {
        // Only a finishing activity detaches here; a configuration change detaches in
        // onRetainNonConfigurationInstance instead.
        if (isFinishing()) {
            if (resetTask != null) {
                resetTask.detach();
            }
        }
        super.onPause();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The task is detached before being handed over, so it is not tied to the instance being
        // destroyed.
        if (resetTask != null) {
            resetTask.detach();
        }
        
        RetainedState retainedState = new RetainedState();
        retainedState.task = resetTask;
        if (progressMessage != null) {
            // The progress text is saved so the new instance can show the same message.
            retainedState.message = progressMessage.getText().toString();
        }
        return retainedState;
    }
    
    public final void requestPasswordReset(View source) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(source.getWindowToken(), 0);
        
        // The progress stays visible until onPostExecute hides it.
        progressMessage.setText("Sending Email...");
        setProgressVisibility(View.VISIBLE);  
        // The email is read when the button is clicked, so later edits do not change the request.
        resetTask = new ResetPasswordTask(this, app, session, emailField.getText().toString());
        resetTask.execute();
    }
    
    public static class RetainedState {
        public ResetPasswordTask task;
        public String message;
    }
    
    public static class ResetPasswordTask extends BaseActivity.ActivityTask<Void, Void, Void> {
        public final MercuryApplication app;
        public final MercuryApplication.AppState session;
        public final String email;
        
        public ResetPasswordTask(ResetPasswordView activity, MercuryApplication app, MercuryApplication.AppState session, String email) {
            this.activity = activity;
            this.app = app;
            this.session = session;
            this.email = email;
        }
        
        @Override
        public Void doInBackground(Void ... params) {
            // Each request builds its own client carrying the app's user agent.
            OkHttpClient client = HttpClients.createClientWithUserAgent(app.getUserAgent());
            try {               
                RestApi.requestPasswordReset(email, session.baseUrl, client);
            } catch (Exception e) {
                // Any exception is kept in error, and onPostExecute checks it to choose the
                // dialog.
                error = e;
            }
            return null;
        }
        
        @Override
        public void onPostExecute(Void v) {
            // If activity is null, instanceof is false, so nothing is shown and the progress is
            // not hidden.
            if (activity instanceof ResetPasswordView) {
                ResetPasswordView resetView = (ResetPasswordView) activity;
                // Clearing the field stops onPause and onRetainNonConfigurationInstance from
                // detaching a finished task.
                resetView.resetTask = null;
                
                if (error == null) {
                    // The address is saved only when the request succeeds, so dialog 479 shows the
                    // address just submitted.
                    app.getPreferences().setEmail(email);
                    resetView.showDialogIfVisible(479);
                } else {
                    resetView.showDialogIfVisible(478);
                    DebugLog.errorWithThrowable(TAG, "Unable to reset password", error);
                }
                
                // The progress is hidden on success and on failure alike.
                resetView.setProgressVisibility(View.GONE);
            }
        }
    }
}
