/*
 * Static steps shared by the sign-in tests. Screens are built with Robolectric from the intent the
 * app itself produced: started drains the application's queue of started activities to find it,
 * and next pauses the old screen before building the new one. type and tap act on views by id.
 * banner and loading search the whole window's decor view for the notification banner and the
 * loading indicator.
 */
package com.prilavio.vpsxprint.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxInterfaceProcessing;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Predicate;

/** Shared steps of the sign-in tests: screens started as the app starts them, typing, tapping, the banner. */
public final class LoginFixture {
    private LoginFixture() { }

    /** The connect screen's intent as VxInterfaceProcessing.routeToLogin makes it. */
    static Intent routeToLogin() {
        // A plain Activity acts as the caller. The intent routeToLogin starts is taken from that
        // activity's shadow, so tests use whatever extras and flags the app sets.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        VxInterfaceProcessing.routeToLogin(home);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Waits until the app starts an activity of this class (matching the test) and returns its intent. */
    static Intent started(Class<?> cls, Predicate<Intent> test) {
        // An array of one lets the lambda hand its match out, since a local variable could not be
        // assigned from inside it.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent i;
            // The loop drains the queue: intents for other classes, or ones failing the test, are
            // consumed and dropped, so a later call to started will not see them.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // An intent without a component, such as an implicit one, never matches.
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()) && test.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Non-null whenever waitFor returns, because waitFor throws on timeout.
        return found[0];
    }

    public static Intent started(Class<?> cls) {
        return started(cls, i -> true);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup takes the screen through create, start, post-create, resume and visible, so it
        // ends up in front.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The next screen takes over: the one before is paused, as on a device. */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> before, Class<T> cls) {
        Intent intent = started(cls);
        // The old screen is paused first, so its onPause runs as on a device; without this it
        // would stay resumed alongside the new one.
        before.pause();
        return open(cls, intent);
    }

    /** The administrator sets the key in Android managed configuration. */
    static void manage(String key, String value) {
        Bundle managed = new Bundle();
        // The whole restrictions bundle is replaced by this single key, so keys from an earlier
        // manage call are gone.
        managed.putString(key, value);
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(managed);
    }

    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The title of the notification banner on the screen, or null. */
    static String banner(Activity a) {
        TextView title = a.getWindow().getDecorView().findViewById(R.id.notification_view_title);
        // Null when the window has no banner view.
        return title == null ? null : title.getText().toString();
    }

    static boolean loading(Activity a) {
        View text = a.getWindow().getDecorView().findViewById(R.id.loading_indicator_text);
        // Visibility is read from the text's parent, the container that is shown and hidden; the
        // text view's own visibility is not checked.
        return text != null && ((View) text.getParent()).getVisibility() == View.VISIBLE;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
