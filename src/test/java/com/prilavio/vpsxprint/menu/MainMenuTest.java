/*
 * Opens VxMainListActivity the way the launcher does, with no Intent, against a PrintServer
 * started for each test. The tests check which rows the main list shows signed out and signed in,
 * and where the message view, a row and the settings item lead. Row texts come from
 * MenuFixture.rows and started screens from MenuFixture.next; the signed-in test calls
 * MenuFixture.signIn before building the activity, so the rows reflect the server's system info
 * from the start.
 */
package com.prilavio.vpsxprint.menu;

import static com.prilavio.vpsxprint.menu.MenuFixture.next;
import static com.prilavio.vpsxprint.menu.MenuFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.screens.DocumentListActivity;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.screens.VxSettingsActivity;
import com.prilavio.vpsxprint.session.MxSystemInfo;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.printserver.PrintServer;
import standin.printserver.SignInOps;

/** Job 1: the main menu, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception {
        server = TestSupport.startServer();
        // Set before any menu is built in these tests.
        Config.overlayPermissionRequested = true;
    }

    @After
    public void stop() { server.stop(); }

    @Test
    public void signedOutShowsDocumentsAndMessageViewLeadsToSignIn() {
        VxMainListActivity menu = Robolectric.buildActivity(VxMainListActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.main_list_view);
        // Signed out, only the local documents row is offered.
        assertEquals(List.of("Documents"), rows(list));

        View message = menu.findViewById(R.id.message_view);
        assertEquals(View.VISIBLE, message.getVisibility());
        // While signed out the message view leads to the connect screen.
        message.performClick();
        assertEquals(LoginConnectActivity.class.getName(), next(menu).getComponent().getClassName());

        MenuFixture.tap(list, "Documents");
        assertEquals(DocumentListActivity.class.getName(), next(menu).getComponent().getClassName());
    }

    @Test
    public void rowsFollowTheServersSystemInfo() {
        SignInOps ops = server.area(SignInOps.class);
        // With a secure scan server address in the system info, the Secure Scan row joins Print
        // Release and Floor Plan once signed in.
        ops.systemInfo.set("secureScanServer", "127.0.0.1");
        MenuFixture.signIn(server);
        VxMainListActivity menu = Robolectric.buildActivity(VxMainListActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.main_list_view);
        assertEquals(List.of("Documents", "Print Release", "Floor Plan", "Secure Scan"), rows(list));

        // The next system info (sent with NOTIFY_MXSYSINFO_UPDATED) rebuilds the rows.
        ops.systemInfo.set("floorPlans", false).set("secureScan", false);
        TestSupport.call(new MxSystemInfo());
        assertEquals(List.of("Documents", "Print Release"), rows(list));
    }

    @Test
    public void settingsItemOpensSettings() {
        VxMainListActivity menu = Robolectric.buildActivity(VxMainListActivity.class).setup().get();
        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        // The toolbar menu is filled after setup, so the test waits for the item to exist.
        TestSupport.waitFor(() -> toolbar.getMenu().findItem(R.id.main_list_menu_settings) != null);
        // performIdentifierAction returns true only when the item was found and run.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.main_list_menu_settings, 0));
        assertEquals(VxSettingsActivity.class.getName(), next(menu).getComponent().getClassName());
    }
}
