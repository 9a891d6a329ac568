/*
 * Shared helpers that put the app into a signed-in, online state and drive the print screens.
 * signedIn starts the server and reuses or creates the user. It gives the app's UserSession a new
 * server session, switches on three system-info flags and records both printer-list request types
 * at version 1. It also attaches internet capability to the active network and sets the guest
 * fields of Config. document writes a file into the unprinted directory and wraps it as a
 * VxDocument, and printScreen opens PrintActivity on it. settle, clickRow and shows run the main
 * looper and search the view tree from the window's decor view. Tests call signedIn before they
 * open any screen.
 */
package com.prilavio.vpsxprint.print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.requests.VxTrid;
import com.prilavio.vpsxprint.screens.PrintActivity;
import com.prilavio.vpsxprint.session.UserSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.printserver.PrintServer;

/** Shared set-up of the print tests: a signed-in session on the stand-in server and a document to print. */
final class PrintFixture {
    private PrintFixture() { }

    /** Starts the server and gives the app a session of user (a guest when guest is true). */
    static PrintServer signedIn(String user, boolean guest) throws Exception {
        PrintServer server = TestSupport.startServer();
        // computeIfAbsent reuses an account that already has this name, so the password "pw"
        // applies only to new users. The guest flag is set either way.
        PrintServer.User u = server.users.computeIfAbsent(user, k -> new PrintServer.User(k, "pw"));
        u.guest = guest;
        UserSession session = VxApplication.getUserSession();
        // The id comes from a session the server creates for this user on device "device-1", so
        // later requests from the app name a session the server knows.
        session.setSessionId(server.newSession(u, "device-1").id);
        session.mxSysInfo.orientation = true;
        session.mxSysInfo.paperSize = true;
        session.mxSysInfo.qrcodeScanning = true;
        VxTrid.update(java.util.Arrays.asList(trid(VxTrid.Type.PRINTER_LIST_6), trid(VxTrid.Type.MX_PRINTER_LIST)));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are set on the active network, so an app check of that network's
        // capabilities finds internet access.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Config.guestLogin = guest;
        // The guest id is the user name for a guest and empty for anyone else, keeping it in step
        // with guestLogin.
        Config.guestId = guest ? user : "";
        return server;
    }

    /** A request version 1 the server supports, as its system-info reply names it. */
    private static VxTrid trid(VxTrid.Type type) {
        VxTrid trid = new VxTrid();
        trid.type = type;
        trid.version = 1;
        return trid;
    }

    static VxDocument document(String name, byte[] bytes) throws Exception {
        File dir = Directory.unprinted();
        // mkdirs runs first because Files.write does not create missing folders. A file of the
        // same name that is already there is overwritten.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return VxDocument.getDocumentFromFile(file);
    }

    static ActivityController<PrintActivity> printScreen(VxDocument document) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class)
                .putExtra("mxDocument", document);
        // setup() takes the activity through create, start, resume and visible, so the caller gets
        // a screen that is already showing.
        return Robolectric.buildActivity(PrintActivity.class, intent).setup();
    }

    /** Runs the main looper, advancing its clock (layout passes, delayed posts). */
    static void settle(long ms) {
        // The main looper's clock moves ahead by ms and every task that is due by then runs,
        // including posts delayed up to that point.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Clicks the row (nearest clickable parent) of the TextView with this id and text. */
    static void clickRow(Activity activity, int id, String text) {
        // Settling before the search lets pending layout and posts run, and settling after the
        // click lets its effects run.
        settle(50);
        View v = withText(activity.getWindow().getDecorView(), id, text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The walk climbs from the matched TextView to its first ancestor that has a click
        // listener, so a label inside a clickable row clicks the row.
        v.performClick();
        settle(50);
    }

    private static View withText(View v, int id, String text) {
        // The search is depth first and returns the first match in child order. Text is compared
        // with contentEquals, so styled text matches on its characters alone.
        if (v.getId() == id && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a visible TextView of the activity shows the text. */
    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        // isShown needs the view and all its ancestors to be visible, so hidden views never count.
        // Unlike withText, no id is checked.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (find(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
