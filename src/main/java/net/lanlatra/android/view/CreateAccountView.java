/*
 * This screen asks for a first name, last name and email, then creates an account on a background
 * task. SendAccountTask calls RestApi.createAccount with the session's base URL. When it finishes
 * it shows dialog 379 on success (after saving the email) or dialog 378 on failure, and hides the
 * progress bar. Across a configuration change, onRetainNonConfigurationInstance detaches the
 * running task and packs it with the progress text into a RetainedState. The next instance's
 * onCreate reads that back, reattaches the task and restores the text.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.firmware.HttpClients;
import app.firmware.RestApi;

import okhttp3.OkHttpClient;

import net.lanlatra.android.MercuryApplication;

public class CreateAccountView extends AbstractFormView {
   /**
    * This holds what one activity instance hands to the next across a configuration change. Either
    * field may be null. The setters return the value they assign.
    */
   public static class RetainedState {
      public SendAccountTask task;
      public String message;

      public static SendAccountTask getTask(RetainedState state) {
         return state.task;
      }

      public static SendAccountTask setTask(RetainedState state, SendAccountTask task) {
         return state.task = task;
      }

      public static String getMessage(RetainedState state) {
         return state.message;
      }

      public static String setMessage(RetainedState state, String message) {
         return state.message = message;
      }
   }

   /**
    * The task uses the activity and error fields it inherits from ActivityTask. The activity is
    * set here, cleared by detach and set again by attach on the recreated screen.
    */
   public static class SendAccountTask extends ActivityTask<Void, Void, Void> {
      public final MercuryApplication application;
      public final MercuryApplication.AppState session;
      public final String firstName;
      public final String lastName;
      public final String email;

      public SendAccountTask(CreateAccountView activity, MercuryApplication application, MercuryApplication.AppState session, String firstName,
            String lastName, String email) {
         this.activity = activity;
         this.application = application;
         this.session = session;
         this.firstName = firstName;
         this.lastName = lastName;
         this.email = email;
      }

      @Override
      public Void doInBackground(Void... params) {
         // A new HTTP client carrying the app's user agent is built for each run.
         OkHttpClient client = HttpClients.createClientWithUserAgent(application.getUserAgent());

         try {
            RestApi.createAccount(firstName, lastName, email, session.baseUrl, client);
         } catch (Exception e) {
            // Any failure is kept in error rather than thrown, so onPostExecute can choose between
            // the success and error dialogs.
            error = e;
         }

         return null;
      }

      @Override
      public void onPostExecute(Void result) {
         // A detached task has a null activity, and instanceof is false for null. A result that
         // arrives while detached therefore changes nothing, not even the stored email.
         if (activity instanceof CreateAccountView) {
            CreateAccountView activity = (CreateAccountView) this.activity;
            // Clearing sendTask stops onPause and onRetainNonConfigurationInstance from detaching
            // or passing on a task that has already finished.
            activity.sendTask = null;
            if (error == null) {
               // The email is saved before dialog 379 is shown because that dialog's text replaces
               // %EMAIL% with the value read from preferences.
               application.getPreferences().setEmail(email);
               activity.showDialogIfVisible(379);
            } else {
               activity.showDialogIfVisible(378);
            }

            activity.setProgressVisibility(View.GONE);
         }
      }
   };

   public SendAccountTask sendTask;
   public MercuryApplication.AppState session;

   public EditText firstNameField;
   public EditText lastNameField;
   public EditText emailField;
   public Button touButton;
   public Button privacyPolicyButton;
   public Button createAccountButton;

   /**
    * The field texts are read once, at tap time, and sent as they are, with no check in this
    * method. The keyboard is hidden first so the progress indicator can be seen.
    */
   public final void sendAccountEmail(View v) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

      progressMessage.setText("Sending Email...");
      setProgressVisibility(View.VISIBLE);

      // The session passed here is the one read in onCreate, and its baseUrl chooses the server
      // that is called.
      sendTask = new SendAccountTask(this, app, session, firstNameField.getText().toString(), lastNameField.getText()
            .toString(), emailField.getText().toString());
      sendTask.execute();
   }

   @Override
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      setContentView(R.layout.create_account_view);

      session = app.getAppState();
      // finish only schedules the end of the activity, so the rest of onCreate still sets up the
      // views even without a session.
      if (session == null) {
         finish();
      }

      topImage = findViewById(R.id.header);
      bottomImage = findViewById(R.id.footer);
      progressBar = findViewById(R.id.progress);
      progressMessage = findViewById(R.id.progress_message);

      // The retained object exists only when this instance replaces one destroyed for a
      // configuration change. Reattaching the task lets its onPostExecute reach this new screen.
      if (this.getLastNonConfigurationInstance() instanceof RetainedState) {
         RetainedState retainedState = (RetainedState) this.getLastNonConfigurationInstance();

         if (RetainedState.getTask(retainedState) != null) {
            sendTask = RetainedState.getTask(retainedState);
            sendTask.attach(this);
         }

         if (RetainedState.getMessage(retainedState) != null) {
            progressMessage.setText(RetainedState.getMessage(retainedState));
         }
      }

      firstNameField = findViewById(R.id.first_name);
      lastNameField = findViewById(R.id.last_name);
      emailField = findViewById(R.id.email);
      touButton = findViewById(R.id.tou_button);
      touButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent web = new Intent(CreateAccountView.this, MercuryWebView.class);
            web.putExtra("title", getResources().getString(R.string.profile_terms_title));
            web.putExtra("url", themeAttributes.termsUrl);
            // Request code 0 is not checked here. A result from the web view only reaches the
            // superclass's onActivityResult handling.
            startActivityForResult(web, 0);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
         }
      });
      privacyPolicyButton = findViewById(R.id.privacy_policy_button);
      privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent web = new Intent(CreateAccountView.this, MercuryWebView.class);
            web.putExtra("title", getResources().getString(R.string.profile_privacy_policy_title));
            web.putExtra("url", themeAttributes.privacyPolicyUrl);
            startActivityForResult(web, 0);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
         }
      });
      createAccountButton = findViewById(R.id.create_account_button);
      createAccountButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            sendAccountEmail(v);
         }
      });

      updateImageVisibility();
   }

   @Override
   public Dialog onCreateDialog(int dialogId) {
      Dialog dialog;
      switch (dialogId) {
         // Dialog 379 uses the email saved by the task. Its Sign In button calls onBackPressed to
         // leave this screen.
         case 379:
            dialog = createDialog(getString(R.string.EMAIL_SENT_TITLE),
                  getString(R.string.CREATE_ACCOUNT_EMAIL_SENT).replace("%EMAIL%",
                        app.getPreferences().getEmail()),
                  "Sign In", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                     }
                  }, null, null);
            break;
         case 378:
            dialog = createAlert(getString(R.string.ERROR_TITLE), getString(R.string.UNABLE_TO_CREATE_ACCOUNT));
            break;
         default:
            // Any other dialog ID goes to the superclass.
            dialog = super.onCreateDialog(dialogId);
            break;
         }
      return dialog;
   }

   @Override
   public void onPause() {
      // When the screen is really finishing, no next instance will attach the task. Detaching it
      // means its later result is dropped by the instanceof check rather than applied to a
      // finished activity.
      if (isFinishing() && (sendTask != null)) {
         sendTask.detach();
      }
      super.onPause();
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      // The task is detached before it is passed on, because the next instance attaches it in
      // onCreate.
      if (sendTask != null) {
         sendTask.detach();
      }

      RetainedState retainedState = new RetainedState();
      RetainedState.setTask(retainedState, this.sendTask);
      // progressMessage can still be null if the activity finished in onCreate before the views
      // were found.
      if (progressMessage != null) {
         RetainedState.setMessage(retainedState, progressMessage.getText().toString());
      }
      return retainedState;
   }
}
