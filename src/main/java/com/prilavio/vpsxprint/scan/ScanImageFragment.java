/*
 * The crop step of a scan. It loads the captured image from the file URI in the arguments and
 * shows it under a ScanCanvasView overlay. On crop it maps the overlay's corners from view
 * coordinates back to bitmap pixels and warps them onto an upright rectangle with a perspective
 * Matrix. The result is written as a JPEG, and its URI is added to ScanImageActivity.croppedUris
 * before onScanComplete. A missing bitmap or a failed write ends the step through onCancel
 * instead.
 */
package com.prilavio.vpsxprint.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.R;

import org.opencv.core.Point;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The crop step of a scan: shows the captured page with a quadrilateral whose corners the user
 * drags (ScanCanvasView), then maps that quadrilateral onto an upright rectangle and saves it as
 * a JPEG under the scan folder's Cropped directory.
 */
public class ScanImageFragment extends Fragment {
    private Bitmap bitmap;
    private Uri imageUri;
    private String scanFolder;
    private ImageView imageView;
    private ScanCanvasView canvasView;
    /** Corners in view coordinates, in order top-left, top-right, bottom-right, bottom-left. */
    private final Point[] corners = new Point[4];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_image, container, false);
        imageView = view.findViewById(R.id.scan_image_view);
        canvasView = view.findViewById(R.id.scan_canvas_view);
        Bundle bundle = getArguments();
        if (bundle != null) {
            imageUri = bundle.getParcelable(ScanImageActivity.SELECTED_BITMAP);
            scanFolder = bundle.getString(ScanImageActivity.SCAN_FOLDER);
        }
        // decodeFile returns null for a missing or undecodable file, which the next check turns
        // into a cancel.
        if (imageUri != null) bitmap = BitmapFactory.decodeFile(imageUri.getPath());
        if (bitmap == null) {
            ((ScanInterface) requireActivity()).onCancel();
            // Returns before the buttons are wired, so the half-built view has no actions.
            return view;
        }
        imageView.setImageBitmap(bitmap);
        view.findViewById(R.id.scan_image_cancel).setOnClickListener(v -> ((ScanInterface) requireActivity()).onCancel());
        view.findViewById(R.id.scan_image_crop).setOnClickListener(v -> cropAndFinish());
        // Posted so it runs after layout, when the views have real sizes for imageFrame and the
        // PathShape.
        canvasView.post(this::placeCorners);
        return view;
    }

    /** Image rectangle inside the view (fitCenter): {scale, left, top}; scale 1 before layout. */
    private float[] imageFrame() {
        int vw = imageView.getWidth(), vh = imageView.getHeight();
        if (vw == 0 || vh == 0) return new float[]{1, 0, 0};
        // Example: a 2000x1000 bitmap in a 1000x800 view gives scale min(0.5, 0.8) = 0.5, a
        // 1000x500 image, left 0 and top 150.
        float scale = Math.min((float) vw / bitmap.getWidth(), (float) vh / bitmap.getHeight());
        return new float[]{scale, (vw - bitmap.getWidth() * scale) / 2, (vh - bitmap.getHeight() * scale) / 2};
    }

    /** Starts with the whole image selected. */
    private void placeCorners() {
        float[] f = imageFrame();
        // The right and bottom edges of the shown image, in view coordinates.
        float r = f[1] + bitmap.getWidth() * f[0], b = f[2] + bitmap.getHeight() * f[0];
        corners[0] = new Point(f[1], f[2]);
        corners[1] = new Point(r, f[2]);
        corners[2] = new Point(r, b);
        corners[3] = new Point(f[1], b);
        Path path = new Path();
        path.moveTo(f[1], f[2]);
        path.lineTo(r, f[2]);
        path.lineTo(r, b);
        path.lineTo(f[1], b);
        path.close();
        Paint fill = new Paint();
        fill.setColor(Color.argb(30, 0, 225, 0));
        Paint border = new Paint();
        border.setStrokeWidth(12);
        border.setColor(Color.argb(80, 0, 0, 255));
        // Removes the earlier shape, so calling this again does not stack outlines.
        canvasView.removeShape(0);
        // Sizes of at least 1 keep the PathShape's standard size above zero even before layout.
        canvasView.addShape(new PathShape(path, Math.max(1, canvasView.getWidth()), Math.max(1, canvasView.getHeight())), corners, fill, border);
        canvasView.invalidate();
    }

    private void cropAndFinish() {
        // Covers a crop tap that arrives before the posted placeCorners has run.
        if (corners[0] == null) placeCorners();
        float[] f = imageFrame();
        float[] src = new float[8];
        for (int i = 0; i < 4; i++) {
            // Reverses imageFrame, (x - left) / scale, clamped to the bitmap. Example: x = 500
            // with left 0 and scale 0.5 gives pixel 1000.
            src[2 * i] = clamp((float) ((corners[i].x - f[1]) / f[0]), bitmap.getWidth());
            src[2 * i + 1] = clamp((float) ((corners[i].y - f[2]) / f[0]), bitmap.getHeight());
        }
        // Width is the mean of the top and bottom edges, height the mean of the left and right
        // edges. Example: edges of 1000 and 900 give 950; at least 1 keeps createBitmap valid.
        int w = Math.max(1, Math.round((dist(src, 0, 1) + dist(src, 3, 2)) / 2));
        int h = Math.max(1, Math.round((dist(src, 0, 3) + dist(src, 1, 2)) / 2));
        Matrix matrix = new Matrix();
        // With four points, setPolyToPoly gives a perspective map. The source order (top-left,
        // top-right, bottom-right, bottom-left) matches the destination corners.
        matrix.setPolyToPoly(src, 0, new float[]{0, 0, w, 0, w, h, 0, h}, 0, 4);
        Bitmap cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Bitmap filtering smooths the resampled pixels.
        new Canvas(cropped).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        File original = new File(imageUri.getPath());
        // Without a scan folder, the image file's grandparent directory is used.
        String folder = scanFolder != null ? scanFolder : original.getParentFile().getParent();
        // The crop keeps the original file name; folder and CROPPED_DIRECTORY are joined by plain
        // string concatenation.
        File out = new File(folder + ScanImageActivity.CROPPED_DIRECTORY, original.getName());
        try {
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            }
        } catch (Exception e) {
            // On a failed write the error is logged and the step is cancelled, so nothing is added
            // to croppedUris.
            Message.logException("ScanImageFragment.cropAndFinish", out.getPath(), e);
            ((ScanInterface) requireActivity()).onCancel();
            return;
        }
        ((ScanImageActivity) requireActivity()).croppedUris.add(Uri.fromFile(out));
        ((ScanInterface) requireActivity()).onScanComplete();
    }

    /**
     * Keeps a mapped corner inside 0..max, for example when the user drags it outside the image.
     */
    private static float clamp(float v, int max) { return Math.max(0, Math.min(max, v)); }

    private static float dist(float[] p, int a, int b) {
        return (float) Math.hypot(p[2 * a] - p[2 * b], p[2 * a + 1] - p[2 * b + 1]);
    }
}
