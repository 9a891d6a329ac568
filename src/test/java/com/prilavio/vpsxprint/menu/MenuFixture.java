/*
 * Gathers the steps the menu tests share. signIn sends the logon, system-info and user-info
 * requests through TestSupport.call in that order and fails on the first fault. rows lays a
 * RecyclerView out at a fixed 1000 by 3000 size so that its children exist, and tap builds on rows
 * to find a row by its text and touch it. texts walks a view tree depth first, and next returns
 * the next Intent started by either the activity or the application.
 */
package com.prilavio.vpsxprint.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.requests.MobileDeviceUserInfo;
import com.prilavio.vpsxprint.requests.VxLogon;
import com.prilavio.vpsxprint.session.MxSystemInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.printserver.PrintServer;

/** Shared steps of the menu tests: signing in on the stand-in, reading and tapping list rows, the next screen. */
public final class MenuFixture {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private MenuFixture() { }

    /** Signs alice in with the app's own requests: logon, system info, user info (the licence state). */
    static void signIn(PrintServer server) {
        // The credentials go into Config before the requests that follow.
        Config.userid = "alice";
        Config.password = "secret1";
        // Each request fails the test as soon as its fault type is anything other than the empty
        // string.
        assertEquals("", TestSupport.call(new VxLogon()).vxFaultItem.faultType);
        assertEquals("", TestSupport.call(new MxSystemInfo()).vxFaultItem.faultType);
        assertEquals("", TestSupport.call(new MobileDeviceUserInfo()).vxFaultItem.faultType);
    }

    /** Lays the list out and returns the text of each row's first text view with a text. */
    public static List<String> rows(RecyclerView list) {
        TestSupport.waitFor(() -> true);
        // Exact measure specs let the list lay out its children without a window; only rows that
        // fit in the 3000-pixel height become children and are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        List<String> rows = new ArrayList<>();
        // get(0) throws when a row holds no non-empty text.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).get(0));
        return rows;
    }

    /** The non-empty texts of the text views under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // TextViews with empty text are skipped, and parents come before their children, so the
        // result follows layout order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Taps the row whose texts contain text as a finger does: down and up at the row's centre. */
    public static void tap(RecyclerView list, String text) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                // The centre of the row in list coordinates: the integer sum of the edges, divided
                // by 2f.
                float x = (row.getLeft() + row.getRight()) / 2f, y = (row.getTop() + row.getBottom()) / 2f;
                long now = SystemClock.uptimeMillis();
                // Down, then up 50 ms later at the same point, is well under the long-press
                // timeout, so the list's touch handling sees a plain tap.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                TestSupport.waitFor(() -> true);
                return;
            }
        }
        // No row holds the text, so the test fails here instead of tapping nothing.
        throw new AssertionError("no row " + text);
    }

    /** FileProvider keeps the folders it read first in a static cache, but each Robolectric test has new ones. */
    static void freshFileProvider() {
        // Clears FileProvider's private static sCache by reflection, so the next lookup reads the
        // folders again.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The next screen started by the activity or by the application. */
    static Intent next(Activity activity) {
        // Waits until either side has a pending start. The activity's Intent is taken first; when
        // both have one, the application's stays queued.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
