/*
 * Holds, as public fields, the session, HTTP client and context that every task here reads
 * directly. Two constructors cover tasks with and without locks: the five-argument one delegates
 * to the three-argument one and then stores both locks, either of which may be null.
 */
package app.sync;

import android.content.Context;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.OkHttpClient;

import net.lanlatra.android.MercuryApplication;

/**
 * Base for background jobs run as Runnables; holds the session, HTTP client and context every task
 * needs, plus optional locks.
 */
public abstract class ServiceTask implements Runnable {

    public Context context;
    public MercuryApplication.AppState session;
    public OkHttpClient client;
    /**
     * Left null by the three-argument constructor, so subclasses built with it, such as
     * WeatherRefreshTask, cannot use either lock.
     */
    public ReentrantReadWriteLock settingsLock = null;
    public ReentrantReadWriteLock localLock = null;

    public ServiceTask(MercuryApplication.AppState session, OkHttpClient client, Context context,
                       ReentrantReadWriteLock settingsLock, ReentrantReadWriteLock localLock) {
        this(session, client, context);
        this.settingsLock = settingsLock;
        this.localLock = localLock;
    }

    public ServiceTask(MercuryApplication.AppState session, OkHttpClient client, Context context) {
        this.session = session;
        this.client = client;
        this.context = context;
    }

}
