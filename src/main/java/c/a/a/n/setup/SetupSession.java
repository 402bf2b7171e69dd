/*
 * Runs a thermostat setup as an ordered list of steps on a background task, sharing the app
 * session, device id and location id with them. doInBackground executes getSteps in order,
 * publishing progress before each so the connect view shows its description, and stops at the
 * first exception or once running turns false. onPostExecute then either finishes the view with
 * success or passes the error to the step that was current. Subclasses supply the steps, the
 * device id and cleanup.
 */
package c.a.a.n.setup;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.firmware.HttpClients;
import app.firmware.RestApi;

import okhttp3.OkHttpClient;

import java.util.List;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.view.AddDeviceConnectView;
import net.lanlatra.android.view.BaseActivity;

/**
 * Runs the setup steps in the background and reports their progress to the connect view.
 */
public abstract class SetupSession extends BaseActivity.ActivityTask<String, String, Void>
{
    /**
     * Cleared by onCancelled or reportError; checked only between steps, so a running step is not
     * interrupted.
     */
    public volatile boolean running;

    public MercuryApplication application;
    public MercuryApplication.AppState session;

    public volatile SetupStep step;
    public String locationId;

    public SetupSession(AddDeviceConnectView connectView, MercuryApplication app, MercuryApplication.AppState session)
    {
        this.activity = connectView;
        this.application = app;
        this.session = session;
        this.running = true;
    }

    /**
     * Polls the cloud for the thermostat every 5 seconds until it reports a connection made after
     * startTime, or until 90 seconds of checking pass, in which case it throws ApiException.
     */
    public void waitForReconnect(OkHttpClient client, long startTime) throws RestApi.AuthException, RestApi.ApiException, InterruptedException
    {
        boolean doneChecking;
        boolean successfullyReconnected = false;
        long startChecking = System.currentTimeMillis();

        do
        {
            getSession().updateThermostat(
                    RestApi.getThermostat(getDeviceId(), getLocationId(), getSession().authToken, getSession().baseUrl, client)
            );
            Thermostat thermostat = getSession().getThermostat(getDeviceId());
            // A zero value is treated as never reconnected by mapping it to Long.MAX_VALUE, which
            // the check below cannot reach.
            long lastConnect = (thermostat.getSinceLastConnected() == 0) ? Long.MAX_VALUE : thermostat.getSinceLastConnected();

            // The thermostat counts as reconnected once its last connection lies after startTime
            if (System.currentTimeMillis() - startTime >= lastConnect)
            {
                successfullyReconnected = true;
            }

            // Example: 40 s after startTime the thermostat reports 10000 since its last
            // connection; 40000 >= 10000 marks it reconnected. The 90 second limit is tested after
            // each fetch, so the final fetch may end a little later.
            doneChecking = successfullyReconnected ||
                    (System.currentTimeMillis() - startChecking >= (90 * 1000));

            if (!doneChecking)
            {
                Thread.sleep(5 * 1000);
            }
        }
        while (!doneChecking);

        if (!successfullyReconnected)
        {
            throw new RestApi.ApiException();
        }
    }

    public boolean isWebReachable(String url)
    {
        ConnectivityManager cm = (ConnectivityManager) getConnectView().getSystemService(Context.CONNECTIVITY_SERVICE);

        return RestApi.isWifiReachable(HttpClients.createClientWithUserAgentAndTimeout(getApplication().getUserAgent(), 5000), cm, url);
    }

    @Override
    public Void doInBackground(String... args)
    {
        // client carries the app user agent and shortHttpClient is built with a 10 second timeout;
        // every step receives both.
        OkHttpClient client = HttpClients.createClientWithUserAgent(getApplication().getUserAgent());
        OkHttpClient shortHttpClient = HttpClients.createClient(10 * 1000);

        try
        {
            for (SetupStep s : getSteps())
            {
                if (!running)
                {
                    break;
                }

                // step is set before publishProgress because onProgressUpdate reads it; setTask
                // lets the step call back into this session.
                step = s;
                step.setTask(this);
                publishProgress();
                s.execute(client, shortHttpClient);
            }
        }
        catch (Exception e)
        {
            // Any exception ends the loop; the remaining steps do not run and the error goes to
            // onPostExecute.
            this.error = e;
        }
        finally
        {
            // cleanUp runs after success, failure or a stop, with both clients.
            cleanUp(client, shortHttpClient);
        }

        return null;
    }

    public void registerThermostat(OkHttpClient client) throws RestApi.AuthException, RestApi.ApiException
    {
        // Nothing to register by default
    }

    public abstract void cleanUp(OkHttpClient client, OkHttpClient shortHttpClient);

    public AddDeviceConnectView getConnectView()
    {
        return (AddDeviceConnectView) activity;
    }

    public MercuryApplication getApplication()
    {
        return application;
    }

    public abstract List<? extends SetupStep> getSteps();

    public String getLocationId()
    {
        return locationId;
    }

    public MercuryApplication.AppState getSession()
    {
        return session;
    }

    public abstract String getDeviceId();

    @Override
    public void onPostExecute(Void result)
    {
        if (error == null)
        {
            finishSuccessfully();
        }
        else
        {
            // The error goes to the step that was running when it failed.
            step.handleError(error);
        }

        super.onPostExecute(result);
    }

    @Override
    public void onProgressUpdate(String... title)
    {
        String description = step.getDescription();
        getConnectView().setStepText(description);

        super.onProgressUpdate(title);
    }


    public void finishSuccessfully()
    {
        getConnectView().finishWithSuccess();
    }

    @Override
    public void onCancelled()
    {
        running = false;
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
    }

    public void setLocationId(String locationId)
    {
        this.locationId = locationId;
    }

    public void postLocationPreference(OkHttpClient client)
    {
        // Failures are ignored, so an unsent location preference never fails the setup.
        try
        {
            RestApi.postLocationPreference(getLocationId(), getSession().authToken, getSession().baseUrl, client);
        }
        catch (Exception e)
        {
            // Nothing
        }
    }

    public void reportError(Exception e)
    {
        // Ends the run before the next step; the current step's handleError gets the error.
        this.error = e;
        running = false;
    }

    public void showFailure(String message)
    {
        getConnectView().finishWithFailure(message, null);
    }

    public void sendAuthFailure(Throwable e)
    {
        String authExceptionMessage = e.getMessage();
        Intent resultIntent = new Intent("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
        resultIntent.putExtra("msg", authExceptionMessage);
        // Result code 591 with the exception message under msg goes back to the activity that
        // started the connect view, which is then finished.
        getConnectView().setResult(591, resultIntent);
        getConnectView().finish();
    }
}
