/*
 * A banner laid over the top of the current screen. Any code can post one without holding an
 * activity: post and postInfo send an app-internal broadcast carrying title, message and an info
 * flag. The resumed screen's receiver hands the intent to show, together with the banner it
 * currently holds, and keeps the new view it gets back. The previous banner is removed first, so
 * at most one is shown per screen. The screen's pause hands the held banner to
 * VxInterface.processActivityOnPause to hide it.
 */
package com.prilavio.vpsxprint.screens.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;

/**
 * The in-app banner at the top of a screen. post/postInfo broadcast the local action
 * "VxNotificationView"; the resumed screen's receiver passes the intent to show, which replaces the
 * banner shown before. A tap or five seconds close it.
 */
public class VxNotificationView extends RelativeLayout {

    /**
     * Receivers must filter on exactly this action to get the banners.
     */
    public static final String ACTION = "VxNotificationView";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_INFO = "info";
    /**
     * Five seconds after show, the banner removes itself unless a tap removed it first.
     */
    private static final long DISPLAY_MS = 5000;

    public VxNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void post(String title, String message) {
        send(title, message, false);
    }

    /** Like post, but shown as information rather than as an error. */
    public static void postInfo(String title, String message) {
        send(title, message, true);
    }

    private static void send(String title, String message, boolean info) {
        // Uses the application context, so posting works from code that has no activity, such as a
        // request callback.
        Context context = VxApplication.getContext();
        Intent intent = new Intent(ACTION)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_INFO, info)
                .setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static String getTitleFromIntent(Intent intent) {
        return intent.getStringExtra(EXTRA_TITLE);
    }

    public static String getMessageFromIntent(Intent intent) {
        return intent.getStringExtra(EXTRA_MESSAGE);
    }

    public static VxNotificationView show(Activity activity, Intent intent, VxNotificationView previous) {
        return show(activity, getTitleFromIntent(intent), getMessageFromIntent(intent),
                intent.getBooleanExtra(EXTRA_INFO, false), previous);
    }

    public static VxNotificationView show(Activity activity, String title, String message, VxNotificationView previous) {
        return show(activity, title, message, false, previous);
    }

    private static VxNotificationView show(Activity activity, String title, String message, boolean info,
                                           VxNotificationView previous) {
        // The previous banner is removed even when the new one cannot be shown, so a stale banner
        // never stays behind.
        if (previous != null) {
            previous.hideNotificationView();
        }
        // A null or finishing activity gets no banner, and null is returned so the caller holds
        // nothing stale.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // Attaching to android.R.id.content, the frame holding the layout, places the banner over
        // any screen's layout.
        ViewGroup content = activity.findViewById(android.R.id.content);
        VxNotificationView view = (VxNotificationView) activity.getLayoutInflater()
                .inflate(R.layout.notification_view, content, false);
        ((TextView) view.findViewById(R.id.notification_view_title)).setText(title);
        TextView detail = view.findViewById(R.id.notification_view_message);
        detail.setText(message);
        // An empty or null message hides the detail line, so a title-only banner shrinks to one
        // line.
        detail.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        view.setBackgroundResource(info ? R.color.notification_info : R.color.notification_error);
        view.setOnClickListener(v -> view.hideNotificationView());
        // TOP gravity with wrap-content height pins the banner to the top edge over the content
        // instead of filling the screen.
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The delayed hide runs even when a tap already removed the banner; hideNotificationView
        // then finds no parent and does nothing.
        view.postDelayed(view::hideNotificationView, DISPLAY_MS);
        return view;
    }

    public void hideNotificationView() {
        // getParent is null once removed, which makes repeated hides harmless.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
