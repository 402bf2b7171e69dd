package app.sync;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.ThermostatClient;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.view.MercuryDialog;

/**
 * Base class for {@link ServiceTask}s that relate to a specific
 * {@link net.lanlatra.android.model.Thermostat}.
 *
 * Sub-classes should implement the {@link #execute()} method.
 */
public abstract class ThermostatTask extends ServiceTask
{
    public static final String TAG = ThermostatTask.class.getSimpleName();

    public String uuid;
    /**
     * Listeners run in insertion order on the worker thread, after execute returns normally; a
     * failed execute fires none of them.
     */
    public final List<CompletionListener> listeners;

    public ThermostatTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock,
                          ReentrantReadWriteLock localLock, String uuid) {
        super(session, client, context, settingsLock, localLock);
        this.uuid = uuid;
        this.listeners = new ArrayList<CompletionListener>();
    }

    /**
     * Returns this so registrations can be chained at construction; adding the same listener twice
     * makes it fire twice.
     */
    public ThermostatTask addCompletionListener(CompletionListener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Reverts the {@link net.lanlatra.android.model.Thermostat} specified by this
     * {@link ServiceTask} to its stored json.
     */
    public void revertThermostat() {
        // Tasks built with a null uuid make this a no-op; a thermostat already removed from the
        // session is skipped too.
        if (uuid != null) {
            Thermostat thermostat = session.getThermostat(uuid);
            if (thermostat != null) {
                DebugLog.debug(TAG, "reverting to stored json for uuid: " + uuid);
                thermostat.revertToStoredJson();
            }
        }
    }

    /**
     * Sub-classes should override this method to define the desired functionality of the
     * {@link ThermostatTask}. It runs while the read locks given to the task are held.
     *
     * @throws app.firmware.RestApi.AuthException
     * @throws app.firmware.RestApi.ApiException
     * @throws ThermostatClient.ThermostatException
     */
    public abstract void execute() throws RestApi.AuthException, RestApi.ApiException, ThermostatClient.ThermostatException;

    //The overridden implementation of the Runnable interface used by classes that extend ThermostatTask,
    //Acquires the shared read locks and runs execute wrapped in a try catch block. Upon completion of the execute
    //call, the locks are released.
    @Override
    public void run() {
        // Both locks are optional; either may be null and is then neither taken nor released. Read
        // locks let tasks run together while excluding any writer of the same lock.
        if (settingsLock != null) {
            settingsLock.readLock().lock();
        }
        if (localLock != null) {
            localLock.readLock().lock();
        }
        // Only the three declared exceptions are handled here; any runtime exception from execute
        // or a listener escapes run, with the locks still released by finally.
        try {
            execute();
            //iterating through any completion listeners that have been prepared for this task type
            for (CompletionListener listener : listeners) {
                listener.onComplete();
            }
        }
        catch (RestApi.AuthException e) {
            revertThermostat();

            DebugLog.debug(TAG, "EdxAuthenticationException while executing");
            Intent i = new Intent("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
            i.putExtra("msg", e.getMessage());
            context.sendBroadcast(i);

        }
        catch (RestApi.ApiException e) {

            // A forbidden response drops the thermostat from the session instead of reverting it,
            // so there is no stored state left to restore.
            if ("FORBIDDEN_ERROR".equals(e.getMessage())) {
                if (uuid != null) {
                    session.removeThermostat(uuid);
                }
            } else {
                revertThermostat();
            }

            DebugLog.debug(TAG, "EdxConnectionException: " + e);
            context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
            Intent errIntent = new Intent(context, MercuryDialog.class);
            // NEW_TASK is required because context may not be an Activity, and starting an
            // activity from a non-Activity context needs it.
            errIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            errIntent.putExtra("msg", e.getMessage());
            context.startActivity(errIntent);
        }
        catch (ThermostatClient.ThermostatException e) {

            revertThermostat();

            DebugLog.debug(TAG, "LocalConnectionException: " + e);
            context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
            Intent errIntent = new Intent(context, MercuryDialog.class);
            errIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Marks the dialog as a local device failure, as opposed to the server failure shown
            // by the previous handler.
            errIntent.putExtra("isLocal", true);
            errIntent.putExtra("msg", e.getMessage());
            context.startActivity(errIntent);
        }
        finally {
            // Unlock order mirrors the null checks above; each lock is released only if it was
            // taken, keeping hold counts balanced.
            if (settingsLock != null) {
                settingsLock.readLock().unlock();
            }
            if (localLock != null) {
                localLock.readLock().unlock();
            }
        }
    }
}
