/*
 * Runs the screen where one document is set up and sent to a printer. A PrintActivityManager built
 * in onMAMCreate owns the views, printer verification and progress display, while this activity
 * holds the shared state: the chosen vxPrinter, vxPrintOptions, the pending printRequest and the
 * document. Button and menu handlers mostly delegate to the manager, and results come back as
 * broadcasts to printActivityReceiver, switched on an integer request code. Nearby-printer beacon
 * scanning is offered from the menu unless QR code printer selection is on, and it needs Bluetooth
 * scan permission requested with code 3.
 */
package com.prilavio.vpsxprint.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.callbacks.VxBeaconScanningViewCallback;
import com.prilavio.vpsxprint.databinding.ActivityPrintBinding;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.objects.VxPrintOptions;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.screens.views.HelpTag;
import com.prilavio.vpsxprint.screens.views.VxBeaconScanningView;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

public class PrintActivity extends MAMAppCompatActivity implements View.OnClickListener {
    Activity activity;
    Context mContext;
    String activityName;

    public ActivityPrintBinding binding;
    private PrintActivityManager manager;

    Toolbar toolBar;

    Boolean verifyingPrinter;

    VxBeaconScanningView beaconScanningView;
    MenuItem beaconScanningMenuItem;

    BroadcastReceiver messageNotifyReceiver;
    BroadcastReceiver managedConfigReceiver;
    VxNotificationView vxNotificationView;

    /**
     * Read in onMAMResume; when true and a session exists, the recent printer's status is fetched
     * again on every resume.
     */
    Boolean retrieveSelectedPrinter;
    Boolean hidePrintOptions;


    boolean userSelectedPrinter = false;

    boolean mixedLayout;
    boolean landscape;

    VxDocument document;
    DocPreviewAdapter docPreviewAdapter;

    boolean pdfDecorationAdded = false;

    boolean permissionDenied = false;
    boolean printRequested = false;

    VxPrinter vxPrinter;
    /**
     * A non-null value means a print is pending: the print button then cancels it, and back asks
     * for confirmation first.
     */
    VxRequest printRequest;
    VxPrintOptions vxPrintOptions;

