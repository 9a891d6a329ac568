/*
 * Sets up the current activity, edge-to-edge layout and a managed-configuration listener.
 * initializeActivity records the activity on the application object. VxInterfaceProcessing falls
 * back to that activity when a caller passes null. initializeLayout lets content draw behind the
 * system bars and then pads the root view's bottom by the system-bar inset. initializeApplication
 * registers a receiver for app-configuration refreshes that runs a set of VxManaged checks and
 * ignores the booleans they return.
 */
package com.prilavio.vpsxprint;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiver;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.util.Objects;

public class VxInitialize {

	public static void initializeActivity(Context context) {
		// Only an Activity is recorded; any other Context is ignored. The cast assumes the
		// application object is a VxApplication.
		if (context instanceof Activity) ((VxApplication) VxApplication.application).setCurrentActivity((Activity) context);
  }

	public static void initializeLayout(Context context) {

        // This code ensures that our root view can grow to incorporate the
        // height of the bottom navigation bar in case edge-to-edge is in effect.

		if (!(context instanceof Activity)) {
      // A non-activity context has no window or view hierarchy to adjust.
      return;
    }
		Activity activity = ((Activity) context);
		Window window = activity.getWindow();
		// Passing false lets the content extend under the system bars, so the insets must be
		// applied by hand, as the listener below does.
		WindowCompat.setDecorFitsSystemWindows(window, false);
		// The app's screen_layout view is preferred; the framework content container is used when
		// the current layout has no such id.
		View rootView = activity.findViewById(R.id.screen_layout);
		if (rootView == null) {
			rootView  = activity.findViewById(android.R.id.content);
		}
		if (rootView != null) {
			ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
					Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
					// The bottom padding is set rather than added to, so repeated inset dispatches
					// do not accumulate; with a 48px navigation bar the bottom padding becomes 48
					// and the other sides keep their padding.
					v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.bottom);
					return windowInsets;
				}
			);
			Message.issue("CMW - Applying insets to root view: " + rootView.toString());
			// Asks for an inset dispatch now, so the padding is applied without waiting for the
			// next layout pass.
			ViewCompat.requestApplyInsets(rootView);
		}
		else {
			Message.issue("CMW - Root view is null in initializeLayout");
		}
	}

  static void initializeApplication() {

    // requireNonNull makes a missing registry throw at startup instead of silently skipping the
    // registration.
    MAMNotificationReceiverRegistry mamNotificationReceiverRegistry =
        Objects.requireNonNull(MAMComponents.get(MAMNotificationReceiverRegistry.class));

    // Re-evaluate the managed settings whenever the app configuration is refreshed.
    mamNotificationReceiverRegistry.registerReceiver(
        new MAMNotificationReceiver() {

          @Override
          public boolean onReceive(MAMNotification mamNotification) {
            VxManaged.isUrl(VxApplication.getContext());
            VxManaged.isUserid(VxApplication.getContext());
            VxManaged.isPassword(VxApplication.getContext());
            VxManaged.isDisplayUserOptions(VxApplication.getContext());
            VxManaged.isUserOptSaveDocAfterPrint(VxApplication.getContext());
            VxManaged.isUserOptSaveDocAfterScan(VxApplication.getContext());
            VxManaged.isUserOptShowPrinterStatus(VxApplication.getContext());
            VxManaged.isUserOptShowNearbyPrinters(VxApplication.getContext());
            VxManaged.isUserOptAutoScanNearbyPrinters(VxApplication.getContext());
            VxManaged.isUserOptNearbyRange(VxApplication.getContext());
            VxManaged.isDisplayDebugOptions(VxApplication.getContext());
            VxManaged.isDebugLogging(VxApplication.getContext());

            // Returning true reports the notification as handled.
            return true;
          }
        },
        MAMNotificationType.REFRESH_APP_CONFIG);
  }
}
