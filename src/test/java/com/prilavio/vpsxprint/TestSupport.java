/*
 * Static helpers shared by the Robolectric tests: they install the key store provider, start the
 * local PrintServer and aim Config at it, read authentication codes from the server's log, deliver
 * network and toolbar events, and run app requests to completion. call and waitFor both advance
 * the main looper by hand, because a reply or any work posted to the main thread only runs when
 * that looper is idled. startServer or startHttpsServer has to run before app code reads Config's
 * connector URL, since point rewrites that shared setting.
 */
package com.prilavio.vpsxprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.prilavio.vpsxprint.appconfig.Config;

import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.requests.VxResponse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.keystore.AndroidKeyStoreProvider;
import standin.printserver.PrintServer;

/** Shared test support: key store stand-in, the print-server stand-in, waiting on the main looper. */
public final class TestSupport {
    private TestSupport() { }

    /** Installs the key store stand-in (call before the application starts, e.g. in a static block or @BeforeClass). */
    public static void installKeyStore() { AndroidKeyStoreProvider.install(); }

    /** Starts the print-server stand-in on a free port and points Config's connector URL at it. */
    public static PrintServer startServer() throws Exception { return point(PrintServer.start(0)); }

    /** The same over HTTPS with a certificate this device does not trust. */
    public static PrintServer startHttpsServer() throws Exception { return point(PrintServer.startHttps(0)); }

    private static PrintServer point(PrintServer server) {
        // Config holds this globally, so every later request in the same test goes to this server
        // until something sets the URL again.
        Config.setMobileConnectorURL(server.url());
        return server;
    }

    /** The last authentication code the stand-in "mailed" to the guest (it writes the mail to its log). */
    public static String mailedCode(PrintServer server, String guest) {
        // The prefix includes the text that follows the name, so "ann" does not match a line for
        // "anna". substring then leaves only the code.
        String prefix = "mail to " + guest + ": authentication code ";
        // The loop keeps scanning, so the newest matching line wins. The result stays null when no
        // mail went to this guest.
        String last = null;
        for (String line : server.log) if (line.startsWith(prefix)) last = line.substring(prefix.length());
        return last;
    }

    /** The host's part: the device reports its network to the app's network callback. */
    public static void reportNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Every callback the app has registered so far hears about the same new network. A
        // callback registered after this call hears nothing.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
    }

    /** Taps the toolbar's up arrow. */
    public static void tapUp(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The up arrow has no id of its own, so it is found as the ImageButton whose drawable
            // is the toolbar's navigation icon, compared by identity rather than by content.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
                return;
            }
        }
        // Reached when no child shows the navigation icon, for example on a screen that has no up
        // arrow.
        throw new AssertionError("no up arrow");
    }

    /** Issues a request of the app and waits for its callback; returns the reply. */
    public static VxResponse call(Object requestObject) {
        // The callback fills this holder, and waitFor polls it until it is non-null, so a callback
        // that delivered null would end in the ten-second timeout.
        AtomicReference<VxResponse> reply = new AtomicReference<>();
        VxRequest request = new VxRequest(requestObject);
        request.setRequestResponseCallback((r, response) -> reply.set(response));
        // When issue reports that nothing was sent, the method fails at once instead of waiting
        // out the deadline.
        if (!request.issue()) throw new AssertionError("request not sent");
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, ten seconds from the call, and it is checked before
        // each idle.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Idling runs queued main-thread work such as response callbacks. The 10 ms sleep
            // gives other threads time to progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // One more idle after the condition holds, so work posted by the step that satisfied it
        // has also run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
