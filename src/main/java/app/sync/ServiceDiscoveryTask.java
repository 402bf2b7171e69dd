/*
 * Looks for thermostats on the local network and records each one's IP address in the session,
 * optionally starting a thermostat sync afterwards. A static lock shared by all instances keeps at
 * most one discovery running; the local write lock is held only while the address map is found and
 * stored, and syncThermostats is called after that lock is released but while the discovery lock
 * is still held.
 */
package app.sync;

import android.content.Context;

import app.support.DebugLog;
import app.firmware.ThermostatClient;

import okhttp3.OkHttpClient;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.lanlatra.android.MercuryApplication;

public class ServiceDiscoveryTask extends ServiceTask {

    public static final String LOG_TAG = ServiceDiscoveryTask.class.getSimpleName();
    /**
     * Static, so it spans all instances; tryLock in run makes a second concurrent run drop out
     * instead of waiting.
     */
    public static final ReentrantLock discoveryLock = new ReentrantLock();

    public boolean syncAfterDiscovery = false;

    public ServiceDiscoveryTask(MercuryApplication.AppState session, OkHttpClient client,
                                Context context, ReentrantReadWriteLock localLock, boolean syncAfterDiscovery) {
        super(session, client, context, null, localLock);
        this.syncAfterDiscovery = syncAfterDiscovery;
    }

    @Override
    public void run() {

        if (!discoveryLock.tryLock()) { // do not queue up service discovery tasks
            DebugLog.debug(LOG_TAG, "Service discovery already in progress, discarding command");
            return;
        }

        try {

            // The write side excludes every reader of this lock while IP addresses change.
            localLock.writeLock().lock();

            try {
                Map<String, String> ipAddressMap = ThermostatClient.findThermostatsByUuid(client, context);
                session.updateIpAddresses(ipAddressMap);
            } finally {
                DebugLog.debug(LOG_TAG, "Service discovery complete, releasing discovery lock");
                localLock.writeLock().unlock();
            }

            if (syncAfterDiscovery) {
                ((MercuryApplication) context.getApplicationContext()).syncThermostats();
            }

        } finally {
          discoveryLock.unlock();
        }

    }
}