    /**
     * Fetches the recent printer status once logon completes; onMAMResume only does this when a
     * session id is already set.
     */
    BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            manager.retrieveRecentPrinterStatus();
        }
    };

    BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String title = VxNotificationView.getTitleFromIntent(intent);
            String message = VxNotificationView.getMessageFromIntent(intent);

            vxNotificationView = VxNotificationView.show(activity, title, message, vxNotificationView);
        }
    };

    /**
     * Unlike the receivers paired with onMAMResume and onMAMPause, this one is unregistered only
     * in onMAMDestroy. An intent without extras is ignored, and a missing printActivityRequestCode
     * reads as 0, which matches no case.
     */
    public final BroadcastReceiver printActivityReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int requestCode = extras.getInt("printActivityRequestCode");
                    String documentName;

                    switch (requestCode) {
                        case 1:
                            // properties holds a decimal string whose bits are device flags, and
                            // the personal-queue test masks them. For example, properties "6" with
                            // a flag value of 4 gives 6 & 4 == 4, so the flag is set.
                            int printerProperties = Integer.parseInt(vxPrinter.properties);

                            // A guest printing to a personal queue on a printer with a guest MFP
                            // and a release code is shown that code. The dialog can only be closed
                            // with OK, which also closes the screen.
                            if (Config.getGuestLogin() &&
                                    (printerProperties & VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue())
                                            == VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue() &&
                                    !TextUtils.isEmpty(vxPrinter.guestMFP) &&
                                    !TextUtils.isEmpty(manager.getGuestReleaseCode())) {
                                new MaterialAlertDialogBuilder(activity)
                                        .setTitle(getString(R.string.ReleaseCode))
                                        .setMessage(manager.getGuestReleaseCode())
                                        .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                                            finish();
                                        })
                                        .setCancelable(false)
                                        .show();
                            } else if (extras.getBoolean("genericBoolean")) {
                                finish();
                            }

                            break;
                        case 2:
                            // Rename the document
                            documentName = extras.getString("documentName");

                            if (documentName != null) {
                                manager.docInfoHeader.setDocumentName(documentName);
                            }

                            // The renamed document from the intent replaces the one held here.
                            document = intent.getParcelableExtra("mxDocument");
                            break;
                        case 3:
                            if (extras.getBoolean("genericBoolean")) {
                                manager.hidePrintProgress();
                            }

                            break;
                    }
                }
            }
        }
    };

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        activity = this;
        mContext = this;

        manager = new PrintActivityManager(this);
        manager.setup();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.print_menu, menu);

        beaconScanningMenuItem = menu.findItem(R.id.print_menu_beacon_scanning);
        beaconScanningMenuItem.setVisible(false);

        MenuItem item = menu.findItem(R.id.print_menu_help);
        // Help is offered only once a printer with a non-empty name is chosen; this check runs
        // when the menu is built.
        item.setVisible(vxPrinter != null && !vxPrinter.name.isEmpty());

        return true;
    }

    public void displayHelp(MenuItem item) {
        VxInterface vxInterface = new VxInterface(activity);
        HelpTag.displayHelp(activity, getString(R.string.HelpLongPressPrinter), binding.screenLayout, new Point(vxInterface.convertPixels(300), vxInterface.convertPixels(550)), HelpTag.ArrowDirection.ARROW_DOWN, 2000, null);
    }

    public void startBeaconScanning(MenuItem item) {
        // With QR code printer selection enabled, beacon scanning is not offered at all.
        if (VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection) {
            return;
        }

        // Any existing scanning view is hidden before a fresh one replaces it.
        if (beaconScanningView != null) {
            beaconScanningView.hide(false);
        }

        setupBeaconScanningView();
    }

    void setupBeaconScanningView() {
        // The QR check is repeated because this method is also reached from the permission result,
        // not only from the menu.
        if (VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection) {
            return;
        }

        VxBeaconScanningViewCallback callback = new VxBeaconScanningViewCallback() {
            @Override
            public void viewTapped(VxPrinter printer) {
                // A tapped beacon printer becomes the selected printer, and the setup view shows
                // its name and status icon.
                vxPrinter = printer;

                manager.printSetupView.setSelectedPrinter(vxPrinter.name);
                manager.printSetupView.setPrintIcon(vxPrinter.getPrinterStatusColor().getValue(), vxPrinter.getPrinterStatusImage());
            }

            @Override
            public void scanningStopped() {
            }
        };

        beaconScanningView = new VxBeaconScanningView().create(activity, VxPrinter.Type.NORMAL, callback);

        // create can return null; the scanning menu item then stays hidden, as set in
        // onCreateOptionsMenu.
        if (beaconScanningView != null) {
            beaconScanningView.setMenuItem(beaconScanningMenuItem);

            beaconScanningMenuItem.setVisible(true);
            beaconScanningView.show(true, Config.getAutoScanNearbyPrinters());
        }
    }

    @Override
    public void onClick(View view) {
        manager.promptFileRename();
    }

    public void routeToSelectPrinter(View view) {
        manager.routeToSelectPrinter();
    }

    public void routeToPrintOptions(View view) {
        manager.routeToPrintOptions();
    }

    public void incrementCopyCount(View view) {
        // Copies stay between 1 and 99: an increment at 99 or a decrement at 1 does nothing, but
        // the label is redrawn either way.
        if (vxPrintOptions.copies < 99) {
            vxPrintOptions.copies += 1;
        }

        formatCopyCount();
    }

    public void decrementCopyCount(View view) {
        if (vxPrintOptions.copies > 1) {
            vxPrintOptions.copies -= 1;
        }

        formatCopyCount();
    }

    void formatCopyCount() {
        manager.printSetupView.setCopyCount(String.valueOf(vxPrintOptions.copies));
    }


    /**
     * One button covers three states, checked in this order. A pending request is cancelled with a
     * PrintCancelled notification and the screen closes. Otherwise, if a SecureFile exists, it is
     * flagged to stop and the screen closes. Otherwise the printer is verified. view may be null
     * when this is called from the back dialog.
     */
    public void printButtonClicked(View view) {
        if (printRequest != null) {
            printRequest.cancel();
            vxNotificationView = VxNotificationView.show(activity, mContext.getResources().getString(R.string.PrintCancelled), null, vxNotificationView);
            printRequest = null;
            finish();
        } else if (manager.secureFile != null) {
            manager.secureFile.setShouldCancel(true);
            finish();
        } else {
            manager.verifyPrinter();
        }
    }

    public void progressCancelled() {
        // Cancelling the progress view takes the same path as back, so a pending print gets the
        // confirmation dialog.
        onBackPressed();
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);

        activity.registerReceiver(logonReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);
        activity.registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);

        // The session id checks come first, so retrieveSelectedPrinter is only read when a
        // non-empty session exists.
        if (VxApplication.getUserSession().sessionId != null &&
                !VxApplication.getUserSession().sessionId.isEmpty() &&
                retrieveSelectedPrinter) {
            manager.retrieveRecentPrinterStatus();
        }

        VxInterface.processActivityOnResume(activity);
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        // Removes each receiver registered in onMAMResume; printActivityReceiver is not touched
        // here.
        VxInterface.unregisterReceiver(activity, logonReceiver);
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity, notificationViewReceiver);
        VxInterface.unregisterReceiver(activity, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow takes the same path as back, so it also asks before abandoning a
        // pending print.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (printRequest != null) {
            // Yes reuses printButtonClicked, which cancels the request and finishes; No just
            // dismisses the dialog.
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.CancelPrint)
                    .setPositiveButton(R.string.Yes, (dialog, which) -> {
                        printButtonClicked(null);
                    })
                    .setNegativeButton(R.string.No, null)
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        unregisterReceiver(printActivityReceiver);
    }

    /**
     * After an earlier denial, or when Android wants a rationale shown for BLUETOOTH_SCAN, the
     * request waits behind an indefinite snackbar whose OK asks again. Request code 3 must match
     * the check in onRequestPermissionsResult.
     */
    void requestLocationPermission() {
        // Check if permission has been denied in the past
        if (permissionDenied || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_SCAN)) {
            Snackbar.make(binding.screenLayout, activity.getString(R.string.LocationAccessNearbyPrinters), Snackbar.LENGTH_INDEFINITE)
                    .setAction(activity.getString(R.string.OK), view -> {
                        ActivityCompat.requestPermissions(activity, VxApplication.BLUETOOTH_PERMISSIONS, 3);
                    }).show();
        } else {
            // Request permissions
            ActivityCompat.requestPermissions(this, VxApplication.BLUETOOTH_PERMISSIONS, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked. A grant starts beacon scanning. A denial sets
        // permissionDenied, so the next request goes through the snackbar. An empty result array
        // also leads to asking again.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDenied = false;

                setupBeaconScanningView();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Permission not granted
                permissionDenied = true;
                requestLocationPermission();
            } else {
                requestLocationPermission();
            }
        }
    }

}
