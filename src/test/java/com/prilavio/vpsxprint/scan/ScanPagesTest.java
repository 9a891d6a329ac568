/*
 * Tests scanning pages into a PDF through the scan preview screen. Each test signs alice in
 * through ScanFixture, which also provides a back camera, and then drives captures, list edits,
 * options and dialogs. The tests read the PDF back from the unprinted folder to check its page
 * count, size and centre colours. Native graphics mode gives bitmaps real pixels, which every
 * colour check depends on, and ShadowPdfDocument is installed for PDF writing. h1000dp gives a
 * tall screen, so the list can lay out several rows at once.
 */
package com.prilavio.vpsxprint.scan;

import static com.prilavio.vpsxprint.scan.ScanFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.screens.DocumentListActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import standin.printserver.PrintServer;

/** Issue 8: scanning pages to a PDF (job 1), black and white (2), picking a document instead (3), preview and no camera (4). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = ShadowPdfDocument.class, qualifiers = "h1000dp")
public class ScanPagesTest {
    /**
     * Each test assigns it through signedIn before anything else, and it is stopped after every
     * test.
     */
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @After
    public void stop() { server.stop(); }

    @Test
    public void threePagesReorderedAndOneDeletedMakeATwoPagePdf() throws Exception {
        server = signedIn();
        // Save after scan is turned on so that the upload intent can be checked for it at the end.
        Config.setSaveDocAfterScan(true);
        ScanPreviewListActivity preview = preview("SCAN");
        // Three one-colour pages, red, green and blue, each 60 by 80, with the add menu item
        // starting each further scan.
        capture(preview, Color.RED, 60, 80);
        menu(preview, R.id.scan_preview_add);
        capture(preview, Color.GREEN, 60, 80);
        menu(preview, R.id.scan_preview_add);
        capture(preview, Color.BLUE, 60, 80);
        RecyclerView list = preview.findViewById(R.id.RecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());

        // Dragging row 0 onto row 1 swaps the first two pages.
        drag(list, 0, 1); // [green, red, blue]
        // Row 2 is blue, so deleting it leaves green and then red.
        row(list, 2).findViewById(R.id.delete_image).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getItemCount());

        preview.findViewById(R.id.finishScanButton).performClick();
        File[] pdfs = pdfs();
        assertEquals(1, pdfs.length);
        List<int[]> pages = pages(pdfs[0]);
        assertEquals(2, pages.size());
        // The page is 612 by 792, whatever the 60 by 80 size of the picture.
        assertEquals(612, pages.get(0)[0]);
        assertEquals(792, pages.get(0)[1]);
        // The hex string is the failure message, showing the colour actually read.
        assertTrue(Integer.toHexString(pages.get(0)[2]), near(pages.get(0)[2], 0x00ff00));
        assertTrue(Integer.toHexString(pages.get(1)[2]), near(pages.get(1)[2], 0xff0000));
        // the upload screen is told to keep the PDF ("save after scan" is on)
        Intent upload = next(preview);
        assertEquals(pdfs[0].getName(), ((VxDocument) upload.getParcelableExtra("UploadDocument")).name);
        assertTrue(upload.getBooleanExtra("SaveDocAfterScan", false));
    }

    @Test
    public void withColourOffRowsAndPdfAreThresholdedAtTheSlidersValue() throws Exception {
        server = signedIn();
        ScanPreviewListActivity preview = preview("SCAN");
        // Mid grey at 128 lies between the two threshold values tried below.
        capture(preview, Color.rgb(128, 128, 128), 60, 80);
        menu(preview, R.id.scan_preview_options);
        // This tap turns colour off, so the pages are thresholded at the slider's value.
        preview.findViewById(R.id.scan_preview_color_view).performClick();
        RecyclerView list = preview.findViewById(R.id.RecyclerView);

        // At 120, grey 128 is above the threshold and turns white; at 136 it is below and turns
        // black.
        slide(preview.findViewById(R.id.scan_preview_threshold_seekbar), 120);
        assertEquals(0xffffff, centre(row(list, 0).findViewById(R.id.document_image)));
        slide(preview.findViewById(R.id.scan_preview_threshold_seekbar), 136);
        assertEquals(0x000000, centre(row(list, 0).findViewById(R.id.document_image)));

        preview.findViewById(R.id.finishScanButton).performClick();
        // The PDF uses the last threshold of 136, so its page is black.
        assertEquals(0x000000, pages(pdfs()[0]).get(0)[2]);
    }

    @Test
    public void aDocumentPickedFromTheListBecomesTheSingleRow() throws Exception {
        server = signedIn();
        // One 40 by 40 picture and one text file go into the unprinted folder, and only the
        // picture should be offered.
        try (FileOutputStream out = new FileOutputStream(new File(Directory.unprinted(), "photo.png"))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(Directory.unprinted(), "notes.txt").toPath(), "not a scan".getBytes());
        ScanPreviewListActivity preview = preview("PROMPT");
        // With the "PROMPT" setting the screen asks first, and the positive button opens the
        // document list.
        answer(DialogInterface.BUTTON_POSITIVE); // Select

        Intent pick = next(preview);
        DocumentListActivity docs = open(DocumentListActivity.class, pick);
        RecyclerView files = docs.findViewById(R.id.recycler_view);
        assertEquals(1, files.getAdapter().getItemCount()); // .txt is no scan extension
        row(files, 0).performClick();
        // Tapping the row finishes the document list with its result, which is handed back to the
        // preview here.
        giveBack(preview, pick, docs);

        RecyclerView list = preview.findViewById(R.id.RecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        // A single picked document has its move handle hidden.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.move_image).getVisibility());
        preview.findViewById(R.id.finishScanButton).performClick();
        // The picked file itself goes to upload; no new PDF is made from it.
        assertEquals("photo.png", ((VxDocument) next(preview).getParcelableExtra("UploadDocument")).name);
    }

    @Test
    public void aPageOpensFullScreenAndWithoutCameraCameraNotFoundShows() throws Exception {
        server = signedIn();
        ScanPreviewListActivity preview = preview("SCAN");
        capture(preview, Color.BLUE, 60, 80);
        // Tapping a page's picture opens it full screen.
        row(preview.findViewById(R.id.RecyclerView), 0).findViewById(R.id.document_image).performClick();
        PreviewImageActivity full = open(PreviewImageActivity.class, next(preview));
        ImageView image = full.findViewById(R.id.preview_image);
        // The full screen shows the picture at its captured width of 60.
        assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(near(centre(image), 0x0000ff));

        // Removing camera "0" leaves no camera for the next scan.
        shadowOf((CameraManager) preview.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        menu(preview, R.id.scan_preview_add);
        ScanImageActivity scanner = open(ScanImageActivity.class, next(preview));
        // The CameraNotFound text appears as the title of the last dialog.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(preview.getString(R.string.CameraNotFound), title.getText().toString());
        // The scan screen finishes without starting the camera app.
        assertTrue(scanner.isFinishing());
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void aCameraPermissionDeniedForGoodEndsTheScanInsteadOfAskingAgain() throws Exception {
        server = signedIn();
        // With the permission denied, the scan screen asks for it when it opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScanImageActivity scanner = open(ScanImageActivity.class, next(preview("SCAN")));
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        // The denial is fed straight back, as if the user had refused.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aPictureTakenWhileTheScanScreenIsRecreatedIsCroppedWithTheCornerDraggedAfterTheCentre() throws Exception {
        server = signedIn();
        Intent scan = next(preview("SCAN"));
        // The controller is kept so that the screen can be recreated below.
        ActivityController<ScanImageActivity> controller = Robolectric.buildActivity(ScanImageActivity.class, scan).setup();
        next(controller.get()); // the camera app
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        long second = System.currentTimeMillis() / 1000;
        // Waiting for a new second would give any second scan folder a different name, so the
        // folder count below would catch it.
        TestSupport.waitFor(() -> System.currentTimeMillis() / 1000 > second);
        controller.recreate(); // e.g. a rotation while the camera app is in front
        ScanImageActivity scanner = controller.get();
        assertNull(shadowOf(scanner).getNextStartedActivity()); // the camera is not started again
        assertEquals(1, Directory.scan().list().length); // nor a second scan folder made

        Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        // The picture is written to the output URI of the first camera intent, which is the one
        // the camera app was given.
        try (OutputStream out = scanner.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result reaches the recreated screen under the original request code.
        shadowOf(scanner).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> scanner.findViewById(R.id.scan_canvas_view) != null);
        ScanCanvasView canvas = scanner.findViewById(R.id.scan_canvas_view);
        // Waits until one crop shape has been found on the picture.
        TestSupport.waitFor(() -> canvas.getShapes().size() == 1);

        // the centre is dragged, then corner 0 on its own
        org.opencv.core.Point centre = canvas.getShapes().get(0).getMiddlePoint();
        // The centre is dragged first, and the corner positions are read only after it.
        touch(canvas, (float) centre.x, (float) centre.y, (float) centre.x + 5, (float) centre.y + 5);
        org.opencv.core.Point[] before = canvas.getShapes().get(0).getPoints();
        // Corner 1's y is kept to check that it stays put when corner 0 moves.
        float x = (float) before[0].x, y = (float) before[0].y, y1 = (float) before[1].y;
        touch(canvas, x, y, x + 20, y + 30);
        org.opencv.core.Point[] corners = canvas.getShapes().get(0).getPoints();
        // Corner 0 lands on the touch point cut to whole pixels: an x of 12.7 ends at (int) 32.7 =
        // 32.
        assertEquals((int) (x + 20), corners[0].x, 0);
        assertEquals((int) (y + 30), corners[0].y, 0);
        // Moving one corner leaves its neighbour where it was.
        assertEquals(y1, corners[1].y, 0.01);

        scanner.findViewById(R.id.scan_image_crop).performClick();
        TestSupport.waitFor(scanner::isFinishing);
        // The crop yields exactly one cropped page.
        assertEquals(1, scanner.croppedUris.size());
    }

    private static void touch(View view, float x, float y, float toX, float toY) {
        // Down, move and up with rising event times form one drag gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aPageAddedAfterFinishingShowsWithTheEarlierPages() throws Exception {
        server = signedIn();
        ScanPreviewListActivity preview = preview("SCAN");
        capture(preview, Color.RED, 60, 80);
        preview.findViewById(R.id.finishScanButton).performClick();
        // The upload intent is taken but not opened, and the preview stays open as if the user has
        // come back to it.
        next(preview); // the upload screen; the user comes back from it
        menu(preview, R.id.scan_preview_add);
        capture(preview, Color.GREEN, 60, 80);
        RecyclerView list = preview.findViewById(R.id.RecyclerView);
        // The new page joins the earlier one instead of replacing it.
        assertEquals(2, list.getAdapter().getItemCount());
        // Page numbering continues from the earlier page, so the new row shows 2.
        assertEquals("2", ((TextView) row(list, 1).findViewById(R.id.page_number)).getText().toString());
    }
}
