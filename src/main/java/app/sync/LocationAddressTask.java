/*
 * Uploads a location's postal address to the server. execute builds a map of five address fields
 * from the Location and posts it under the location's id; because the task concerns a location
 * rather than a thermostat, both the local lock and the thermostat uuid passed to ThermostatTask
 * are null.
 */
package app.sync;

import android.content.Context;

import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Location;

public class LocationAddressTask extends ThermostatTask {

    public Location location;

    public LocationAddressTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, Location location) {
        super(session, client, context, settingsLock, null, null);
        this.location = location;
    }

    @Override
    public void execute() throws AuthException, ApiException {
        // Each missing field is sent as an empty string, so the request always carries all five
        // keys; for example a location with no postal code still sends postalCode as "".
        Map<String, String> args = new HashMap<>();
        args.put("streetAddress", location.getStreetAddress() != null ? location.getStreetAddress() : "");
        args.put("locality", location.getLocality() != null ? location.getLocality() : "");
        args.put("region", location.getRegion() != null ? location.getRegion() : "");
        args.put("countryName", location.getCountryName() != null ? location.getCountryName() : "");
        args.put("postalCode", location.getPostalCode() != null ? location.getPostalCode() : "");

        RestApi.postLocationAddress(args, location.getId(), session.authToken, session.baseUrl, client);
    }
}
