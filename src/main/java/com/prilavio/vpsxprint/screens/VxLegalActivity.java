package com.prilavio.vpsxprint.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import com.prilavio.vpsxprint.BuildConfig;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

public class VxLegalActivity extends MAMAppCompatActivity {

    /**
     * Holds the view last returned by VxNotificationView.show; each broadcast passes the previous
     * view in and stores the result.
     */
    VxNotificationView vxNotificationView;
    BroadcastReceiver messageNotifyReceiver;
    BroadcastReceiver notificationViewReceiver;
    BroadcastReceiver managedConfigReceiver;

    Activity activity;

    public VxLegalActivity(){
        super();

        // Built in the constructor, before activity is set, but registered only in onMAMResume, by
        // which time onMAMCreate has assigned activity.
        notificationViewReceiver = new MAMBroadcastReceiver() {
            @Override
            public void onMAMReceive(Context context, Intent intent) {
                vxNotificationView = VxNotificationView.show(activity,intent,vxNotificationView);
            }
        };
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        VxInitialize.initializeActivity(this);

        activity = this;

        setContentView(R.layout.activity_legal);

        VxInitialize.initializeLayout(this);

        // Build flavor check: the copyright line is only shown in the BlackBerry build
        if (BuildConfig.FLAVOR.equals("blackberry")) {
            TextView copyrightText = findViewById(R.id.blackberry_copyright);
            // The lookup can return null, in which case nothing is made visible.
            if (copyrightText != null)
                copyrightText.setVisibility(View.VISIBLE);
        }

        VxInterface.setupToolbar(this,true);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);

        // Registered as not exported, so other apps cannot deliver this action here.
        activity.registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);

        VxInterface.processActivityOnResume(activity);

        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);

    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        VxInterface.unregisterReceiver(activity,messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity,notificationViewReceiver);
        VxInterface.unregisterReceiver(activity,managedConfigReceiver);

        // Runs after the receivers are unregistered, so no new broadcast can replace
        // vxNotificationView while it is handled.
        VxInterface.processActivityOnPause(this,vxNotificationView);

    }
}
