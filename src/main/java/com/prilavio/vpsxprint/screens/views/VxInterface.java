/*
 * Static helpers that each activity calls from its lifecycle. On resume the activity registers
 * itself with the application and fills its message view with the connection status. On pause it
 * hides its notification banner and the keyboard. Receivers for message-view refreshes and
 * managed-configuration changes come from the listen methods, are kept by the caller and are
 * released through unregisterReceiver, which tolerates repeats. Toolbar setup, keyboard control
 * and dark-mode icon tinting complete the set; only convertPixels needs an instance, which holds
 * the activity for its density.
 */
package com.prilavio.vpsxprint.screens.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxInterfaceProcessing;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

/**
 * Screen plumbing shared by the activities: toolbar, dark mode, keyboard, the connection message
 * view (R.id.message_view with R.id.message_view_text) and the receivers kept between resume and
 * pause.
 */
public class VxInterface {

    /**
     * Sending this action makes every resumed screen's receiver reread the connection status into
     * its message view; the same receivers also react to the logon-completed action added in
     * listenForMessageViewNotifications.
     */
    public static final String NOTIFY_REFRESH_MESSAGE_VIEW = "com.prilavio.vpsxprint.intune.NOTIFY_REFRESH_MESSAGE_VIEW";

    /**
     * Used only for its display density in convertPixels.
     */
    private final Activity activity;

    public VxInterface(Activity activity) {
        this.activity = activity;
    }

    /** Converts dp to pixels with this activity's display density. */
    public int convertPixels(int dp) {
        // The cast truncates toward zero: 10 dp at density 1.5 gives 15.0, so 15, and at density
        // 1.33 gives 13.3, so 13.
        return (int) VxImage.convertDpToPixels(activity, dp);
    }

