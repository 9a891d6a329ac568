/*
 * Gives every row offset pixels below it and adds bottomMargin below the item at the final adapter
 * position.
 */
package com.prilavio.vpsxprint.screens.views;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing below every row, plus an extra bottom margin after the last row (so a floating bar does
 * not cover it).
 */
public class OffsetDecoration extends RecyclerView.ItemDecoration {

    private final int offset;
    private final int bottomMargin;

    public OffsetDecoration(int offset, int bottomMargin) {
        this.offset = offset;
        this.bottomMargin = bottomMargin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.bottom = offset;
        // For example, offset 8 and bottomMargin 80 give the last row 88 and every other row 8. A
        // view with no adapter position gets only offset.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.bottom += bottomMargin;
        }
    }
}
