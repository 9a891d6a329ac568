/*
 * Launches the app's launcher activity under Robolectric on the host and prints what its first
 * screen shows, so it is a run for a person to read, not a check. The launcher is resolved through
 * the package manager, so it follows whichever activity the manifest marks as launcher. The print
 * server is stopped in finally even when the launch throws.
 */
package com.prilavio.vpsxprint.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.printserver.PrintServer;

/**
 * Starts the app on this host: {@code mvn test -Dtest=Start}. Not a test (surefire runs it only when named):
 * installs the key-store stand-in, starts the print-server stand-in, reports the network (the host's part),
 * launches the launcher activity through Robolectric and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static {
        // Runs once when the class loads, before the test method starts.
        TestSupport.installKeyStore();
    }

    @Test
    public void start() throws Exception {
        PrintServer server = TestSupport.startServer();
        TestSupport.reportNetwork();
        try {
            // The launch intent's component names the launcher class, which is loaded by
            // reflection and narrowed to Activity before being built.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs the main looper's pending work so the screen has settled before its contents
            // are printed.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Server:  " + server.url());
            System.out.println("Title:   " + screen.getTitle());
            // One line per row of the main list as laid out after setup.
            for (String row : MenuFixture.rows(screen.findViewById(R.id.main_list_view))) {
                System.out.println("Row:     " + row);
            }
            System.out.println("Message: " + ((TextView) screen.findViewById(R.id.message_view_text)).getText());
        } finally {
            server.stop();
        }
    }
}
