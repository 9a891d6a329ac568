/*
 * Sets up process-wide static state when the app starts and keeps two server-fed lists and a
 * connectivity flag current. onMAMCreate fills the Bluetooth permission list, the device info, the
 * secure-scan object and, for some flavors, the config and user session. It then registers a
 * receiver and a default-network callback. The receiver pages the VPSX-to-VPSX printer list into
 * vpsxConnections, and the first response starts a one-time iBeacon UUID fetch.
 * getCurrentConnectionStatus combines the network flag with the session to pick a status text, and
 * may show a certificate dialog on the activity given through setCurrentActivity.
 */
package com.prilavio.vpsxprint;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.file.CryptoManager;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.objects.VxBeacon;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.requests.MobileDeviceUserInfo;
import com.prilavio.vpsxprint.requests.MxPrinterList;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.requests.VxTrid;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.securescan.VxSecureScan;
import com.prilavio.vpsxprint.session.UrlRouting;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.app.MAMApplication;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Registered in onMAMCreate as an observer of the process lifecycle; onStateChanged only prints
 * each event and changes no state.
 */
public class VxApplication extends MAMApplication implements LifecycleEventObserver {
    /**
     * Assigned in onMAMCreate; getContext and the static dialog helpers dereference it, so calling
     * them before onMAMCreate throws NullPointerException.
     */
    public static Application application;
    private static boolean connectionError;
    public static UserSession userSession;
    public static VxSecureScan secureScan;
    private static MobileDeviceUserInfo mobileDeviceUserInfo;
    public static UrlRouting BBUrlRouting;
    public static String[] BLUETOOTH_PERMISSIONS;
    public static boolean accessTokenValid;

    public static ArrayList<VxPrinter> vpsxConnections;
    public static boolean vpsxConnectionsProcessed;
    /**
     * Paging cursor for retrieveVpsxConnections: the name and VPS id of the last printer received.
     * The receiver resets both to empty before each run, and they stay null until it first runs.
     */
    private String lastVpsId;
    private String lastPrinterName;

    /**
     * Updated in place (clear then addAll) by retrieveIBeaconUUIDList, so callers holding this
     * reference see new contents.
     */
    public static ArrayList<String> iBeaconUUIDList;
    public static boolean iBeaconUUIDListProcessed;

    /**
     * Owner of the dialogs built by getCurrentConnectionStatus and useridPasswordAlert; it must be
     * set through setCurrentActivity before those are called.
     */
    private Activity currentActivity;

    @Override
    public void onMAMCreate() {
        super.onMAMCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        VxInitialize.initializeApplication();

        // From Android 12 (API S) Bluetooth scanning and connecting need their own runtime
        // permissions; older versions only need fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BLUETOOTH_PERMISSIONS = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        } else {
            BLUETOOTH_PERMISSIONS = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        }

        // Must be set before getContext is used a few lines below, when the receiver is
        // registered.
        application = this;

        if (!BuildConfig.FLAVOR.equals("blackberry")) {
            Directory.ensureDirectoriesExist();
        }

        mobileDeviceUserInfo = new MobileDeviceUserInfo();

        connectionError = false;

