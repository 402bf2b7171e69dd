/*
 * Base for one unit of work in a SetupSession: it runs with the session's two HTTP clients,
 * handles its own failure and describes itself for the progress text.
 */
package c.a.a.n.setup;

import okhttp3.OkHttpClient;

import app.firmware.RestApi;
import app.firmware.ThermostatClient;

public abstract class SetupStep
{
    /**
     * Set by SetupSession just before execute.
     */
    public SetupSession task;

    public abstract void execute(OkHttpClient client, OkHttpClient shortHttpClient)
            throws RestApi.AuthException, RestApi.ApiException, ThermostatClient.ThermostatException, InterruptedException;

    public abstract void handleError(Throwable throwable);

    public abstract String getDescription();

    public SetupSession getTask()
    {
        return task;
    }

    public void setTask(SetupSession task)
    {
        this.task = task;
    }

    /**
     * site appears only in the message shown when the web is not reachable.
     */
    public String getCloudErrorMessage(boolean webReachable, String site)
    {
        // Picks between two fixed messages; the reachable one asks the user to wait, the other to
        // check Wi-Fi.
        if (webReachable)
        {
            return "Unable to retrieve information from the cloud." +
                    " It looks like other web sites are accessible to this device via Wi-Fi, so this might be our fault!" +
                    " Wait a few minutes before trying again.";
        }

        return "Unable to retrieve information from the cloud. Please check your Wi-Fi connection." +
                " It looks like other web sites such as " + site + " are not accessible to this device via Wi-Fi either.";
    }

    public String getRegisterErrorMessage()
    {
        return "Unable to register your thermostat. Please contact Customer Service for assistance.";
    }
}
