package net.lanlatra.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudStandIn;

/**
 * Base of the app's tests: a fresh cloud stand-in per test, with the app's server setting pointed at it and the
 * thermostat discovery pointed at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "demo1234";

    protected CloudStandIn cloud;
    protected MercuryApplication app;

    @Before
    public void startCloud() throws Exception {
        // A new cloud per test keeps tokens, requests and forced statuses from carrying over
        // between tests.
        cloud = new CloudStandIn().start();
        app = (MercuryApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().setServer(cloud.getBaseUrl());
        app.getPreferences().setDiscoveryAddress("127.0.0.1");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Stores a session the cloud accepts, as a past sign-in would have. */
    protected String storeSession() {
        String token = cloud.issueToken("robolectric");
        app.getPreferences().setMtoken(token);
        app.getPreferences().setEmail(EMAIL);
        return token;
    }

    /** True when no refresh the app queued is still running. */
    public static boolean refreshesDone(MercuryApplication app) {
        // An empty queue counts as done.
        return app.pendingCommands.stream().allMatch(Future::isDone);
    }

    /** Runs the main looper and waits for background work until the condition holds (at most 15 s). */
    public static void waitFor(BooleanSupplier condition) {
        // 15000 ms deadline. With 20 ms sleeps that is at most about 750 passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper is idled on every pass, so callbacks posted by background work run
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so one reached on the last pass still
            // passes.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 15 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
