/*
 * Shows a single image file, named in the launching intent, inside the app's standard toolbar and
 * layout. While the activity is resumed it listens for two broadcasts. A logon-completed broadcast
 * sends the user back to the main menu. A notification broadcast is shown through a
 * VxNotificationView that is reused between broadcasts. It also attaches the shared message and
 * managed-configuration listeners. Every receiver registered or obtained in onMAMResume is
 * unregistered in onMAMPause, so the two methods must stay in step.
 */
package com.prilavio.vpsxprint.scan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

public class PreviewImageActivity extends MAMAppCompatActivity {
    /**
     * Set in onMAMCreate and read by the anonymous receivers and the dialog listener.
     */
    private Activity activity;
    private BroadcastReceiver messageNotifyReceiver;
    private VxNotificationView vxNotificationView;
    private BroadcastReceiver managedConfigReceiver;

    BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(@NonNull Context context, @NonNull Intent intent) {
            VxInterface.returnToMainMenu(activity);
        }
    };

    BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(@NonNull Context context, @NonNull Intent intent) {
            // The previous view is passed back in and the returned one is kept, because onMAMPause
            // hands it to processActivityOnPause.
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView);
        }
    };

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_image);
        activity = this;

        VxInitialize.initializeActivity(this);
        VxInitialize.initializeLayout(this);
        VxInterface.setupToolbar(this, true);

        try {
            // The BrowseImageUri extra is optional, and when it is absent the image view stays
            // empty. An exception while reading it shows an error dialog that can't be cancelled,
            // and its OK button closes the activity.
            Uri imageUri = getIntent().getParcelableExtra("BrowseImageUri");
            if (imageUri != null) {
                previewImage(imageUri);
            }
        } catch (Exception e){
            new MaterialAlertDialogBuilder(this).setTitle(R.string.Error).setMessage(R.string.UnableToBrowseImage)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).setCancelable(false).show();
        }
    }

    private void previewImage(Uri uri) {
        ImageView imageView = this.findViewById(R.id.preview_image);
        // Decodes from the URI's path, so the URI must name a local file. decodeFile returns null
        // for an unreadable file, which leaves the view blank instead of throwing.
        Bitmap myBitmap = BitmapFactory.decodeFile(uri.getPath());
        imageView.setImageBitmap(myBitmap);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);
        // RECEIVER_NOT_EXPORTED limits both registrations to broadcasts sent from inside the app.
        activity.registerReceiver(logonReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);
        activity.registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);
        VxInterface.processActivityOnResume(activity);

        // Intune custom work
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);
    }


    @Override
    public void onMAMPause() {
        super.onMAMPause();
        // Each pause releases all four receivers, so the next resume can register a fresh set
        // without duplicates.
        VxInterface.unregisterReceiver(activity, logonReceiver);
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity, notificationViewReceiver);
        VxInterface.unregisterReceiver(activity, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView);
    }
}
