/*
 * Moves between screens with explicit intents. Most methods accept a null Activity and then use
 * the application's current activity, the one VxInitialize.initializeActivity recorded.
 * routeToPrint and routeToScan have no such fallback. They read the pending document from the user
 * session's loginRouting and hand it to the main list screen as an extra. openWebPage always
 * starts from the current activity.
 */
package com.prilavio.vpsxprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ImageView;

import com.prilavio.vpsxprint.screens.VxLegalActivity;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;
import com.prilavio.vpsxprint.session.login.LoginRouting;

public class VxInterfaceProcessing {

 	public static void updateDefaultImageColor(Context context, ImageView image) {
 	}

 	public static void updateDefaultMenuItemColor(Context context, MenuItem menuItem) {
 	}

  public static void routeToLogin(Activity activity) {
		if (activity == null) {
			// If no activity was recorded either, building the intent below fails.
			activity = ((VxApplication) VxApplication.application).getCurrentActivity();
		}
    Intent nextScreen = new Intent(activity, LoginConnectActivity.class);
    // setFlags replaces rather than adds, so NEW_TASK is the only flag on this intent.
    nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    nextScreen.putExtra("AutoConnect", true);
	  activity.startActivity(nextScreen);
  }

 	public static void routeToMainMenu(Activity activity) {
		if (activity == null) {
			activity = ((VxApplication) VxApplication.application).getCurrentActivity();
		}
    Intent nextScreen = new Intent(activity, VxMainListActivity.class);
    // CLEAR_TOP finishes any activities above an existing main list screen in the task.
    nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  activity.startActivity(nextScreen);
  }

  public static void returnToMainMenu(Activity activity) {
		if (activity == null) {
			activity = ((VxApplication) VxApplication.application).getCurrentActivity();
		}
    Intent nextScreen = new Intent(activity, VxMainListActivity.class);
    nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(nextScreen);   
    // Finishing the caller matters when it is not above the main list in the stack, where
    // CLEAR_TOP alone would leave it open.
    activity.finish(); 
  }

  public static void routeToPrint(Activity activity) {
    // Here the activity must be non-null, and the session must already hold its loginRouting.
    LoginRouting loginRouting = VxApplication.getUserSession().loginRouting;
    Intent nextScreen = new Intent(activity, VxMainListActivity.class);
    nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    nextScreen.putExtra("PrintDocument", loginRouting.getPrintDocument());
    nextScreen.putExtra("printCopies", loginRouting.getPrintCopies());
    activity.startActivity(nextScreen);
  }

  public static void routeToScan(Activity activity) {
    LoginRouting loginRouting = VxApplication.getUserSession().loginRouting;
    Intent nextScreen = new Intent(activity, VxMainListActivity.class);
    nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Sends the routing document under the ScanDocument key; unlike routeToPrint, no copy count is
    // sent.
    nextScreen.putExtra("ScanDocument", loginRouting.getPrintDocument());
    activity.startActivity(nextScreen);
  }

  public static void routeToLegal(Activity activity) {
		if (activity == null) {
			activity = ((VxApplication) VxApplication.application).getCurrentActivity();
		}
    Intent legalPage = new Intent(activity, VxLegalActivity.class);
    activity.startActivity(legalPage);
  }

  public static void openWebPage(String url) {
    Uri webpage = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
    // Uri.parse does no validation, and ACTION_VIEW leaves the choice of app to the system.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ((VxApplication) VxApplication.application).getCurrentActivity().startActivity(intent);
  }
}
