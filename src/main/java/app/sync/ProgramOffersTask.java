/*
 * Posts the account's program offers preference to the server. The task has no thermostat, no uuid
 * and no locks, so run locks nothing.
 */
package app.sync;

import android.content.Context;

import app.support.DebugLog;
import app.firmware.RestApi;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;

/**
 * Sets the program offers preference.
 */
public class ProgramOffersTask extends ThermostatTask
{
    public static final String LOG_TAG = ProgramOffersTask.class.getSimpleName();

    public boolean offers;

    public ProgramOffersTask(MercuryApplication.AppState session, OkHttpClient client, Context context, boolean offers)
    {

        super(session, client, context, null, null, null);
        this.offers = offers;
    }

    /**
     * Replaces the base revert, which would do nothing here because uuid is null. A failure only
     * logs this message before run shows its error dialog.
     */
    @Override
    public void revertThermostat()
    {

        DebugLog.error(LOG_TAG, "Error setting program offers preference.");
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException
    {

        RestApi.postProgramOffersPreference(offers, session.authToken, session.baseUrl, client);
    }
}
