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
import java.net.URI;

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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper, and hands every service intent started meanwhile to service. */
    static void deliver(LocationService service) {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the server stand-in once, and forgets what it printed so far. */
    static synchronized void startServer() throws IOException {
        if (server == null) {
            int port = URI.create(ServerUtils.SERVER_URL).getPort();
            server = new LocationsServer(port, new PrintStream(serverLog, true));
            server.start();
        }
        serverLog.reset();
    }

    /** The lines that the server stand-in printed since startServer. */
    static synchronized String serverLog() {
        return serverLog.toString();
    }
}
