/*
 * Adapts the shared touch listener to the print screen: the base class gets the activity, and each
 * tap it recognises is passed to the manager.
 */
package com.prilavio.vpsxprint.screens;

import com.prilavio.vpsxprint.screens.views.VxOnTouchListener;

/**
 * A tap on the print screen's document preview opens the document in a viewer.
 */
public class DocPreviewListener extends VxOnTouchListener {
    private final PrintActivityManager manager;

    public DocPreviewListener(PrintActivityManager manager, PrintActivity activity) {
        super(activity);
        this.manager = manager;
    }

    @Override
    public void onTap() {
        manager.docPreviewTapped();
    }
}