        // Only these four flavors load Config, check the certificate setting and create a
        // UserSession. In other flavors userSession stays null until setUserSession is called, so
        // getCurrentConnectionStatus reports Offline there.
        if (BuildConfig.FLAVOR.equals("appstore") || BuildConfig.FLAVOR.equals("hpadvance") || BuildConfig.FLAVOR.equals("hpadvanceintune") || BuildConfig.FLAVOR.equals("intune")) {
            Config.getInstance().init(this);
            Config.checkValidateCertificate();
            mobileDeviceUserInfo.deviceId = MobileDeviceUserInfo.deviceId();
            userSession = new UserSession();
            userSession.initScanExtensions();
            String fileEncryptType = Config.getFileEncryptType();
            // When no encryption type is configured, the session keeps whatever fileEncryptionType
            // it was created with.
            if (fileEncryptType != null) {
                userSession.mxSysInfo.fileEncryptionType = CryptoManager.EncryptionType.fromType(fileEncryptType);
            }
        }
        secureScan = new VxSecureScan();
        vpsxConnectionsProcessed = false;
        iBeaconUUIDListProcessed = false;
        // Not exported, so only broadcasts from this app reach the receiver. Its callback runs on
        // the main thread after onMAMCreate returns, by which time both lists below exist.
        getContext().registerReceiver(mxSysInfoReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"),
                Context.RECEIVER_NOT_EXPORTED);
        vpsxConnections = new ArrayList<>();
        iBeaconUUIDList = new ArrayList<>();
        registerNetworkCallback();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                System.out.print("Application - ON_CREATE" + '\n');
                break;
            case ON_START:
                System.out.print("Application - ON_START" + '\n');
                break;
            case ON_RESUME:
                System.out.print("Application - ON_RESUME" + '\n');
                break;
            case ON_PAUSE:
                System.out.print("Application - ON_PAUSE" + '\n');
                break;
            case ON_STOP:
                System.out.print("Application - ON_STOP" + '\n');
                break;
            case ON_DESTROY:
                System.out.print("Application - ON_DESTROY" + '\n');
                break;
            case ON_ANY:
                System.out.print("Application - ON_ANY" + '\n');
                break;
        }
    }

    public Activity getCurrentActivity() { return this.currentActivity; }
    public void setCurrentActivity(Activity currentActivity) { this.currentActivity = currentActivity; }

    /**
     * Clears the cursor so paging restarts from the first printer. vpsxConnectionsProcessed stays
     * true once the last page is processed, so later broadcasts return at once unless that flag is
     * cleared elsewhere.
     */
    BroadcastReceiver mxSysInfoReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent mxSysInfoIntent) {
            lastVpsId = "";
            lastPrinterName = "";
            retrieveVpsxConnections();
        }
    };

    private void retrieveVpsxConnections() {
        VxTrace.issue(VxTrace.Type.ENTRY);
        // Blocks a second run while a page request is outstanding or after paging has finished.
        if (vpsxConnectionsProcessed) { return; }
        // Continues only if PRINTER_LIST_6 is at version 1 or higher, or MX_PRINTER_LIST is known
        // (not -1). For example, versions 0 and -1 return here, while versions 0 and 2 go on.
        if (VxTrid.getTrid(VxTrid.Type.PRINTER_LIST_6).bestVersion < 1 && VxTrid.getTrid(VxTrid.Type.MX_PRINTER_LIST).bestVersion == -1) { return; }

        // Each request asks for a BASIC list of VPSX_TO_VPSX printers, starting after the cursor
        // printer. Empty cursor values start from the beginning.
        VxRequest request = new VxRequest(new MxPrinterList());
        ((MxPrinterList)request.requestObject).printerType = VxPrinter.Type.VPSX_TO_VPSX;
        ((MxPrinterList)request.requestObject).printer.name = lastPrinterName;
        ((MxPrinterList)request.requestObject).printer.vpsid = lastVpsId;
        ((MxPrinterList)request.requestObject).listType = VxPrinter.ListType.BASIC;

        // Page through the list, continuing from the last printer received
        request.setRequestResponseCallback((requestResponse, requestObject)-> {
            // Set on every response, so no other run starts until this callback decides whether
            // another page is needed.
            vpsxConnectionsProcessed = true;
            // Started from every response, even an invalid one; the iBeacon method's own flag
            // limits it to a single fetch.
            retrieveIBeaconUUIDList();
            if (requestObject.list != null) {
                // Only the first element's type is checked before the whole list is cast.
                if (!requestObject.list.isEmpty() && !(requestObject.list.get(0) instanceof VxPrinter)) {
                    Message.issue("Invalid request response object type");
                    return;
                }

                ArrayList<VxPrinter> list = (ArrayList<VxPrinter>) (Object) requestObject.list;
                for (VxPrinter vxPrinter : list) {
                    // ArrayList.contains uses VxPrinter.equals, so a printer returned on two pages
                    // is stored only once.
                    if (!vpsxConnections.contains(vxPrinter)) {
                        vpsxConnections.add(vxPrinter);
                    }
                }

                // If the page's last printer differs from the cursor, ignoring case, the cursor
                // moves to it and the next page is requested. For example, a page ending with P9
                // on V1 after cursor P4/V1 requests the page after P9/V1. A page ending with the
                // cursor printer again, or an empty page, stops the loop.
                if (list.size() > 0) {
                    VxPrinter lastPrinter = list.get(list.size() - 1);
                    if (!lastPrinterName.equalsIgnoreCase(lastPrinter.name) || !lastVpsId.equalsIgnoreCase(lastPrinter.vpsid)) {
                        lastVpsId = lastPrinter.vpsid;
                        lastPrinterName = lastPrinter.name;
                        vpsxConnectionsProcessed = false;
                        retrieveVpsxConnections();
                    }
                }
            }
        });

        // On failure only a message is logged. The processed flag stays false, so the next
        // broadcast retries from the current cursor.
        if(!request.issue()) {
            Message.issue("VPSX Connections -- REQUEST FAILED");
        }
        VxTrace.issue(VxTrace.Type.EXIT);
    }

    private void retrieveIBeaconUUIDList ()
    {
        VxTrace.issue (VxTrace.Type.ENTRY);
        if (iBeaconUUIDListProcessed)
            return;

        // Set before the request is sent, so a failed or faulted response is not retried by later
        // calls.
        iBeaconUUIDListProcessed = true;

        VxBeacon.retrieveIBeaconUUIDList (this, (requestResponse, requestObject) ->
        {
            // A response with fault type "7" leaves the existing UUID list unchanged.
            if (requestObject.vxFaultItem.faultType.equalsIgnoreCase("7"))
                return;

            if (requestObject.list != null)
            {
                if (!requestObject.list.isEmpty() && !(requestObject.list.get(0) instanceof String))
                {
                    Message.issue("Invalid request response object type");
                    return;
                }

                ArrayList<String> list = (ArrayList<String>)(Object)requestObject.list;
                // Replaces the contents only when the response has a list of strings; a null list
                // keeps the previous UUIDs.
                iBeaconUUIDList.clear();
                iBeaconUUIDList.addAll (list);
            }
        });
        VxTrace.issue (VxTrace.Type.EXIT);
    }

    public static Context getContext() { return application.getApplicationContext(); }
    public static UserSession getUserSession() { return userSession; }
    public static void setUserSession(UserSession session) { userSession = session;}
    public static VxSecureScan getSecureScan() { return secureScan; }
    public static void setSecureScan(VxSecureScan scan) { secureScan = scan;}
    public static MobileDeviceUserInfo getMobileDeviceUserInfo() { return mobileDeviceUserInfo; }

    public static ArrayList<VxPrinter> getVpsxConnections() { return vpsxConnections; }
    public static ArrayList<String> getIBeaconUUIDList () { return iBeaconUUIDList;}
    /**
     * Replaces the reference itself. Lists obtained earlier from getIBeaconUUIDList no longer
     * receive the updates made in retrieveIBeaconUUIDList.
     */
    public static void setIBeaconUUIDList (ArrayList<String> list) { iBeaconUUIDList = list; }

    /**
     * Written by the network callback and read by getCurrentConnectionStatus.
     */
    private static boolean isNetworkConnected = false;
    public void registerNetworkCallback()
    {
        // Set again by the network callback once a network is available
        isNetworkConnected = false;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null)
            {
                // Tracks the system's default network. Both callbacks update the flag and then
                // send a refresh broadcast limited to this package, so a listener can read the new
                // status through getCurrentConnectionStatus.
                connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback()
                {
                    @Override
                    public void onAvailable(@NonNull Network network)
                    {
                        isNetworkConnected = true;

                        Context context = VxApplication.getContext();
                        Intent intent = new Intent("com.prilavio.vpsxprint.intune.NOTIFY_REFRESH_MESSAGE_VIEW");
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                    }
                    @Override
                    public void onLost(@NonNull Network network)
                    {
                        isNetworkConnected = false;

                        Context context = VxApplication.getContext();
                        Intent intent = new Intent("com.prilavio.vpsxprint.intune.NOTIFY_REFRESH_MESSAGE_VIEW");
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                    }
                });
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Checks in this order: no session or no network gives Offline; a certificate error gives
     * UnableToVerifyConnection; an empty session id gives TapToSignin, or TapToAuthenticate for a
     * pending guest login; otherwise Online. The certificate branch also shows a dialog on every
     * call while the error persists.
     */
    public static String getCurrentConnectionStatus()
    {
        String displayText = "";
        VxTrace.issue(VxTrace.Type.LOCATION);
        Message.issue(Message.getCallerLocation());
        boolean isConnected = isNetworkConnected;
        if (getUserSession() != null && isConnected)
        {
            // Boolean.TRUE.equals treats a null certificateError as no error.
            if (Boolean.TRUE.equals(getUserSession().certificateError))
            {
                Message.issue("VxApplication : getCurrentConnectionStatus : certificateError");
                displayText = application.getApplicationContext().getResources().getString(R.string.UnableToVerifyConnection);
                Activity currentActivity = ((VxApplication)application).getCurrentActivity();
                // When the system option does not enforce validation, the user is asked only while
                // their own validation setting is on. Continue turns validation off, saves the
                // time in milliseconds and replays the message-view tap; Cancel keeps validation
                // on. If validation is already off, only the text is returned.
                if (!Config.getSystemOptValidateCertificate()) {
                    if (Config.getValidateCertificate()) {
                        String message = application.getApplicationContext().getResources().getString(R.string.CertificateNotTrusted);
                        message += "\n\n";
                        message += application.getApplicationContext().getResources().getString(R.string.ContinueAnyway);
                        new MaterialAlertDialogBuilder(currentActivity)
                                .setTitle(application.getApplicationContext().getResources().getString(R.string.UnableToVerifyConnection))
                                .setMessage(message)
                                .setPositiveButton(R.string.Continue, (dialog, which) -> {
                                    Config.setValidateCertificate(false);
                                    Config.setValidateCertificateTimer(Calendar.getInstance().getTimeInMillis());
                                    Config.save(application.getApplicationContext());
                                    VxInterface.handleMessageViewTap(currentActivity);
                                })
                                .setNegativeButton(R.string.Cancel, (dialog, which) -> {
                                    Config.setValidateCertificate(true);
                                    Config.save(application.getApplicationContext());
                                })
                                .setCancelable(false)
                                .show();
                    }
                } else {
                    // When the system option enforces validation, the dialog only informs the user
                    // and changes no settings.
                    String message = application.getApplicationContext().getResources().getString(R.string.CertificateNotTrusted);
                    message += "\n\n";
                    message += application.getApplicationContext().getResources().getString(R.string.ContactNetworkAdmin);
                    new MaterialAlertDialogBuilder(currentActivity)
                            .setTitle(application.getApplicationContext().getResources().getString(R.string.UnableToVerifyConnection))
                            .setMessage(message)
                            .setPositiveButton(R.string.OK, null)
                            .setCancelable(false)
                            .show();
                }
            } else if (getUserSession().sessionId == null || getUserSession().sessionId.length() == 0) {
                displayText = application.getApplicationContext().getResources().getString(R.string.TapToSignin);
                if (Config.getGuestLogin() && Config.getGuestPending()) {
                    displayText = application.getApplicationContext().getResources().getString(R.string.TapToAuthenticate);
                }
            } else {
                // Reached only with a network, a session, no certificate error and a non-empty
                // session id.
                displayText = application.getApplicationContext().getResources().getString(R.string.Online).toUpperCase();
            }
        } else {
            displayText = application.getApplicationContext().getResources().getString(R.string.Offline).toUpperCase();
        }
        return displayText;
    }

    /**
     * Requires a current activity. The dialog is pre-filled with the saved userid and password,
     * and OK saves the trimmed values to Config. Both buttons hide the soft keyboard.
     */
    public static void useridPasswordAlert() {
        Activity currentActivity = ((VxApplication) application).getCurrentActivity();
        View dialogView = currentActivity.getLayoutInflater().inflate(R.layout.dialog_userid_password, null);
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(currentActivity)
                .setTitle(R.string.EnterCredentials)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    // The fields are looked up through the dialog, which holds the inflated
                    // dialogView; a missing field leaves its saved value unchanged.
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    EditText userid = alertDialog.findViewById(R.id.userid);
                    if (userid != null) {
                        Config.setUserid(userid.getText().toString().trim());
                    }
                    EditText password = alertDialog.findViewById(R.id.password);
                    if (password != null) {
                        Config.setPassword(password.getText().toString().trim());
                    }
                    Config.save(currentActivity);
                    VxInterface.hideKeyboard(currentActivity);
                })
                .setNegativeButton(R.string.Cancel, (dialog, which) -> {
                    VxInterface.hideKeyboard(currentActivity);
                })
                .setCancelable(false)
                .setView(dialogView);
        EditText useridText = dialogView.findViewById(R.id.userid);
        useridText.setText(Config.getUserid());
        // Puts the cursor after the pre-filled userid so typing appends to it.
        useridText.setSelection(useridText.getText().toString().length());
        EditText passwordText = dialogView.findViewById(R.id.password);
        passwordText.setText(Config.getPassword());
        // Focuses the userid field when it is blank, for example on first sign-in; otherwise it
        // focuses the password field.
        if (useridText.getText().toString().trim().length() == 0) {
            useridText.requestFocus();
        } else {
            passwordText.requestFocus();
        }
        // The keyboard is requested before the dialog is shown, so the focused field receives
        // input once it appears.
        VxInterface.showKeyboard(currentActivity);
        dialogBuilder.show();
    }

    /**
     * Reset to false in onMAMCreate; this setter and getConnectionError are its only shown
     * accessors.
     */
    public static void setConnectionError(boolean error) {
        connectionError = error;
    }

    public static boolean getConnectionError() {
        return connectionError;
    }

}
