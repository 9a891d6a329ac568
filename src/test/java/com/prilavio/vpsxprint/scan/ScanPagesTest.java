package com.prilavio.vpsxprint.scan;

import static com.prilavio.vpsxprint.scan.ScanFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import standin.printserver.PrintServer;

/** Issue 8, job 1: captured, cropped pages become rows; drag and delete change them; Finish writes one Letter PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = ShadowPdfDocument.class, qualifiers = "h800dp")
public class ScanPagesTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @After
    public void stop() { server.stop(); }

    @Test
    public void threePagesReorderedAndOneDeletedMakeATwoPagePdf() throws Exception {
        server = signedIn();
        com.prilavio.vpsxprint.appconfig.Config.scanPrompt = "SCAN";
        ScanPreviewListActivity preview = Robolectric.buildActivity(ScanPreviewListActivity.class).setup().get();
        capture(preview, Color.RED, 60, 80);
        preview.addItem(null);
        capture(preview, Color.GREEN, 60, 80);
        preview.addItem(null);
        capture(preview, Color.BLUE, 60, 80);
        RecyclerView list = preview.findViewById(R.id.RecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());

        // drag the first page below the second: [green, red, blue]
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        first.itemView.findViewById(R.id.move_image).performLongClick();
        ItemMoveCallback drag = new ItemMoveCallback((ItemTouchHelperContract) list.getAdapter());
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, first);
        TestSupport.waitFor(() -> true);

        // delete the third page (blue)
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.delete_image).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getItemCount());

        preview.findViewById(R.id.finishScanButton).performClick();
        File[] pdfs = pdfs();
        assertEquals(1, pdfs.length);
        assertTrue(pdfs[0].getName().startsWith("ScannedDocument_"));
        List<int[]> pages = pages(pdfs[0]);
        assertEquals(2, pages.size());
        assertEquals(612, pages.get(0)[0]);
        assertEquals(792, pages.get(0)[1]);
        assertTrue(Integer.toHexString(pages.get(0)[2]), near(pages.get(0)[2], 0x00ff00));
        assertTrue(Integer.toHexString(pages.get(1)[2]), near(pages.get(1)[2], 0xff0000));
    }
}
