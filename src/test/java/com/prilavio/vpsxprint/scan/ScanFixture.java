/*
 * Helpers shared by the scan tests. signedIn starts a print server, signs alice in, loads system
 * info from it, adds a back-facing camera with camera permission and attaches the app's
 * FileProvider. The other helpers drive the scan screens as a user would: they open screens,
 * answer the camera app, hand results back, drag rows, move sliders and press dialog buttons.
 * Further helpers read results back, down to inflating the image streams of a produced PDF.
 * Helpers that act on a screen end with TestSupport.waitFor(() -> true), giving pending work a
 * turn before the test looks.
 */
package com.prilavio.vpsxprint.scan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.session.MxSystemInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import standin.printserver.PrintServer;

/** Shared set-up of the scan tests: alice signed in on the stand-in, a back camera, the camera app's answer, PDF reading. */
public final class ScanFixture {
    private ScanFixture() { }

    /** Signs alice in (system info from the stand-in gives the secure-scan server), with a back camera and its permission. */
    public static PrintServer signedIn() throws Exception {
        PrintServer server = TestSupport.startServer();
        VxApplication.getUserSession().setSessionId(server.newSession(server.users.get("alice"), "device-1").id);
        TestSupport.call(new MxSystemInfo());
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only the lens facing is set, so the app sees one camera with id "0" that faces back.
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Camera "0" is the id that ScanPagesTest removes to leave the app without a camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps its roots in a static cache; each test's app has other folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The provider is looked up with its meta-data, which holds the folder paths FileProvider
        // reads when it is attached.
        ProviderInfo provider = app.getPackageManager().resolveContentProvider("com.prilavio.vpsxprint.intune.fileprovider", PackageManager.GET_META_DATA);
        // FileProvider keeps each authority's folders in a static cache: forget the previous test's
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Attaching the provider lets the content URIs for this authority be opened, as capture
        // does with the camera output.
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        return server;
    }

    /** Waits for the next activity the screen starts. */
    public static Intent next(Activity activity) {
        // peek waits without consuming and get then takes the intent, so the next call sees the
        // following one.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the scan screen as a job's field list does (with the job's "JobID"), under the given scan prompt setting. */
    public static ScanPreviewListActivity preview(String scanPrompt) {
        // As the tests use it, "SCAN" starts a scan at once, while "PROMPT" asks first with a
        // dialog.
        Config.setScanPrompt(scanPrompt);
        return open(ScanPreviewListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanPreviewListActivity.class).putExtra("JobID", "job-1"));
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // A wait on a condition that is already true gives work posted during setup a turn before
        // the screen is used.
        TestSupport.waitFor(() -> true);
        return activity;
    }

