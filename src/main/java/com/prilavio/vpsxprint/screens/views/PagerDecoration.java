/*
 * Reserves a HEIGHT strip below every page and draws one dot per item, centred in that strip. The
 * dots are painted after the pages, so they sit on top.
 */
package com.prilavio.vpsxprint.screens.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Page dots under a horizontal list of pages; the dot of the first visible page is dark.
 */
public class PagerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Read once, from the system display metrics, when the class loads.
     */
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    private static final float RADIUS = 3 * DENSITY;
    private static final float SPACING = 12 * DENSITY;
    private static final int HEIGHT = (int) (16 * DENSITY);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.bottom = HEIGHT;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int count = state.getItemCount();
        // An empty list or a single page shows no dots.
        if (count < 2) return;
        int current = -1;
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            // Other layout managers leave current at -1, so every dot is drawn light.
            current = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        }
        // Centres the row of dots. For example, width 1080, density 3 and 4 items give a spacing
        // of 36, a span of 108 and dots at 486, 522, 558 and 594.
        float x = (parent.getWidth() - SPACING * (count - 1)) / 2;
        float y = parent.getHeight() - HEIGHT / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + i * SPACING, y, RADIUS, paint);
        }
    }
}
