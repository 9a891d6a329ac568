/*
 * Covers three ways the print screen gets a printer: the printer list (recent printers, then all
 * from the server), the floor-plan screen, and a QR code read by the camera. Each test signs in as
 * "alice" through PrintFixture and resets the default printer before any screen is built. Screens
 * started for a result are built by hand from the captured intent, and their result is fed back to
 * the print screen with receiveResult, which the tests drive themselves. The camera tests first
 * register a rear-facing camera with the camera manager shadow.
 */
package com.prilavio.vpsxprint.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.objects.VxFloorPlanLocation;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.PrintActivity;
import com.prilavio.vpsxprint.screens.QRCodeActivity;
import com.prilavio.vpsxprint.screens.VxFloorPlanActivity;
import com.prilavio.vpsxprint.screens.VxPrinterListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import standin.printserver.PrintServer;

/** Job 3: choose the printer from the list (recent, all), the floor plan, or a QR code. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePrinterTest {
    static { TestSupport.installKeyStore(); }

    private PrintServer server;
    private PrintActivity print;

    @Before
    public void setUp() throws Exception {
        // Stopped in tearDown after each test.
        server = PrintFixture.signedIn("alice", false);
        Config.setDefaultPrinter("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openPrintScreen() throws Exception {
        // Kept in a field so that selectedPrinter() can read the chosen printer from it.
        print = PrintFixture.printScreen(PrintFixture.document("plan.txt", "plan".getBytes())).get();
    }

    private String selectedPrinter() {
        return ((TextView) print.findViewById(R.id.selected_printer)).getText().toString();
    }

    @Test
    public void fromTheRecentAndAllPrinterLists() throws Exception {
        VxPrinter recent = new VxPrinter();
        recent.name = "Office-Mono";
        recent.vpsid = "VPS2";
        // Added before the print screen opens, so the list starts out showing just this recent
        // printer.
        VxPrinter.addRecentPrinter(VxPrinter.Type.NORMAL, recent);
        openPrintScreen();
        print.findViewById(R.id.printer_layout).performClick();
        // The printer row starts the list for a result; its intent is captured and used to build
        // that list.
        Intent started = shadowOf(print).getNextStartedActivityForResult().intent;
        VxPrinterListActivity list = Robolectric.buildActivity(VxPrinterListActivity.class, started).setup().get();
        RecyclerView rows = list.findViewById(R.id.printer_list);
        assertEquals(1, rows.getAdapter().getItemCount());

        list.findViewById(R.id.list_all).performClick();
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 4);   // two pages of three
        PrintFixture.clickRow(list, R.id.printer_name, "Lobby-MFP");
        assertEquals(1, shadowOf(list).getResultCode());
        // The list's result code and intent are handed back to the print screen, which then shows
        // the chosen printer.
        shadowOf(print).receiveResult(started, 1, shadowOf(list).getResultIntent());
        assertEquals("Lobby-MFP", selectedPrinter());
    }

    @Test
    public void fromTheFloorPlan() {
        // The floor plan is opened directly in SELECT_OR_PRINT_RELEASE mode, without going through
        // the print screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VxFloorPlanActivity.class)
                .putExtra("displayType", VxFloorPlanLocation.SelectionType.SELECT_OR_PRINT_RELEASE);
        VxFloorPlanActivity plan = Robolectric.buildActivity(VxFloorPlanActivity.class, intent).setup().get();
        RecyclerView rows = plan.findViewById(R.id.floor_plan_list);
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 7);   // 3 locations, 4 printers
        PrintFixture.clickRow(plan, R.id.printer_name, "Lobby-MFP");
        assertEquals(5, shadowOf(plan).getResultCode());   // a pull printer: release jobs there
        // The chosen printer comes back as a parcelable under "mxPrinter"; "VPS3" is the id the
        // server gives Lobby-MFP.
        VxPrinter chosen = shadowOf(plan).getResultIntent().getParcelableExtra("mxPrinter");
        assertEquals("VPS3", chosen.vpsid);
    }

    /**
     * Registers camera "0" with its lens facing back, so the camera manager reports a rear camera.
     */
    private static void addRearCamera() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras).addCamera("0", back);
    }

    @Test
    public void aCameraPermissionDeniedForGoodIsNotAskedForAgain() {
        addRearCamera();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class);
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        // No camera permission was granted, so building the scanner leaves a permission request
        // behind.
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so denying did not trigger another
        // request, and the scanner stays open.
        assertSame(asked, shadowOf(scanner).getLastRequestedPermission());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void byQrCodeGivenToTheCamera() throws Exception {
        // Turns on QR printer selection in the session's system info, so the printer row leads to
        // the QR scanner.
        VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection = true;
        addRearCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openPrintScreen();

        print.findViewById(R.id.printer_layout).performClick();
        Intent started = shadowOf(print).getNextStartedActivityForResult().intent;
        shadowOf(print).receiveResult(started, 6, null);   // camera permission just granted: the scanner opens again
        started = shadowOf(print).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeActivity.class.getName(), started.getComponent().getClassName());
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, started).setup().get();
        ((PreviewView) scanner.findViewById(R.id.camera_view)).showFrame(qrCode("PRN-0002"));
        // Lets 1100 ms of work run so the scanner can read the frame and finish.
        PrintFixture.settle(1100);
        assertTrue(scanner.isFinishing());
        // The scanner's result, code 4, is passed to the print screen, which looks up the printer
        // for the scanned value and shows "Office-Mono".
        assertEquals(4, shadowOf(scanner).getResultCode());
        shadowOf(print).receiveResult(started, 4, shadowOf(scanner).getResultIntent());
        TestSupport.waitFor(() -> "Office-Mono".equals(selectedPrinter()));

        // a code no printer has
        print.findViewById(R.id.printer_layout).performClick();
        started = shadowOf(print).getNextStartedActivityForResult().intent;
        // A result built by hand carries a value no printer matches, in the same "qrCodeValue"
        // extra.
        shadowOf(print).receiveResult(started, 4, new Intent().putExtra("qrCodeValue", "NO-SUCH-PRINTER"));
        // The notification view only appears after the lookup fails, so it is awaited before its
        // title is read.
        TestSupport.waitFor(() -> print.findViewById(R.id.notification_view_title) != null);
        assertEquals(print.getString(R.string.PrinterNotFound),
                ((TextView) print.findViewById(R.id.notification_view_title)).getText().toString());
    }

    /**
     * Encodes the text into a 300 by 300 BitMatrix, then paints each cell one pixel at a time,
     * black where set and white elsewhere, into an ARGB_8888 bitmap the matrix's size.
     */
    private static Bitmap qrCode(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return b;
    }
}
