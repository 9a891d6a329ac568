/*
 * Runs one document scan. On a fresh start it either shows a picked image straight away in
 * ScanImageFragment, or it checks for a camera and CAMERA permission, creates a timestamped scan
 * folder with Original and Cropped subfolders, and shows ScanCameraFragment in R.id.content.
 * Fragments report back through the ScanInterface callbacks: onBitmapSelect swaps in
 * ScanImageFragment, onScanComplete returns both URI lists to the caller with RESULT_OK, and
 * onCancel finishes without setting a result. scanFolder is the state shared with both fragments
 * through their arguments, and it is saved and restored when the activity is recreated. While
 * resumed, broadcast receivers rerun the secure scan check or send the user back to the main menu.
 */
package com.prilavio.vpsxprint.scan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.prilavio.vpsxprint.BuildConfig;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.Utilities;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScanImageActivity extends MAMAppCompatActivity implements ScanInterface {
    /**
     * Keys for fragment arguments and intent extras; SCAN_FOLDER is also the key under which the
     * folder is kept in the saved instance state.
     */
    public static final String SELECTED_BITMAP = "selectedBitmap";
    public static final String ORIGINAL_BITMAP_URIS = "originalBitmaps";
    public static final String CROPPED_BITMAP_URIS = "croppedBitmaps";
    public static final String SCAN_FOLDER = "scanFolder";
    /**
     * Suffixes appended to scanFolder, so each one begins with a slash; routeToCamera creates both
     * subfolders.
     */
    public static final String ORIGINAL_DIRECTORY = "/Original";
    public static final String CROPPED_DIRECTORY = "/Cropped";

    private FrameLayout frameLayout;
    private Activity activity;
    Context mContext;
    private BroadcastReceiver messageNotifyReceiver;
    private BroadcastReceiver managedConfigReceiver;
    private VxNotificationView vxNotificationView;
    /**
     * Absolute path of the current scan folder. It stays null until routeToCamera runs or a saved
     * state restores it, so a browsed image reaches ScanImageFragment with a null folder.
     */
    private String scanFolder;

    /**
     * onScanComplete sends both lists, as they stand at that moment, in the result intent.
     */
    public ArrayList<Uri> originalUris = new ArrayList<>();
    public ArrayList<Uri> croppedUris = new ArrayList<>();

    /**
     * Receives notify to logon completed.
     */
    BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // Fires on the logon-completed broadcast registered in onMAMResume; the scan is
            // dropped and the user is sent to the main menu.
            VxInterface.returnToMainMenu(activity);
        }
    };

    BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // The returned view is kept so that the next broadcast and onMAMPause act on the same
            // notification view.
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView);
        }
    };

    BroadcastReceiver mxSysInfoUpdatedNotifyReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // System info may have changed, so the secure scan setting is checked again and may
            // block the scan with a dialog.
            checkSecureScanOption();
        }
    };

    /**
     * Startup order matters: the layout and frameLayout must exist before requestAllPermissions
     * anchors its Snackbar, and activity and mContext must be set before routeToCamera or a dialog
     * uses them.
     */
    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_image);

        frameLayout = findViewById(R.id.frameLayout);

        activity = this;
        VxInitialize.initializeActivity(this);
        VxInitialize.initializeLayout(this);

        mContext = this;


        VxInterface.setupToolbar(this, true);

        // Recreated (rotation, process reclaim): the restored fragments go on with this scan.
        if (savedInstanceState != null) {
            // Returning here avoids creating a second scan folder and stacking a new fragment over
            // the restored one.
            scanFolder = savedInstanceState.getString(SCAN_FOLDER);
            return;
        }

        try {
            // A caller that picked an existing image passes it as BrowseImageUri; that path skips
            // the camera check and the permission request entirely.
            Uri imageUri = getIntent().getParcelableExtra("BrowseImageUri");
            if (imageUri != null) {
                onBitmapSelect(imageUri);
                return;
            }
        } catch (Exception e) {
            // an unreadable extra falls through to the camera
        }

        // With no camera there is nothing to scan, so a notice is shown and the activity backs
        // out.
        if (Utilities.isRearFacingCameraAvailable() == false && Utilities.isFrontFacingCameraAvailable() == false) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.CameraNotFound)
                    .setPositiveButton(R.string.OK, null)
                    .show();
            onBackPressed();
            return;
        }

        // If CAMERA is already granted, the camera opens at once; otherwise the flow continues in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            routeToCamera();
        } else {
            requestAllPermissions();
        }

    }

    /**
     * Asks for CAMERA. When the system says a rationale should be shown, an indefinite Snackbar
     * explains why first, and the request only goes out after the user taps OK. Both paths use
     * request code 2, which onRequestPermissionsResult matches.
     */
    private void requestAllPermissions() {
        boolean cameraNotGranted = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            Snackbar.make(frameLayout, activity.getString(R.string.CameraAccessScan),
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(activity.getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.CAMERA},
                                    2);
                        }
                    })
                    .show();
        } else {
            // Only a missing permission is put in the array, so when CAMERA is already held the
            // request carries no permissions.
            String[] permissions = cameraNotGranted
                    ? new String[]{Manifest.permission.CAMERA}
                    : new String[0];
            ActivityCompat.requestPermissions(activity, permissions, 2);
        }
    }

    /**
     * The permission is read again here rather than taken from grantResults, so the outcome also
     * holds when the result arrays come back empty.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 2) {
            boolean cameraGranted =
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED;

            if (cameraGranted) {
                routeToCamera();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                requestAllPermissions();
            } else {
                // denied for good: a new request would be refused at once, again and again
                onCancel();
            }
        }
    }

    /**
     * Each call makes a fresh folder named after the current time to the second, so two calls
     * within the same second share one folder.
     */
    private void routeToCamera() {

        //make folder for result every time new picture is taken. There we put cropped/raw scans
        String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String app_folder;
        // The blackberry flavor puts scans under the app's external files directory with an extra
        // scan level; other flavors use Directory.scan().
        if (BuildConfig.FLAVOR.equals("blackberry")) {
            app_folder = mContext.getExternalFilesDir(null).getAbsolutePath() + "/scan" + "/scan" + "_" + dateTime;
        } else {
            app_folder = Directory.scan().getPath() + "/scan" + "_" + dateTime;
        }
        File folder = new File(app_folder);
        // mkdirs also creates any missing parents, such as the outer scan directory.
        folder.mkdirs();
        // Set before the fragment is built so that the camera fragment, onSaveInstanceState and a
        // later onBitmapSelect all see this folder.
        scanFolder = app_folder;


        //create two more folders in scan folder: Original and Cropped
        String folder_original = app_folder + ORIGINAL_DIRECTORY;
        folder = new File(folder_original);
        folder.mkdirs();

        String folder_cropped = app_folder + CROPPED_DIRECTORY;
        folder = new File(folder_cropped);
        folder.mkdirs();


        // The folder travels in the fragment's arguments, which the fragment manager keeps across
        // recreation.
        ScanCameraFragment scanCameraFragment = new ScanCameraFragment();
        Bundle b = new Bundle();
        b.putString(SCAN_FOLDER, scanFolder);
        scanCameraFragment.setArguments(b);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added without addToBackStack, so it does not become a back stack entry.
        fragmentTransaction.add(R.id.content, scanCameraFragment);
        fragmentTransaction.commit();

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onMAMCreate; without it, a recreated activity would hand its
        // fragments a null folder.
        outState.putString(SCAN_FOLDER, scanFolder);
    }

    /**
     * Called by a fragment, or by onMAMCreate for a browsed image; it shows ScanImageFragment for
     * that image and the current folder.
     */
    @Override
    public void onBitmapSelect(Uri selectedImageUri) {

        ScanImageFragment scanImageFragment = new ScanImageFragment();
        Bundle b = new Bundle();
        b.putParcelable(SELECTED_BITMAP, selectedImageUri);
        b.putString(SCAN_FOLDER, scanFolder);

        scanImageFragment.setArguments(b);

        FragmentManager fragmentManager = getSupportFragmentManager();
        //pop the previous fragment from the back stack
        fragmentManager.popBackStack();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace: the camera fragment was added without the back stack, so the pop leaves it
        fragmentTransaction.replace(R.id.content, scanImageFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onScanComplete() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count does not shrink during the loop; it runs once
        // per entry present at the start.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        // This intent becomes the activity result and is not started; ScanPreviewListActivity is
        // only named as its component.
        Intent i = new Intent(this, ScanPreviewListActivity.class);
        i.putParcelableArrayListExtra(CROPPED_BITMAP_URIS, croppedUris);
        i.putParcelableArrayListExtra(ORIGINAL_BITMAP_URIS, originalUris);

        this.setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onCancel() {
        // No result is set, so the caller receives RESULT_CANCELED with no data.
        finish();
    }


    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks for secure scan option.
     */
    public void checkSecureScanOption() {
        // An empty message means scanning is allowed. An inactive session is checked first, so the
        // secure scan flag in the session's system info is read only once a session is active.
        String secureScanErrorMessage = "";

        if (!UserSession.isActive()) {
            secureScanErrorMessage = getResources().getString(R.string.InvalidSessionID);
        } else if (!VxApplication.getUserSession().mxSysInfo.secureScan) {
            secureScanErrorMessage = getResources().getString(R.string.SecureScanDisabled);
        }

        if (!TextUtils.isEmpty(secureScanErrorMessage)) {
            // The dialog cannot be cancelled, so tapping OK and returning to the main menu is the
            // only way out.
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(secureScanErrorMessage)
                    .setMessage(R.string.ReturnToMainMenu)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VxInterface.returnToMainMenu(activity);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Receivers are registered on every resume and removed in onMAMPause, so they only act while
     * this screen is in front. The check then runs at once to catch changes made while the
     * activity was paused.
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();

        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(this);

        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from inside the app.
        this.registerReceiver(logonReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);
        this.registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);
        this.registerReceiver(mxSysInfoUpdatedNotifyReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"), Context.RECEIVER_NOT_EXPORTED);

        checkSecureScanOption();
        VxInterface.processActivityOnResume(this);
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(this);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        // Undoes each registration made in onMAMResume, including the two receivers that
        // VxInterface returned.
        VxInterface.unregisterReceiver(this, logonReceiver);
        VxInterface.unregisterReceiver(this, messageNotifyReceiver);
        VxInterface.unregisterReceiver(this, notificationViewReceiver);
        VxInterface.unregisterReceiver(this, mxSysInfoUpdatedNotifyReceiver);
        VxInterface.unregisterReceiver(this, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView);
    }
}
