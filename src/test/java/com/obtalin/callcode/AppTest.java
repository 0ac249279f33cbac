/*
 * Base class for the app's Robolectric tests. A stub HTTP server answers both the lookup and the
 * weather calls, and a Picasso downloader records each image address and then fails the load.
 * Subclasses drive one OverlayService through send and its shortcuts. They wait on the overlay
 * through awaitOverlay and idleUntil, which run the main looper while the network answers arrive.
 */
package com.obtalin.callcode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.obtalin.callcode.service.OverlayService;
import com.obtalin.callcode.view.OverlayView;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stub.StubServer;

/**
 * Points the app at the stub services on 127.0.0.1, records the images Picasso is asked for, and
 * runs intents through one OverlayService that has a context of its own, as Android gives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so one server serves every test class that runs in the same JVM.
     */
    private static HttpServer server;

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Picasso may add from its own worker threads while the test thread reads, hence a thread-safe
     * list.
     */
    protected final List<Uri> images = new CopyOnWriteArrayList<>();
    /**
     * Null until the first send, which builds it; each test instance has its own.
     */
    protected OverlayService service;

    @BeforeClass
    public static void startStubs() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, and the real one is read back below.
            server = StubServer.start(0, Paths.get("stubs/server/stub/data.tsv"));
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // Both API classes read these properties only when they are made, so they must be set
            // before any test makes one.
            System.setProperty("callcode.api.url", url);
            System.setProperty("weather.api.url", url);
        }
    }

    @Before
    public void recordImages() {
        // Picasso's setSingletonInstance refuses a second singleton, so the one left by an earlier
        // test is cleared first.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Picasso.setSingletonInstance(new Picasso.Builder(app).downloader(new Downloader() {
            @Override
            public Response load(Uri uri, int networkPolicy) throws IOException {
                images.add(uri);
                // Every load fails after the address is recorded, so tests see which map image was
                // asked for without any download.
                throw new IOException("no map server here");
            }

            @Override
            public void shutdown() {
            }
        }).build());
    }

    protected void send(Intent intent) {
        if (service == null) {
            service = new OverlayService();
            // Gives the service its own context, as Android does. The outer context points back at
            // the service, and it is attached as the service's base before onCreate runs.
            Context base = app.createConfigurationContext(app.getResources().getConfiguration());
            ReflectionHelpers.callInstanceMethod(base, "setOuterContext", from(Context.class, service));
            ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                    from(Context.class, base));
            service.onCreate();
        }
        // The same flags and start id go with every intent; the tests never stop the service by
        // id.
        service.onStartCommand(intent, 0, 1);
    }

    protected void command(int command) {
        send(new Intent().putExtra(OverlayService.COMMAND, command));
    }

    /** Runs the intent that the app last sent to the service. */
    protected void sendStarted() {
        // Takes the next intent in Robolectric's record of started services.
        send(shadowOf(app).getNextStartedService());
    }

    /** Sends an incoming call's open command without waiting for its answers. */
    protected void open(String number) {
        send(new Intent().putExtra(OverlayService.COMMAND, OverlayService.OPEN_OVERLAY)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    protected View openOverlay(String number) {
        open(number);
        return awaitOverlay();
    }

    /** Waits for the overlay and, where the lookup found a place, for its weather answer. */
    protected View awaitOverlay() {
        // Counts the OverlayService logs that start with "callcodeapi" and waits until there are
        // at least as many "---" logs. For example, two such logs need two "---" lines before the
        // window is returned.
        idleUntil(() -> !windows().isEmpty() && ShadowLog.getLogsForTag("---").size()
                >= ShadowLog.getLogsForTag("OverlayService").stream().filter(l -> l.msg.startsWith("callcodeapi")).count());
        // Takes the first overlay window, so a test must close the previous overlay before opening
        // another.
        return windows().get(0);
    }

    protected void idleUntil(BooleanSupplier done) {
        // A ten-second deadline; a failed assertion ends the wait as a test failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the main looper runs the callbacks that have been posted. The short real
            // sleep lets the HTTP threads deliver their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The overlay windows, leaving out the windows of activities. */
    protected List<View> windows() {
        // The shadow window manager lists every added view; only OverlayView instances count as
        // overlays.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(v -> v instanceof OverlayView).collect(Collectors.toList());
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
