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
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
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
import java.util.ArrayList;
import java.util.List;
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
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ProviderInfo provider = app.getPackageManager().resolveContentProvider("com.prilavio.vpsxprint.intune.fileprovider", PackageManager.GET_META_DATA);
        // FileProvider keeps each authority's folders in a static cache: forget the previous test's
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        return server;
    }

    /** Waits for the next activity the screen starts. */
    public static Intent next(Activity activity) {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.waitFor(() -> true);
        return activity;
    }

    /**
     * Answers the scan the preview screen just started: the camera app writes a w x h picture of one colour to the
     * given output, the crop step keeps the whole picture, and the cropped page goes back to the preview screen.
     */
    public static void capture(Activity preview, int color, int w, int h) throws Exception {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the scan folder is named to the second, as a person's captures are
        Intent scan = next(preview);
        ScanImageActivity scanner = open(ScanImageActivity.class, scan);
        Intent camera = next(scanner);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (OutputStream out = scanner.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> scanner.findViewById(R.id.scan_image_crop) != null);
        scanner.findViewById(R.id.scan_image_crop).performClick();
        TestSupport.waitFor(scanner::isFinishing);
        shadowOf(preview).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        TestSupport.waitFor(() -> true);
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
        return files == null ? new File[0] : files;
    }

    /** Each page of a PDF: {width, height, RGB of the pixel at the page's centre}. */
    public static List<int[]> pages(File pdf) throws Exception {
        byte[] data = Files.readAllBytes(pdf.toPath());
        String text = new String(data, StandardCharsets.ISO_8859_1);
        List<int[]> pages = new ArrayList<>();
        Matcher m = Pattern.compile("/Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >> stream\n").matcher(text);
        while (m.find()) {
            int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2)), len = Integer.parseInt(m.group(3));
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(data, m.end(), len))) {
                in.transferTo(rgb);
            }
            byte[] px = rgb.toByteArray();
            int i = 3 * ((h / 2) * w + w / 2);
            pages.add(new int[]{w, h, (px[i] & 0xff) << 16 | (px[i + 1] & 0xff) << 8 | (px[i + 2] & 0xff)});
        }
        return pages;
    }

    /** True when the colour is near the expected one (JPEG changes a few levels). */
    public static boolean near(int rgb, int expected) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 12) return false;
        }
        return true;
    }
}
