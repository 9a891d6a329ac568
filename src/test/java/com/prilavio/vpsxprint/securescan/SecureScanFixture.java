/*
 * Base for the secure-scan tests. Every test gets a freshly signed-in server before it runs and
 * stops that server afterwards. The static helpers move between screens the way the app does: they
 * tap a row, take the intent that the tapped screen started, check that intent's target and set up
 * that activity. TestSupport.waitFor covers the server's asynchronous replies, and settle runs the
 * main looper past delayed taps and closes.
 */
package com.prilavio.vpsxprint.securescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.menu.MenuFixture;
import com.prilavio.vpsxprint.scan.ScanFixture;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.prilavio.vpsxprint.securescan.screens.JobFieldListActivity;
import com.prilavio.vpsxprint.securescan.screens.JobListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.printserver.PrintServer;
import standin.printserver.ScanOps;

/**
 * Shared set-up and steps of the secure-scan tests: alice signed in on the stand-in. The tests start behind the
 * licence check: the job list is opened as the main menu opens it once the check let the user through (the
 * stand-in refuses every licence request).
 */
abstract class SecureScanFixture {
    protected PrintServer server;
    /**
     * The server's scan state (jobs, sessions, uploads, availability), which tests read and change
     * directly.
     */
    protected ScanOps scan;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void signIn() throws Exception {
        server = ScanFixture.signedIn();
        scan = server.area(ScanOps.class);
    }

    @After
    public void stop() { server.stop(); }

    /** The job list, started with the main menu's intent, once the scan server's jobs arrived (or it closed). */
    static ActivityController<JobListActivity> jobList() {
        // Starts the list directly with the main menu's intent, which skips the licence check.
        ActivityController<JobListActivity> list = Robolectric.buildActivity(JobListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JobListActivity.class)).setup();
        RecyclerView jobs = list.get().findViewById(R.id.RecyclerView);
        // Waits for either the adapter or finishing, because a refused session closes the list
        // without ever setting an adapter.
        TestSupport.waitFor(() -> jobs.getAdapter() != null || list.get().isFinishing());
        return list;
    }

    /** Taps the job in the list and opens its field list, once the fields arrived. */
    static ActivityController<JobFieldListActivity> job(JobListActivity list, String title) {
        ActivityController<JobFieldListActivity> fields = open(list, R.id.RecyclerView, title, JobFieldListActivity.class);
        // Waits on the app's shared secure-scan state, which fills once the job's fields have
        // arrived.
        TestSupport.waitFor(() -> !VxApplication.getSecureScan().scanFields.isEmpty());
        return fields;
    }

    /** Taps the row showing text in the screen's list and opens the screen this starts (checked to be the given one). */
    static <T extends Activity> ActivityController<T> open(Activity from, int listId, String text, Class<T> screen) {
        MenuFixture.tap(from.findViewById(listId), text);
        // The tapped screen starts the next one only after a delay, so the looper is run on before
        // the intent is taken.
        settle();
        return start(ScanFixture.next(from), screen);
    }

    static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> screen) {
        // Fails at once if the tap started a different screen from the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> next = Robolectric.buildActivity(screen, intent).setup();
        TestSupport.waitFor(() -> true);
        return next;
    }

    /** Comes back to a screen after the one on top closed. */
    static void back(ActivityController<?> screen) {
        settle();
        // Pause and resume replay a return to this screen, so it refreshes as it would after the
        // screen above it closes.
        screen.pause().resume();
        TestSupport.waitFor(() -> true);
    }

    /** Runs the main looper 300 ms on (the screens' delayed taps and closes). */
    static void settle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Waits until the row titled title shows the value (its second text; "" for none). */
    static void shows(Activity screen, String title, String expected) {
        // On a timeout the value is compared again with assertEquals, using the title as the
        // message, so the failure shows the value actually found.
        try {
            TestSupport.waitFor(() -> expected.equals(value(screen, title)));
        } catch (AssertionError timedOut) {
            assertEquals(title, expected, value(screen, title));
        }
    }

    private static String value(Activity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.RecyclerView);
        // Called only for its effect before the children are read; the list it returns is
        // discarded.
        MenuFixture.rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = MenuFixture.texts(list.getChildAt(i));
            // The first text is the row's title and the second its value, so a row with only a
            // title reads as "".
            if (texts.get(0).equals(title)) return texts.size() > 1 ? texts.get(1) : "";
        }
        throw new AssertionError("no row " + title);
    }

    /** The titles of the in-app notifications posted so far. */
    static List<String> notifications() {
        // Reads every broadcast the app has sent during the test and keeps only the notification
        // ones, so the titles come back in the order they were sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> VxNotificationView.ACTION.equals(i.getAction()))
                .map(VxNotificationView::getTitleFromIntent).collect(Collectors.toList());
    }
}
