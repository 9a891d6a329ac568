/*
 * Callbacks an adapter implements so ItemMoveCallback can report row moves, drag start and drag
 * end.
 */
package com.prilavio.vpsxprint.scan;

import androidx.recyclerview.widget.RecyclerView;

interface ItemTouchHelperContract {
    void onRowMoved(int fromPosition, int toPosition);
    void onRowSelected(RecyclerView.ViewHolder viewHolder);
    void onRowClear(RecyclerView.ViewHolder viewHolder);
}
