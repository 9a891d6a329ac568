// Stand-in for CameraX's PreviewView: shows the frames a caller gives it (showFrame) and hands them to the camera source.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.function.Consumer;

public class PreviewView extends FrameLayout {
    private final ImageView image;
    private Bitmap frame;
    private Consumer<Bitmap> frameListener;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The frame shown now, null before the first one. */
    public Bitmap getBitmap() { return frame; }

    /** Shows a camera frame and passes it to the running camera source. */
    public void showFrame(Bitmap bitmap) {
        frame = bitmap;
        image.setImageBitmap(bitmap);
        if (frameListener != null) frameListener.accept(bitmap);
    }

    public void setFrameListener(Consumer<Bitmap> listener) { frameListener = listener; }
}
