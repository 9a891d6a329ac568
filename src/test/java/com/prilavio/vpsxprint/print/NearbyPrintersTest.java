/*
 * Tests the nearby-printer path from a Bluetooth beacon to printer selection. setUp signs in a
 * non-guest user and clears the default printer. It also turns on nearby scanning and gives the
 * shadow package manager the LE feature and the scan, connect and location permissions. The test
 * enables the adapter, opens the print screen and lets the delayed scan start. It waits for the
 * beacon UUIDs from the server, then hands an iBeacon scan result to every registered callback.
 * The app must show "Office-Color", pass it in the printer list intent and let it be picked.
 * tearDown stops the server and turns auto-scan back off.
 */
package com.prilavio.vpsxprint.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.PrintActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Set;

import standin.printserver.PrintServer;
import standin.printserver.PrinterOps;

/** Job 5: beacons seen over Bluetooth are matched to printers through the server and offered for selection. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPrintersTest {
    static { TestSupport.installKeyStore(); }

    private PrintServer server;

    @Before
    public void setUp() throws Exception {
        server = PrintFixture.signedIn("alice", false);
        // With an empty default printer nothing is preselected, so the printer that appears can
        // only have come from the beacon.
        Config.setDefaultPrinter("");
        Config.setAutoScanNearbyPrinters(true);
        Config.setShowNearbyPrinters(true);
        // The LE feature and all three permissions are granted before any screen opens, so the
        // scan is not held back by a missing capability or permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
        Config.setAutoScanNearbyPrinters(false);
    }

    @Test
    public void nearbyBeaconPrinterIsOffered() throws Exception {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        PrintActivity print = PrintFixture.printScreen(PrintFixture.document("n.txt", "n".getBytes())).get();
        PrintFixture.settle(600);   // scanning starts half a second after the screen
        // The test waits until the app has registered at least one callback with the shadow
        // scanner, because those callbacks are the only way to deliver a result.
        TestSupport.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        // the beacon UUIDs come from the server
        TestSupport.waitFor(() -> VxApplication.getIBeaconUUIDList() != null && !VxApplication.getIBeaconUUIDList().isEmpty());

        // The result has RSSI -60 and timestamp 0. Its record is parsed from the bytes that
        // iBeacon builds with the server's beacon UUID, major 1 and minor 1.
        ScanResult seen = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(iBeacon(PrinterOps.BEACON_UUID, 1, 1)), -60, 0);
        // The result goes to every registered callback, since the test cannot tell which one the
        // app listens on.
        for (ScanCallback c : callbacks) c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
        TestSupport.waitFor(() -> PrintFixture.shows(print, "Office-Color"));

        // the nearby printer goes to the printer list as well
        print.findViewById(R.id.printer_layout).performClick();
        // Clicking the printer row starts the list screen for a result, and that intent's
        // "printerList" extra carries the printers found nearby.
        Intent list = shadowOf(print).getNextStartedActivityForResult().intent;
        ArrayList<VxPrinter> nearby = list.getParcelableArrayListExtra("printerList");
        assertEquals("VPS1", nearby.get(0).vpsid);

        // View.NO_ID matches the printer name's TextView only because that view has no id, since
        // withText compares ids exactly.
        PrintFixture.clickRow(print, View.NO_ID, "Office-Color");
        assertEquals("Office-Color", ((TextView) print.findViewById(R.id.selected_printer)).getText().toString());
    }

    /** Flags and Apple manufacturer data of an iBeacon advertisement. */
    private static byte[] iBeacon(String uuid, int major, int minor) {
        // The 30 bytes hold a 9-byte header, the 16 UUID bytes at indexes 9 to 24, the major at 25
        // to 26, the minor at 27 to 28 and one last byte at 29.
        byte[] b = new byte[30];
        byte[] head = {2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, b, 0, head.length);
        String hex = uuid.replace("-", "");
        // Dashes are removed and each pair of hex digits is parsed in base 16, so a pair "0a"
        // becomes 10, stored at b[9 + i]. The UUID must have at least 32 hex digits or substring
        // throws.
        for (int i = 0; i < 16; i++) b[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Major and minor are written high byte first, so major 1 gives b[25] = 0 and b[26] = 1.
        // Values above 0xFFFF lose their upper bits in the byte casts.
        b[25] = (byte) (major >> 8); b[26] = (byte) major; b[27] = (byte) (minor >> 8); b[28] = (byte) minor; b[29] = (byte) 0xC5;
        return b;
    }
}
