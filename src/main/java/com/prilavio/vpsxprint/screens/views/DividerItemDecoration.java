/*
 * getItemOffsets reserves the divider's intrinsic height below every row except the last, and
 * onDraw paints the drawable into those gaps beneath the rows.
 */
package com.prilavio.vpsxprint.screens.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider drawable (a shape with a height) under every row of a list but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerItemDecoration(Context context, @DrawableRes int dividerRes) {
        divider = ContextCompat.getDrawable(context, dividerRes);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Compares the adapter position with the total item count, so the last item gets no gap
        // even when it is off screen. For example, with 5 items, positions 0 to 3 get the gap.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.bottom = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Loops over attached child views, not adapter positions, and skips the last attached
        // child.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            // The divider starts at the child's bottom and spans the list's width inside its
            // horizontal padding. For example, bottom 100 and height 2 give bounds from 100 to
            // 102.
            divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
