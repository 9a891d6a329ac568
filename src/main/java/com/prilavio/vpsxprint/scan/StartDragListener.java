/*
 * A row calls this with its own view holder so that the drag starts at that row.
 */
package com.prilavio.vpsxprint.scan;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks the list's touch helper to start dragging a row.
 */
public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
