/*
 * Exercises the settings list and the screens it opens. It covers toggling a user option and
 * locking it under managed restrictions, the About rows with clipboard copy and the legal screen,
 * Help's scan-extension text, and the debug-logging controls. Screens are built one at a time with
 * Robolectric: a row click is checked through the intent it starts, and that intent is then used
 * to build the next screen by hand. Config and user-session fields are static, so each test sets
 * the values it depends on before building a screen. Only the About test signs in, which is why
 * stop() allows server to be null.
 */
package com.prilavio.vpsxprint.menu;

import static com.prilavio.vpsxprint.menu.MenuFixture.next;
import static com.prilavio.vpsxprint.menu.MenuFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.requests.MobileDeviceUserInfo;
import com.prilavio.vpsxprint.screens.AboutActivity;
import com.prilavio.vpsxprint.screens.HelpActivity;
import com.prilavio.vpsxprint.screens.SettingsDebugActivity;
import com.prilavio.vpsxprint.screens.VxLegalActivity;
import com.prilavio.vpsxprint.screens.VxSettingsActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.printserver.PrintServer;

/** Job 2: settings and the screens reached from it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Stays null unless a test starts a server.
     */
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @After
    public void stop() { if (server != null) server.stop(); }

    /**
     * Asks the adapter for each row's view with no view to recycle and reads its text; each row
     * view must be a TextView or the cast fails.
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return items;
    }

    /**
     * Finds the row by its label and fails with the full label list when the label is absent; the
     * position is also passed as the item id, and no row view is passed.
     */
    private static void click(ListView list, String label) {
        List<String> items = items(list);
        int i = items.indexOf(label);
        assertTrue(label + " in " + items, i >= 0);
        list.performItemClick(null, i, i);
    }

    @Test
    public void userOptionsToggleAndLockWhenManaged() {
        Context context = RuntimeEnvironment.getApplication();
        // Starts from false so that one click is shown to turn the option on.
        Config.saveDocAfterPrint = false;
        ListView list = Robolectric.buildActivity(VxSettingsActivity.class).setup().get().findViewById(R.id.settings_list_view);
        assertEquals(List.of("Keep documents after printing", "Save document after scan", "Show printer status",
                "Show nearby printers", "Scan for nearby printers automatically", "About", "Help", "Debug Logging"), items(list));
        click(list, "Keep documents after printing");
        assertTrue(Config.saveDocAfterPrint);

        // Managed restrictions force the option off and set debugOptions_Display to false, which
        // hides the debug row.
        RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle managed = new Bundle();
        managed.putBoolean("userOptions_SaveDocAfterPrint", false);
        managed.putBoolean("debugOptions_Display", false);
        Shadows.shadowOf(restrictions).setApplicationRestrictions(managed);
        // A new settings activity is built so that it picks up the restrictions; the list built
        // earlier is not checked again.
        list = Robolectric.buildActivity(VxSettingsActivity.class).setup().get().findViewById(R.id.settings_list_view);
        // The managed value overrides the true that the user set by clicking above.
        assertFalse(Config.saveDocAfterPrint);
        assertEquals("Keep documents after printing (Managed)", items(list).get(0));
        // The managed row stays in the list but is disabled, and its label gains the "(Managed)"
        // suffix.
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(items(list).contains("Debug Logging"));
    }

    @Test
    public void aboutShowsVersionsCopiesDeviceIdAndLeadsToLegal() throws Exception {
        // Only this test signs in; the About rows below include server and connection values.
        server = TestSupport.startServer();
        MenuFixture.signIn(server);
        VxSettingsActivity settings = Robolectric.buildActivity(VxSettingsActivity.class).setup().get();
        click(settings.findViewById(R.id.settings_list_view), "About");
        Intent intent = next(settings);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        RecyclerView list = about.findViewById(R.id.recycler_view);
        MenuFixture.rows(list);
        // The device ID is computed in the test and then looked for among the shown texts.
        String deviceId = MobileDeviceUserInfo.deviceId();
        List<String> all = texts(list);
        // Labels and values are separate texts, so each one is checked for presence and their
        // order is not checked.
        for (String shown : new String[]{"App Version", "1.1.24.0", "MX Version", "8.2.0", "Server Version", "1234",
                "Device ID", deviceId, "Connection", "Mobile Connector Direct"}) {
            assertTrue(shown + " in " + all, all.contains(shown));
        }
        // Tapping the value row copies it to the clipboard and shows a toast, and both are
        // checked.
        MenuFixture.tap(list, deviceId);
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(deviceId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Value copied", ShadowToast.getTextOfLatestToast());

        Toolbar toolbar = about.findViewById(R.id.toolbar);
        // Waits for the toolbar's menu to hold the legal item before acting on it, since the menu
        // may not be built right after setup.
        TestSupport.waitFor(() -> toolbar.getMenu().findItem(R.id.about_menu_legal) != null);
        toolbar.getMenu().performIdentifierAction(R.id.about_menu_legal, 0);
        Intent legal = next(about);
        assertEquals(VxLegalActivity.class.getName(), legal.getComponent().getClassName());
        // The legal screen is only built, which shows that it starts from the intent without
        // throwing.
        Robolectric.buildActivity(VxLegalActivity.class, legal).setup();
    }

    @Test
    public void helpListsTheScanExtensions() {
        VxSettingsActivity settings = Robolectric.buildActivity(VxSettingsActivity.class).setup().get();
        click(settings.findViewById(R.id.settings_list_view), "Help");
        Intent intent = next(settings);
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // Set before HelpActivity is built; the extensions are shown one per line, so the list
        // ["pdf", "jpg"] reads "pdf\njpg".
        VxApplication.getUserSession().scanExtensions = new ArrayList<>(List.of("pdf", "jpg"));
        TextView extensions = Robolectric.buildActivity(HelpActivity.class, intent).setup().get().findViewById(R.id.scan_extensions);
        assertEquals("pdf\njpg", extensions.getText().toString());
        // With an empty extension list, the same view shows "Device not licensed" instead.
        VxApplication.getUserSession().scanExtensions = new ArrayList<>();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals("Device not licensed", ((TextView) help.findViewById(R.id.scan_extensions)).getText().toString());

        // screens without a home item of their own: the up arrow does what Back does
        TestSupport.tapUp(help);
        assertTrue(help.isFinishing());
        TestSupport.tapUp(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void debugLoggingStartsStopsAndWritesALogFile() {
        // Resets the file provider before the log file is written.
        MenuFixture.freshFileProvider();
        VxSettingsActivity settings = Robolectric.buildActivity(VxSettingsActivity.class).setup().get();
        click(settings.findViewById(R.id.settings_list_view), "Debug Logging");
        Intent intent = next(settings);
        assertEquals(SettingsDebugActivity.class.getName(), intent.getComponent().getClassName());

        // Set to false so the screen opens in the off state whatever earlier tests left behind.
        Config.debugLogging = false;
        SettingsDebugActivity debug = Robolectric.buildActivity(SettingsDebugActivity.class, intent).setup().get();
        TextView status = debug.findViewById(R.id.status_view_label);
        assertEquals("Debugging off", status.getText().toString());
        ((Button) debug.findViewById(R.id.start_button)).performClick();
        // The Config flag changes as soon as the button is clicked, but the status label updates
        // later, so the label is awaited.
        assertTrue(Config.debugLogging);
        TestSupport.waitFor(() -> status.getText().toString().equals("Actively debugging"));
        ((Button) debug.findViewById(R.id.stop_button)).performClick();
        assertFalse(Config.debugLogging);
        TestSupport.waitFor(() -> status.getText().toString().equals("Debugging off"));

        ((Button) debug.findViewById(R.id.create_log_button)).performClick();
        // The log is written to the temp directory under a name starting "DebugLog_"; exactly one
        // such file is expected, so one click writes one log.
        File[] logs = Directory.temp().listFiles((dir, name) -> name.startsWith("DebugLog_"));
        assertEquals(1, logs.length);
    }
}
