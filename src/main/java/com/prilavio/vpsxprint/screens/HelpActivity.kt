/*
 * Builds a help screen inside an Intune-managed activity. On create it initializes the activity
 * and layout, sets up the toolbar, fills the scan extensions text from the user session and colors
 * the background and cards for light or dark mode. Three broadcast receivers are registered in
 * onMAMResume and unregistered in onMAMPause. Notification broadcasts replace vxNotificationView,
 * which is later handed to processActivityOnPause.
 */
package com.prilavio.vpsxprint.screens

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity

class HelpActivity : MAMAppCompatActivity() {
    /**
     * Set to this in onMAMCreate, before the lifecycle reaches onMAMResume, where the receivers
     * and helper calls use it.
     */
    var activity: Activity? = null
    var messageNotifyReceiver: BroadcastReceiver? = null
    var managedConfigReceiver: BroadcastReceiver? = null
    var vxNotificationView: VxNotificationView? = null

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)

        VxInitialize.initializeActivity(this)
        activity = this

        setContentView(R.layout.activity_help)
        VxInitialize.initializeLayout(this)
        VxInterface.setupToolbar(this, true)

        val scanExtensionsText: TextView? = findViewById(R.id.scan_extensions)

        if (scanExtensionsText != null) {
            val scanExtensions = VxApplication.getUserSession().scanExtensions
            val stringBuilder = StringBuilder()
            if ((scanExtensions != null) && (scanExtensions.size > 0)) {
                for (scanExtension : String in scanExtensions) {
                    // The newline goes only between entries, so ["A", "B"] gives "A\nB" with no
                    // trailing break.
                    if (stringBuilder.isNotEmpty()) {
                        stringBuilder.append("\n")
                    }

                    stringBuilder.append(scanExtension)
                }

                scanExtensionsText.text = stringBuilder
            }

            // Shows the not-licensed text when the list is null or empty, or when every entry is
            // an empty string, since the builder then stays empty.
            if (stringBuilder.isEmpty()) {
                scanExtensionsText.setText(R.string.DeviceNotLicensed)
            }
        }

        val cardIds = intArrayOf(
            R.id.onscreenhelpCard,
            R.id.signinCard,
            R.id.documentsListCard,
            R.id.debugLoggingCard,
            R.id.securescanCard
        )

        // Only light mode sets the root background here. In dark mode the layout keeps its own
        // color.
        if (!VxInterface.isDarkMode(this)) {
            findViewById<FrameLayout>(R.id.coordinatorLayout)!!
                .setBackgroundColor(ContextCompat.getColor(this, R.color.background_light_gray))
        }

        for (cardId : Int in cardIds) {
            // Every listed card must exist in activity_help, because the !! throws otherwise.
            val cardView = findViewById<CardView>(cardId)!!
            if (VxInterface.isDarkMode(activity)) {
                cardView.setCardBackgroundColor(Color.BLACK)
            } else {
                cardView.setCardBackgroundColor(Color.WHITE)
            }
        }
    }

    override fun onMAMResume() {
        super.onMAMResume()

        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity)
        // Registered as not exported, so it receives only broadcasts with the action
        // "VxNotificationView" that are sent from within this app.
        activity!!.registerReceiver(
            notificationViewReceiver,
            IntentFilter("VxNotificationView"),
            Context.RECEIVER_NOT_EXPORTED
        )
        VxInterface.processActivityOnResume(activity)
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity)

    }

    override fun onMAMPause() {
        super.onMAMPause()

        // Each receiver created in onMAMResume is released here, so none stays registered while
        // the activity is paused.
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver)
        VxInterface.unregisterReceiver(activity, notificationViewReceiver)
        VxInterface.unregisterReceiver(activity, managedConfigReceiver)
        VxInterface.processActivityOnPause(this, vxNotificationView)

    }

    var notificationViewReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {
        override fun onMAMReceive(context: Context, intent: Intent) {
            // Keeps the returned view, so later notifications and onMAMPause work with the latest
            // one.
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView)
        }
    }

}
