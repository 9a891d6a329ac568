/*
 * Sends ACTION_SEND intents to the incoming-file activity, as another app sharing into this one
 * would, and checks what is written to the unprinted folder. A successful share starts the connect
 * screen with the saved document in the "mxDocument" extra and finishes the incoming activity. A
 * share with no text and no readable stream shows an error toast, finishes, and starts nothing.
 * Files saved by one share stay in the folder, which is what makes the second share of the same
 * text get a new name.
 */
package com.prilavio.vpsxprint.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.screens.VxFileIncomingActivity;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 4: text and files shared into the app land in the unprinted folder and go to the connect screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void folders() { Directory.ensureDirectoriesExist(); }

    /** Shares the intent as the system does and returns the document handed to the connect screen. */
    private static VxDocument share(Intent send) {
        // Only create() is run: the share has already been handled and the next activity started
        // by the time it returns.
        VxFileIncomingActivity activity = Robolectric.buildActivity(VxFileIncomingActivity.class, send).create().get();
        Intent next = MenuFixture.next(activity);
        assertEquals(LoginConnectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return next.getParcelableExtra("mxDocument");
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Directory.unprinted(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sharedTextIsSavedUnderAUniqueName() throws Exception {
        // The subject "../minutes" gives the saved name; the path part is dropped and ".txt"
        // added, so the file is "minutes.txt" inside the unprinted folder.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "../minutes");
        // The text travels as clip data; its non-ASCII characters test that it is saved as UTF-8.
        send.setClipData(ClipData.newPlainText("", "Minutes – café"));
        VxDocument first = share(send);
        assertEquals("minutes.txt", first.name);
        assertEquals("Minutes – café", read("minutes.txt"));
        // The size is the UTF-8 byte count as a string: "Minutes – café" is 14 chars, but the dash
        // takes 3 bytes and é takes 2, giving "17".
        assertEquals(String.valueOf("Minutes – café".getBytes(StandardCharsets.UTF_8).length), first.size);

        // Sharing the same subject again finds "minutes.txt" taken and inserts "(1)" before the
        // extension.
        assertEquals("minutes(1).txt", share(send).name);
    }

    @Test
    public void sharedFileStreamIsCopied() throws Exception {
        // A real file in the cache directory; its name, space included, becomes the document name.
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Q3 report.pdf");
        Files.write(source.toPath(), "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf");
        // A file URI as raw clip data; the saved name comes from the file's name and its bytes are
        // copied unchanged.
        send.setClipData(ClipData.newRawUri("", Uri.fromFile(source)));
        VxDocument doc = share(send);
        assertEquals("Q3 report.pdf", doc.name);
        assertEquals("%PDF-1.4 test", read("Q3 report.pdf"));
    }

    @Test
    public void neitherTextNorReadableFileShowsTheError() {
        // Neither clip data nor any text extra is attached.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        VxFileIncomingActivity activity = Robolectric.buildActivity(VxFileIncomingActivity.class, send).create().get();
        assertEquals("Error receiving document", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // a shared file that cannot be opened is not sent on to printing
        ShadowToast.reset();
        send = new Intent(Intent.ACTION_SEND).setType("application/pdf");
        // Points at a file in the cache directory that is never created, so opening its stream
        // fails.
        send.setClipData(ClipData.newRawUri("", Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.pdf"))));
        activity = Robolectric.buildActivity(VxFileIncomingActivity.class, send).create().get();
        assertEquals("Error receiving document", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
