/*
 * Activity that offers to create a new schedule through ScheduleTypeView or to copy another
 * thermostat's schedule through CopyScheduleView. The copy button starts disabled. When the
 * session holds at least two thermostats, FetchCompatibleSchedulesTask asks the REST API which
 * schedules are compatible; a non-null reply enables the button and fills compatibleUuids, which
 * the copy click passes on. With fewer than two thermostats, no request is made and the copy
 * option and its divider are hidden.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.firmware.HttpClients;
import app.firmware.RestApi;

import com.flurry.android.FlurryAgent;

import okhttp3.OkHttpClient;

import java.util.ArrayList;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.view.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleIntroView extends ScheduleView {

  public Button primaryButton;
  public Button secondaryButton;
  public LinearLayout divider;

  public String uuid;
  public ArrayList<String> compatibleUuids;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With no session, setup stops here and no layout is set.
    if(session == null) return;

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      uuid = extras.getString("uuid");
    }

    setContentView(R.layout.schedule_intro_view);

    primaryButton = findViewById(R.id.primary_btn);
    primaryButton.setText("Create New Schedule");
    primaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.logEvent("Button pressed: "
            + primaryButton.getText());

        Intent i = new Intent(ScheduleIntroView.this, ScheduleTypeView.class);
        i.putExtra("uuid", uuid);
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
      }
    });

    secondaryButton = findViewById(R.id.secondary_btn);
    secondaryButton.setText("Copy Another Schedule");
    // The button stays disabled until the task enables it. If the API returns an empty array, the
    // button is enabled while compatibleUuids stays null, and null is what the extra carries.
    secondaryButton.setEnabled(false);
    secondaryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.logEvent("Button pressed: "
            + secondaryButton.getText());

        Intent i = new Intent(ScheduleIntroView.this, CopyScheduleView.class);
        i.putExtra("uuid", uuid);
        i.putStringArrayListExtra("compatibleUuids", compatibleUuids);
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
      }
    });

    divider = findViewById(R.id.divider);

    // Hide the copy button if we don't have another thermostat at this location.
    // Also, don't make a request to obtain the list of compatible schedules, because
    // we will never need it.
    if (session.getThermostats().size() < 2) {
      primaryButton.setText("Set Up Schedule");
      secondaryButton.setVisibility(View.GONE);
      divider.setVisibility(View.GONE);
    } else {
      // The task keeps the session's auth token and base URL from this moment, so later
      // changes do not affect the request.
      new FetchCompatibleSchedulesTask(this, app, session).execute(uuid);
    }
  }

  public final void enableSecondaryButton() {
    secondaryButton.setEnabled(true);
  }

  /**
   * Creates the list on first use; onPostExecute calls this once for each id it adds.
   */
  public final ArrayList<String> ensureCompatibleUuidList() {
    if (compatibleUuids == null) {
      compatibleUuids = new ArrayList<String>();
    }
    return compatibleUuids;
  }

  /**
   * Static nested task that reaches the screen only through the activity field it sets. It copies
   * the auth token and base URL at construction.
   */
  public static class FetchCompatibleSchedulesTask
          extends BaseActivity.ActivityTask<String, Void, JSONArray> {

    public final String baseUrl;
    public final String authToken;
    public final MercuryApplication application;

    public FetchCompatibleSchedulesTask(
            ScheduleIntroView activity,
            MercuryApplication application,
            MercuryApplication.AppState session) {
      this.activity = activity;
      this.application = application;

      authToken = session.authToken;
      baseUrl = session.baseUrl;
    }

    @Override
    public JSONArray doInBackground(String... params) {
      String uuid = params[0];
      OkHttpClient client = HttpClients.createClientWithUserAgent(application.getUserAgent());
      JSONArray ids = null;

      try {
        ids = RestApi.getScheduleCompatibility(uuid, authToken, baseUrl, client);
      } catch (RestApi.AuthException e) {
      } catch (RestApi.ApiException e) {
      }

      return ids;
    }

    @Override
    public void onPostExecute(JSONArray ids) {
      // Nothing is applied after cancellation or when the activity is not a ScheduleIntroView,
      // because the field is typed as the base activity.
      if (isCancelled()) {
        return;
      }

      if (!(activity instanceof ScheduleIntroView)) {
        return;
      }

      ScheduleIntroView intro = (ScheduleIntroView) activity;
      if (ids != null) {
        intro.enableSecondaryButton();
        int count = ids.length();
        // only put in compatible guys
        for (int i = 0; i < count; i++) {
          // Entries that cannot be read as strings are skipped; the rest are added in array order.
          try {
            intro.ensureCompatibleUuidList().add(ids.getString(i));
          } catch (JSONException e) {
            // ignore this one
          }
        }
      }
    }
  }
}
