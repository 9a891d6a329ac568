/*
 * Tests route links into Print Release. A link reaching the connect screen, either passed in by
 * the app or resolved from outside by the package manager, signs alice in with saved credentials
 * and opens the routed queue's job list exactly once. Other tests set the user session's
 * UrlRouting directly and check the message shown for an unknown pull printer, an unknown type, no
 * jobs and an empty pull printer name. They also check that routing.active is cleared each time so
 * nothing repeats. Each test starts its own server and stops it afterwards.
 */
package com.prilavio.vpsxprint.release;

import static com.prilavio.vpsxprint.release.ReleaseFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.NodeJobListActivity;
import com.prilavio.vpsxprint.screens.VxJobListActivity;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.session.UrlRouting;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.printserver.PrintServer;

/** Job 4: a route link received by the connect screen (in-app or from outside) signs in and opens the routed queue's jobs once. */
@RunWith(RobolectricTestRunner.class)
public class RouteLinkTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @After
    public void stop() { if (server != null) server.stop(); }

    /**
     * Query part of a print release route naming pull printer Lobby-MFP and queue TeamQueue; it is
     * appended to each link base below.
     */
    private static final String ROUTE = "?method=route&type=printrelease&pull=Lobby-MFP&ppq=TeamQueue";

    /** alice's saved credentials; the link opens the connect screen, which signs in and routes: the routed queue's
     *  jobs open once. */
    private void signsInAndOpensTheRoutedQueueOnce(Intent link) throws Exception {
        // No session is created here; sign-in comes from the Config.userid and Config.password set
        // below.
        server = TestSupport.startServer();
        // MyQueue also holds a job, so opening TeamQueue shows that the route chose the queue.
        job(server, "MyQueue", "OUTPUT", "other.pdf");
        job(server, "TeamQueue", "OUTPUT", "routed.pdf");
        Config.userid = "alice";
        Config.password = "secret1";
        Config.overlayPermissionRequested = true;
        // follow walks from the connect screen through the sign-in screens to the main menu, which
        // then handles the route.
        VxMainListActivity menu = follow(Robolectric.buildActivity(LoginConnectActivity.class, link).setup(), VxMainListActivity.class);

        // The first screen the menu starts is the routed queue's job list.
        Intent jobs = next(menu);
        assertEquals(VxJobListActivity.class.getName(), jobs.getComponent().getClassName());
        assertEquals("TeamQueue", jobs.<VxPrinter>getParcelableExtra("mxPrinter").name);
        assertEquals("Lobby-MFP", jobs.<VxPrinter>getParcelableExtra("PullPrinter").name);
        // Routing is switched off once it has been handled, so coming back to the menu does not
        // open the list again.
        assertFalse(VxApplication.getUserSession().urlRouting.active);
    }

    @Test
    public void routeLinkSignsInAndOpensTheRoutedQueueOnce() throws Exception {
        // The in-app form carries the whole link in the "appLinkData" extra rather than as intent
        // data.
        signsInAndOpensTheRoutedQueueOnce(new Intent(RuntimeEnvironment.getApplication(), LoginConnectActivity.class)
                .putExtra("appLinkData", "https://print.example.com/app" + ROUTE));
    }

    @Test
    public void linkFromOutsideIsDeliveredToTheConnectScreenAndRoutes() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent legacy = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlRouting.getLegacyRedirect() + ROUTE));
        // The legacy redirect with the route must resolve to the connect screen through the
        // manifest's intent filters.
        assertEquals(LoginConnectActivity.class.getName(), packages.resolveActivity(legacy, 0).activityInfo.name);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.vendor.example/vpsxprint/intune/app" + ROUTE));
        // The link is aimed at whatever activity resolves it, so the test fails unless that
        // activity signs in and routes.
        signsInAndOpensTheRoutedQueueOnce(link.setClassName(RuntimeEnvironment.getApplication(),
                packages.resolveActivity(link, 0).activityInfo.name));
    }

    @Test
    public void unknownPullPrinterShowsItsMessageAndIsNotRepeated() throws Exception {
        server = signedIn(false);
        UrlRouting routing = VxApplication.getUserSession().urlRouting;
        // Routing is set by hand, naming a pull printer the server does not know, before the menu
        // is built.
        routing.active = true;
        routing.type = UrlRouting.TYPE_PRINT_RELEASE;
        routing.pullPrinterName = "Nowhere";
        ActivityController<VxMainListActivity> menu = Robolectric.buildActivity(VxMainListActivity.class).setup();
        waitShows(menu.get(), R.string.PrinterNotFound);
        // The failed route is switched off once its message shows.
        assertFalse(routing.active);

        // The server's request count before resuming; the same count afterwards means the resume
        // sent no request.
        int requests = server.log.size();
        // Pausing and resuming runs the menu's resume work again; with routing off, it must not
        // route a second time.
        menu.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling, waiting and idling again lets work posted late also run before the counts are
        // compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, server.log.size());
        assertNull(shadowOf(menu.get()).getNextStartedActivity());

        // an unknown route type is shown once
        routing.active = true;
        routing.type = "nowhere";
        // A fresh menu shows InvalidRouteType for the type "nowhere" and then turns routing off.
        waitShows(mainMenu(), R.string.InvalidRouteType);
        assertFalse(routing.active);
    }

    /** A route without a queue name opens the one queue with jobs, also when it is not the first (node jobs on and
     *  off); a route that finds no jobs (node jobs) or has no pull printer name ends with its message. */
    @Test
    public void routeWithoutQueueOpensTheQueueWithJobsAndEndsWhenThereIsNone() throws Exception {
        server = signedIn(true);
        UrlRouting routing = route("Lobby-MFP");
        // With node jobs on and no jobs anywhere, the route ends with NoJobsAvailable.
        waitShows(mainMenu(), R.string.NoJobsAvailable);
        assertFalse(routing.active);

        // With its job now in TeamQueue, the same route without a queue name opens that queue's
        // node job list.
        job(server, "TeamQueue", "OUTPUT", "routed.pdf");
        route("Lobby-MFP");
        Intent jobs = next(mainMenu());
        assertEquals(NodeJobListActivity.class.getName(), jobs.getComponent().getClassName());
        assertEquals("TeamQueue", jobs.<VxPrinter>getParcelableExtra("PpqPrinter").name);

        // The same route with node jobs off opens the plain job list instead.
        VxApplication.getUserSession().mxSysInfo.processNodeJobs = false;
        route("Lobby-MFP");
        jobs = next(mainMenu());
        assertEquals(VxJobListActivity.class.getName(), jobs.getComponent().getClassName());
        assertEquals("TeamQueue", jobs.<VxPrinter>getParcelableExtra("mxPrinter").name);

        // An empty pull printer name ends with InvalidRouteUrl.
        routing = route("");
        waitShows(mainMenu(), R.string.InvalidRouteUrl);
        assertFalse(routing.active);
    }

    /** A print release route to the pull printer, with no queue name. */
    private static UrlRouting route(String pull) {
        UrlRouting routing = VxApplication.getUserSession().urlRouting;
        // Cleared first, so no field from an earlier route, such as a queue name, carries over.
        routing.clear();
        routing.active = true;
        routing.type = UrlRouting.TYPE_PRINT_RELEASE;
        routing.pullPrinterName = pull;
        return routing;
    }
}
