/*
 * Helpers shared by the print release tests. signedIn starts a print server and writes alice's
 * session and the feature flags into the app's user session, and job queues work for alice. The
 * other helpers build screens, follow the intents those screens start, find rows by their text and
 * poll for results. Tests call signedIn before building any screen, so the session and flags are
 * already set when a screen opens. tapRow can only find rows that are laid out, which waitRows
 * does by measuring the list at a fixed size.
 */
package com.prilavio.vpsxprint.release;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.session.UserSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.printserver.PrintServer;
import standin.printserver.ReleaseOps;

/** Shared set-up of the print release tests: alice signed in on the stand-in, the main menu, rows and notifications. */
final class ReleaseFixture {
    private ReleaseFixture() { }

    static PrintServer signedIn(boolean nodeJobs) throws Exception {
        PrintServer server = TestSupport.startServer();
        UserSession session = VxApplication.getUserSession();
        // A new server session is created for alice on "device-1", and its id becomes the app's
        // session id.
        session.setSessionId(server.newSession(server.users.get("alice"), "device-1").id);
        session.mxSysInfo.printRelease = true;
        session.mxSysInfo.processNodeJobs = nodeJobs;
        session.mxSysInfo.floorPlans = true;
        session.mxSysInfo.qrcodeScanning = true;
        // Set so the overlay permission request counts as already made.
        Config.overlayPermissionRequested = true;
        return server;
    }

    static void job(PrintServer server, String queue, String queueType, String name) {
        // Every job belongs to alice, the user that signedIn signs in.
        ReleaseOps.addJob(server, "alice", queue, queueType, name, 2);
    }

    static VxMainListActivity mainMenu() {
        // setup() takes the menu through create, start and resume, so its list is built when this
        // returns.
        return Robolectric.buildActivity(VxMainListActivity.class).setup().get();
    }

    /** Taps the main menu row showing the text. */
    static void tapRow(Activity menu, int text) {
        // Main menu rows are looked up in main_list_view by the text of the string resource.
        tapRow((RecyclerView) menu.findViewById(R.id.main_list_view), menu.getString(text));
    }

    /** Waits for the next activity the screen starts. */
    static Intent next(Activity activity) {
        // peek leaves the intent queued and get then removes it, so each call returns a started
        // intent only once and the next call waits for the following one.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screens started one after another (sign-in screens...) until one of the class; each screen is
     *  paused when the next takes over, as on a device. */
    static <T extends Activity> T follow(ActivityController<? extends Activity> from, Class<T> screen) throws Exception {
        ActivityController<? extends Activity> current = from;
        // At most six hops; if the class is not reached by then, the cast below throws
        // ClassCastException.
        for (int i = 0; i < 6 && !screen.isInstance(current.get()); i++) {
            Intent intent = next(current.get());
            current.pause();
            // The next screen is built from the class named in the intent, so any screen in the
            // chain can be followed.
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        }
        return screen.cast(current.get());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static VxPrinter printer(String name) {
        VxPrinter printer = new VxPrinter();
        printer.name = name;
        return printer;
    }

    /** Taps the row of a list showing the text. */
    static void tapRow(RecyclerView list, String text) {
        // Only child views attached at this moment are searched, so a row that is not laid out or
        // is off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            // false: a row matches even when it is not shown.
            if (has(list.getChildAt(i), text, false)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Waits until a visible view of the activity shows the text. */
    static void waitShows(Activity activity, int text) {
        // true: only text on a shown view counts, so a hidden message does not end the wait.
        TestSupport.waitFor(() -> has(activity.getWindow().getDecorView(), activity.getString(text), true));
    }

    static RecyclerView waitRows(Activity activity, int listId, int rows) {
        RecyclerView list = activity.findViewById(listId);
        // Waits on the adapter count, then lays the list out at 1000 by 2000 pixels so that its
        // row views exist for tapRow.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static boolean has(View v, String text, boolean shown) {
        // contentEquals compares the characters whatever CharSequence type the TextView holds.
        if (v instanceof TextView && (!shown || v.isShown()) && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            // Searches depth-first through all descendants and stops at the first match.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text, shown)) return true;
        }
        return false;
    }
}