    /**
     * Answers the scan the preview screen just started: the camera app writes a w x h picture of one colour to the
     * given output, the crop step keeps the whole picture, and the cropped page goes back to the preview screen.
     */
    public static void capture(Activity preview, int color, int w, int h) throws Exception {
        // The preview screen starts ScanImageActivity, which in turn starts the camera app with an
        // EXTRA_OUTPUT URI.
        Intent scan = next(preview);
        ScanImageActivity scanner = open(ScanImageActivity.class, scan);
        Intent camera = next(scanner);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        // PNG is lossless, so the single colour reaches the app exactly.
        try (OutputStream out = scanner.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera's answer carries no data; the picture is found only through the output URI.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> scanner.findViewById(R.id.scan_image_crop) != null);
        // Waiting for the crop button first means the picture has been loaded on the scan screen.
        scanner.findViewById(R.id.scan_image_crop).performClick();
        // The scan screen finishes with its result set, and giveBack then delivers that result.
        TestSupport.waitFor(scanner::isFinishing);
        giveBack(preview, scan, scanner);
        // the app names a scan's folder and picture by the second; a person takes longer than that per page
        long second = System.currentTimeMillis() / 1000;
        // A capture finishing during second 1000 returns only once the clock reads second 1001.
        TestSupport.waitFor(() -> System.currentTimeMillis() / 1000 > second);
    }

    /** Hands the result of a finished screen (started with the given intent) back to the screen that started it. */
    public static void giveBack(Activity caller, Intent started, Activity finished) {
        // The result code and data are read from the finished screen's shadow, as set by its
        // setResult call.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        TestSupport.waitFor(() -> true);
    }

    /** Taps an item of the screen's toolbar menu. */
    public static void menu(Activity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        TestSupport.waitFor(() -> true);
    }

    /** The row shown for a list position, once laid out. */
    public static View row(RecyclerView list, int position) {
        // A holder exists only for a position that is bound and laid out, so the position must fit
        // on screen.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags a row by its move handle onto another row, as a finger does: press, long press, move, lift. */
    public static void drag(RecyclerView list, int from, int to) {
        View row = row(list, from);
        // half a row beyond the other row's top: ItemTouchHelper swaps once the dragged row passes it
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, dy = row(list, to).getTop() - row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Long clicking the move handle starts the drag while the press is still held.
        row.findViewById(R.id.move_image).performLongClick();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, y + dy, 0));
        // One second of main looper time runs the swap and whatever the drag posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Sets a slider by touching it at the value and lifting the finger. */
    public static void slide(SeekBar slider, int value) {
        // Maps the value onto the track between the paddings: on a 200 px track with max 255,
        // value 120 lands 120 × 200 / 255 ≈ 94 px past the left padding.
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * value / (float) slider.getMax();
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f, 0));
        TestSupport.waitFor(() -> true);
    }

    /** RGB of the centre pixel of the picture an image view shows. */
    public static int centre(ImageView view) {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Masking off alpha lets the result compare with 0xRRGGBB constants.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
    }

    /** Presses a button of the dialog shown last. */
    public static void answer(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        TestSupport.waitFor(() -> true);
    }

    /** The PDFs in the unprinted folder. */
    public static File[] pdfs() {
        File[] files = Directory.unprinted().listFiles((d, name) -> name.endsWith(".pdf"));
        // listFiles gives null when the folder is missing or cannot be read; an empty array keeps
        // callers' length checks working.
        return files == null ? new File[0] : files;
    }

    /** Each page of a PDF: {width, height, RGB of the pixel at the page's centre}. */
    public static List<int[]> pages(File pdf) throws Exception {
        byte[] data = Files.readAllBytes(pdf.toPath());
        // ISO-8859-1 maps each byte to one char, so offsets in text equal offsets in data, which
        // the stream read below relies on.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        List<int[]> pages = new ArrayList<>();
        // Without DOTALL, the dictionary from /Width to "stream" must be on one line in this key
        // order; the match ends right after "stream\n", where the compressed bytes begin.
        Matcher m = Pattern.compile("/Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >> stream\n").matcher(text);
        while (m.find()) {
            int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2)), len = Integer.parseInt(m.group(3));
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            // Reads exactly len bytes from the end of the match and inflates them to the raw
            // pixels, three bytes each.
            try (InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(data, m.end(), len))) {
                in.transferTo(rgb);
            }
            byte[] px = rgb.toByteArray();
            // Row-major centre pixel: for a 612 × 792 page it is row 396, column 306, so i = 3 ×
            // (396 × 612 + 306) = 727974.
            int i = 3 * ((h / 2) * w + w / 2);
            // & 0xff turns each signed byte into 0..255 before the bytes are packed as 0xRRGGBB.
            pages.add(new int[]{w, h, (px[i] & 0xff) << 16 | (px[i + 1] & 0xff) << 8 | (px[i + 2] & 0xff)});
        }
        return pages;
    }

    /** True when the colour is near the expected one (JPEG changes a few levels). */
    public static boolean near(int rgb, int expected) {
        // Checks blue, green and red in turn, allowing up to 12 levels each; 0xf4 against 0xff
        // passes with 11, while 0xf2 fails with 13.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 12) return false;
        }
        return true;
    }
}
