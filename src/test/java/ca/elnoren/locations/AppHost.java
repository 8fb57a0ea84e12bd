/*
 * Connects LocationService to Robolectric's shadow application. bindService from any component
 * gets one created instance, and started-service intents are handed to it by hand. AsyncTask
 * background work runs inline on the calling thread. deliver, push and waitFor all drain the
 * paused main looper, so posted callbacks such as onPostExecute and runOnUiThread runnables take
 * effect only when one of them runs. The server and its log are static, shared by every test in
 * the JVM, and startServer clears the log.
 */
package ca.elnoren.locations;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import ca.elnoren.locations.server.LocationsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part under Robolectric: creates LocationService for bindService,
 * hands it the intents that the app starts it with, and runs AsyncTasks as they are handed on.
 * For tests it also serves the server stand-in where ServerUtils.SERVER_URL points.
 */
final class AppHost {
    private static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private static LocationsServer server;

    private AppHost() {
    }

    static LocationService createService() {
        // The executor runs doInBackground on the caller's thread during execute. The result is
        // still handed to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Every bindService to LocationService gets this binder, so the activities and the test
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper, and hands every service intent started meanwhile to service. */
    static void deliver(LocationService service) {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        // The loop also catches intents started while earlier ones were handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric does not call onStartCommand itself, so it is called here, with startId
            // 1 each time. Idling after each intent lets its posted work run before the next.
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    /** GCM's delivery of a push: extras are name, value pairs, "what" among them. */
    static void push(LocationService service, String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory("ca.elnoren.locations");
        // Extras are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling delivers the broadcast, and any service intent it starts is passed on.
        deliver(service);
    }

    /** Runs the main looper until condition holds, as work on other threads ends. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries 10 ms apart, about five seconds, before failing with "Timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("Timed out", condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the server stand-in once, and forgets what it printed so far. */
    static synchronized void startServer() {
        if (server == null) {
            try {
                int port = URI.create(ServerUtils.SERVER_URL).getPort();
                // Autoflush makes each printed line show in serverLog at once.
                server = new LocationsServer(port, new PrintStream(serverLog, true));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.start();
        }
        // Clears the log on every call, not only the first, so a test's later assertions see only
        // requests made after it.
        serverLog.reset();
    }

    /** The lines that the server stand-in printed since startServer. */
    static synchronized String serverLog() {
        return serverLog.toString();
    }
}
