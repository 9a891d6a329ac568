/*
 * Reuses the job list screen unchanged except for which extra holds the queue.
 */
package com.prilavio.vpsxprint.screens;

/**
 * The node jobs of a personal print queue ("PpqPrinter") that can be released at a pull printer
 * ("PullPrinter"); release and delete as in VxJobListActivity.
 */
public class NodeJobListActivity extends VxJobListActivity {

    @Override
    protected void readExtras() {
        super.readExtras();
        // Set after super, so it replaces the value super read from "mxPrinter".
        ppqPrinter = getIntent().getParcelableExtra("PpqPrinter");
    }
}