    /**
     * Makes the layout's R.id.toolbar the action bar, with an Up arrow when showBack that does what the
     * screen's home item or Back does. A layout without one gets a detached toolbar, so callers always
     * receive one.
     */
    public static Toolbar setupToolbar(Activity activity, boolean showBack) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar == null) {
            // The detached toolbar is in no layout, so nothing set on it appears on screen; it
            // only spares callers a null check.
            return new Toolbar(activity);
        }
        // An activity that is not an AppCompatActivity gets the layout's toolbar back unchanged,
        // with no action bar and no navigation listener.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(showBack);
            }
            // Up is the screen's own home item where it has one, else Back (no screen declares a parent)
            MenuItem up = new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, null);
            // The listener is installed whatever showBack is; it only fires when a navigation icon
            // is shown and tapped.
            toolbar.setNavigationOnClickListener(v -> {
                if (!activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, up)) activity.onBackPressed();
            });
        }
        return toolbar;
    }

    public static boolean isDarkMode(Context context) {
        if (context == null) {
            return false;
        }
        // uiMode also carries the device-type bits, so the mask keeps only the night bits; an
        // undefined night mode counts as light.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void processActivityOnResume(Activity activity) {
        processActivityOnResume(activity, true);
    }

    /**
     * Makes the activity the application's current one and shows the connection status in its
     * message view, which a tap leads to sign-in. The main menu passes false; what the flag
     * stood for is not known, and the main menu's message view is shown like every other.
     */
    public static void processActivityOnResume(Activity activity, boolean flag) {
        if (activity == null) {
            return;
        }
        // The instanceof test also rejects a null application, so a missing application skips
        // registration without failing.
        if (VxApplication.application instanceof VxApplication) {
            ((VxApplication) VxApplication.application).setCurrentActivity(activity);
        }
        View messageView = activity.findViewById(R.id.message_view);
        // A screen without a message view is still registered as the current activity, but gets no
        // listener or text.
        if (messageView == null) {
            return;
        }
        messageView.setVisibility(View.VISIBLE);
        // The listener and text are set again on every resume, because the status may have changed
        // while the screen was paused.
        messageView.setOnClickListener(v -> handleMessageViewTap(activity));
        refreshMessageView(activity);
    }

    /** Hides the activity's notification banner when it leaves the screen. */
    public static void processActivityOnPause(Activity activity, VxNotificationView vxNotificationView) {
        // hideNotificationView does nothing when the banner was already removed, for example by
        // its five-second timer.
        if (vxNotificationView != null) {
            vxNotificationView.hideNotificationView();
        }
        if (activity != null) {
            hideKeyboard(activity);
        }
    }

    /** A tap on the message view without an active session leads to sign-in. */
    public static void handleMessageViewTap(Activity activity) {
        if (!UserSession.isActive()) {
            VxInterfaceProcessing.routeToLogin(activity);
        }
    }

    /** Keeps the message view's status text current while the activity is resumed. */
    public static BroadcastReceiver listenForMessageViewNotifications(Activity activity) {
        if (activity == null) {
            return null;
        }
        // The base class delivers broadcasts through onMAMReceive rather than onReceive, so the
        // refresh belongs here.
        BroadcastReceiver receiver = new MAMBroadcastReceiver() {
            @Override
            public void onMAMReceive(Context context, Intent intent) {
                refreshMessageView(activity);
            }
        };
        IntentFilter filter = new IntentFilter(NOTIFY_REFRESH_MESSAGE_VIEW);
        filter.addAction("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED");
        // Not exported, so only broadcasts from this app reach it; the returned receiver is what
        // the caller must pass to unregisterReceiver on pause.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    /** Rebuilds the screen when the administrator changes the managed configuration. */
    public static BroadcastReceiver listenForManagedConfigChanges(Activity activity) {
        if (activity == null) {
            return null;
        }
        BroadcastReceiver receiver = new MAMBroadcastReceiver() {
            @Override
            public void onMAMReceive(Context context, Intent intent) {
                // Recreating rebuilds the activity from scratch, so everything it read from the
                // managed configuration is read again.
                activity.recreate();
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED),
                Context.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    /** Tolerates null and receivers that are not (or no longer) registered. */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            // The platform throws IllegalArgumentException for a receiver that is not registered;
            // swallowing it makes a second call on the same receiver do nothing.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {
            // not registered
        }
    }

    public static void returnToMainMenu(Activity activity) {
        VxInterfaceProcessing.returnToMainMenu(activity);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies the window token the input method
        // needs.
        hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view, or a view not attached to a window, leaves the keyboard as it is.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Nothing happens when no view has focus, so focus must be requested before calling this.
        if (imm != null && view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Sets the image and tints it with color, or with the default colour when color is 0. */
    public static void setImageWithColor(ImageView image, int resId, int color) {
        image.setImageResource(resId);
        // Zero is fully transparent black as an ARGB value, so that colour cannot be asked for as
        // a tint; it always means the default.
        if (color == 0) {
            updateDefaultImageColor(image.getContext(), image);
        } else {
            image.setColorFilter(color);
        }
    }

    /** Tints an icon white in dark mode and gray in light mode. */
    public static void updateDefaultImageColor(Context context, ImageView image) {
        // A null context falls back to the image's own, so the dark-mode check always has a
        // context.
        image.setColorFilter(defaultColor(context != null ? context : image.getContext()));
    }

    public static void updateDefaultMenuItemColor(Context context, MenuItem menuItem) {
        Drawable icon = menuItem.getIcon();
        if (icon != null) {
            // mutate gives this icon its own drawable state, so the tint does not carry over to
            // other uses of the same drawable resource.
            icon.mutate().setTint(defaultColor(context));
        }
    }

    private static int defaultColor(Context context) {
        // Resolves to R.color.white in night mode and R.color.default_image_light otherwise, so
        // every default-tinted icon follows the current theme.
        return ContextCompat.getColor(context, isDarkMode(context) ? R.color.white : R.color.default_image_light);
    }

    private static void refreshMessageView(Activity activity) {
        TextView text = activity.findViewById(R.id.message_view_text);
        // A screen without message text, or a missing application, leaves the view unchanged.
        if (text != null && VxApplication.application != null) {
            text.setText(VxApplication.getCurrentConnectionStatus());
        }
    }
}
