/*
 * Shows an About screen as a RecyclerView list of rows describing the app, the connected server
 * and the features the session reports. onMAMCreate decides once whether a session is usable (a
 * connected network plus an active UserSession), builds an ordered list of string keys from the
 * companion constants, and hands that same list to AboutListAdapter. Each row's order is its key's
 * position in the list. onBindViewHolder matches the key at a position and fills the row's icon,
 * label and value from VxApplication, Config and the session, falling back to Unknown where
 * sessionActive is false. Receivers set up in onMAMResume are unregistered in onMAMPause.
 */
package com.prilavio.vpsxprint.screens

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxInterfaceProcessing
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityAboutListBinding
import com.prilavio.vpsxprint.databinding.RowAboutListBinding
import com.prilavio.vpsxprint.file.CryptoManager
import com.prilavio.vpsxprint.file.SecureFile
import com.prilavio.vpsxprint.requests.MobileDeviceUserInfo
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.Authentication
import com.prilavio.vpsxprint.session.UserSession
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import com.microsoft.intune.mam.client.content.MAMClipboard
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity

class AboutActivity : MAMAppCompatActivity() {

    private lateinit var listAdapter: AboutListAdapter
    /**
     * Ordered row keys, built in onMAMCreate. The adapter receives this same list object and reads
     * it back by position, so a key's index is its row.
     */
    private lateinit var listItems: MutableList<String>
    /**
     * Set in onMAMCreate, and only there, so rows bound later still reflect the network and
     * session state at creation.
     */
    private var sessionActive = false
    /**
     * Holds this activity so the receiver and the adapter's click handlers can reach it.
     */
    private lateinit var activity: Activity
    private lateinit var toolBar: Toolbar
    /**
     * Last view returned by VxNotificationView.show. It is passed back into show on the next
     * broadcast and handed to processActivityOnPause. It stays null until a notification arrives.
     */
    private var vxNotificationView: VxNotificationView? = null
    /**
     * Returned by VxInterface in onMAMResume and given back to VxInterface.unregisterReceiver in
     * onMAMPause. It is replaced on every resume.
     */
    private var messageNotifyReceiver: BroadcastReceiver? = null
    private lateinit var binding: ActivityAboutListBinding
    private var managedConfigReceiver: BroadcastReceiver? = null

    /**
     * The binding is inflated and set as content before the toolbar and list are configured,
     * because both reach into the inflated views.
     */
    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)

        binding = ActivityAboutListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        VxInitialize.initializeActivity(this)
        VxInitialize.initializeLayout(this)

        activity = this
        toolBar = VxInterface.setupToolbar(this, true)

        // A session counts as usable only when there is an active network that is connected and
        // UserSession reports it active. A null networkInfo, meaning no active network, leaves
        // sessionActive false.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected && UserSession.isActive())
            sessionActive = true

        // The seven base rows are added in this fixed order on every launch. Feature rows are
        // appended after them only when their condition holds.
        listItems = ArrayList()
        listItems.add(LIST_ITEM_APP_NAME)
        listItems.add(LIST_ITEM_APP_VERSION)
        listItems.add(LIST_ITEM_MX_VERSION)
        listItems.add(LIST_ITEM_VSV_VERSION)
        listItems.add(LIST_ITEM_DEVICE_ID)
        listItems.add(LIST_ITEM_CONNECTION)
        listItems.add(LIST_ITEM_REDIRECTED)
        if (sessionActive) {
            // The secure scan row needs the server flag plus a non-null, non-empty scan server.
            // For example, a server of "" fails the length check and the row is skipped.
            if (VxApplication.getUserSession().mxSysInfo.secureScan && VxApplication.getSecureScan().server != null && 0 < VxApplication.getSecureScan().server.length) {
                listItems.add(LIST_ITEM_SECURE_SCAN)
            }
            if (VxApplication.getUserSession().mxSysInfo.directPrintToOnlyPpq) {
                listItems.add(LIST_ITEM_PRINT_PPQ)
            }
            if (VxApplication.getUserSession().mxSysInfo.proximityRelease) {
                listItems.add(LIST_ITEM_PROX_REL)
            }
            if (VxApplication.getUserSession().mxSysInfo.processNodeJobs) {
                listItems.add(LIST_ITEM_NODE_JOBS)
            }
            if (VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection) {
                listItems.add(LIST_ITEM_QR_PRINTER)
            }
        }
        // This check sits outside the sessionActive block, so the legacy Web Connect row can
        // appear even with no network or no active session.
        if (VxApplication.getUserSession().legacyWebConnect) {
            listItems.add(LIST_ITEM_LEGACY_WC)
        }
        // The browser row is always added and always comes last in the list.
        listItems.add(LIST_ITEM_BROWSER)

        // A vertical LinearLayoutManager shows one row per key, in list order.
        val linearLayoutManager = LinearLayoutManager(this)
        binding.recyclerView.layoutManager = linearLayoutManager
        listAdapter = AboutListAdapter(this, listItems)
        binding.recyclerView.adapter = listAdapter
    }

    /**
     * Returning true makes the about_menu items visible in the toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.about_menu, menu)
        return true
    }

    /**
     * The toolbar's home arrow is handled like the back button. Other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMAMResume() {
        super.onMAMResume()

        // The receivers are registered on each resume and removed on each pause, so they only fire
        // while this screen is in the foreground.
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity)
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering the VxNotificationView action to
        // this receiver.
        activity.registerReceiver(
            notificationViewReceiver, IntentFilter("VxNotificationView"),
            Context.RECEIVER_NOT_EXPORTED
        )
        VxInterface.processActivityOnResume(activity)
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity)
    }

    override fun onMAMPause() {
        super.onMAMPause()
        // This unregisters the same three receivers set up in onMAMResume, keeping registration
        // and removal paired.
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver)
        VxInterface.unregisterReceiver(activity, notificationViewReceiver)
        VxInterface.unregisterReceiver(activity, managedConfigReceiver)

        // Receives the current notification view, which may be null if none was shown.
        VxInterface.processActivityOnPause(this, vxNotificationView)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Calling finish after super ends the activity even if the back dispatch did not.
        finish()
    }

    /**
     * The menu item argument is ignored. Every call opens the legal screen through routeToLegal.
     */
    fun routeToLegalScreen(item: MenuItem?) {
        VxInterfaceProcessing.routeToLegal(activity)
    }

    /**
     * Each broadcast shows a notification built from the intent. The previous view is passed in
     * and the returned one is stored, so later broadcasts and onMAMPause see the latest view.
     */
    var notificationViewReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {
        override fun onMAMReceive(context: Context, intent: Intent) {
            vxNotificationView = VxNotificationView.show(
                activity, intent, vxNotificationView)
        }
    }

    /**
     * Binds one row per key string. The row's content is chosen by matching the key text, not by
     * view type.
     */
    inner class AboutListAdapter(var mContext: Context, var mListItems: List<String>) : RecyclerView.Adapter<AboutListAdapter.ItemViewHolder>() {

        override fun getItemCount(): Int = mListItems.size
        /**
         * This returns the raw key string for the position, typed as Any.
         */
        fun getItem(position: Int): Any = mListItems[position]
        /**
         * The position is used as the item id, so ids follow list order rather than the key.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder {

            // Rows are inflated with the activity's layoutInflater and not attached to viewGroup.
            val rowBinding = RowAboutListBinding.inflate(layoutInflater)
            return ItemViewHolder(rowBinding)
        }

        override fun onBindViewHolder(itemViewHolder: ItemViewHolder, position: Int) {

            // The label colour is set on every bind so that a recycled row takes the current
            // theme.
            if (VxInterface.isDarkMode(activity)) {
                itemViewHolder.binding.label.setTextColor(ContextCompat.getColor(activity, R.color.white))
            }
            else {
                itemViewHolder.binding.label.setTextColor(ContextCompat.getColor(activity, R.color.black))
            }

            try {
                // This reads the activity's listItems, the same list object passed in as
                // mListItems.
                val item = listItems[position]
                // Rows are recycled, so the long-press handler set in the encryption branch and
                // the click handler set in the device ID branch are cleared first. Otherwise
                // another row reused from that view would still offer the key reset or the copy.
                itemViewHolder.binding.icon.setOnLongClickListener(null)
                itemViewHolder.binding.layout.setOnClickListener(null)
                // Keys are matched case-insensitively. Each branch sets the icon, label and value
                // for its row.
                if (item.equals(LIST_ITEM_APP_NAME, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.user_options)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getText(R.string.Name)
                    // The product name is a fixed literal, not a string resource.
                    itemViewHolder.binding.value.text = "VPSX Print for Intune"
                } else if (item.equals(LIST_ITEM_APP_VERSION, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.mobile_settings)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    // A request status of 1 marks the app version out of date. Status 2 is handled
                    // by the MX version row instead.
                    if (Config.getRequestsStatus() == 1)
                        itemViewHolder.binding.label.text = "${mContext.getString(R.string.AppVersion)} (${mContext.getString(R.string.OutOfDate)})"
                    else
                        itemViewHolder.binding.label.text = mContext.getString(R.string.AppVersion)

                    // The version name is read through MAMPackageManagement using this app's own
                    // package name with flags 0.
                    val pInfo = MAMPackageManagement.getPackageInfo(mContext.packageManager, mContext.packageName, 0)
                    itemViewHolder.binding.value.text = pInfo.versionName
                }
                else if (item.equals(LIST_ITEM_MX_VERSION, ignoreCase = true)) {

                    val icon = ContextCompat.getDrawable(activity, R.drawable.server_settings)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    // Without a usable session the label is plain and the value is Unknown.
                    // Otherwise the value is the server's displayVersion, with an out-of-date
                    // suffix when the request status is 2.
                    if (!sessionActive) {
                        itemViewHolder.binding.label.setText(R.string.MxVersion)
                        itemViewHolder.binding.value.text = mContext.getString(R.string.Unknown)
                    }
                    else if (Config.getRequestsStatus() == 2) {
                        itemViewHolder.binding.label.text = "${mContext.getString(R.string.MxVersion)} (${mContext.getString(R.string.OutOfDate)})"
                        itemViewHolder.binding.value.text = VxApplication.getUserSession().mxSysInfo.displayVersion
                    } else {
                        itemViewHolder.binding.label.text = mContext.getString(R.string.MxVersion)
                        itemViewHolder.binding.value.text = VxApplication.getUserSession().mxSysInfo.displayVersion
                    }
                } else if (item == LIST_ITEM_VSV_VERSION) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.server_options)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.VsvVersion)
                    // A null version becomes the Unknown text, which does not parse as a number,
                    // so the row falls through to Unknown.
                    val version = VxApplication.getUserSession().serverInfo.version ?: mContext.getString(R.string.Unknown)
                    // A decimal string is parsed and shown as uppercase hex. For example, "255"
                    // becomes "FF", while "abc" gives null and shows Unknown.
                    val num = version.toIntOrNull()
                    // Server version is shown in hexadecimal
                    itemViewHolder.binding.value.text = if (num != null) num.toString(16).uppercase() else mContext.getString(R.string.Unknown)
                }
                else if (item.equals(LIST_ITEM_DEVICE_ID, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.mobile)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.DeviceId)
                    itemViewHolder.binding.value.text = MobileDeviceUserInfo.deviceId()
                    // Tapping the row copies the device ID. The copy goes through MAMClipboard
                    // rather than directly through ClipboardManager, and a short toast confirms
                    // it.
                    itemViewHolder.binding.layout.setOnClickListener {
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText(activity.getString(R.string.DeviceId), MobileDeviceUserInfo.deviceId())
                        MAMClipboard.setPrimaryClip(clipboard, clip)
                        Toast.makeText(activity, activity.getString(R.string.ValueCopied), Toast.LENGTH_SHORT).show()
                    }
                }
                else if (item.equals(LIST_ITEM_CONNECTION, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.cloud)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.Connection)
                    // The connection value is Unknown without a usable session. Otherwise it
                    // depends on isGatewayDirect.
                    if (!sessionActive) {
                        itemViewHolder.binding.value.text = mContext.getString(R.string.Unknown)
                    }
                    else if (UserSession.isGatewayDirect()) {
                        itemViewHolder.binding.value.text = "Gateway Direct"  // Do not translate
                    } else {
                        itemViewHolder.binding.value.text = "Mobile Connector Direct"  // Do not translate
                    }
                }
                else if (item.equals(LIST_ITEM_REDIRECTED, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.arrows)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.RedirectedUrl)
                    if (!sessionActive) {
                        itemViewHolder.binding.value.text = mContext.getString(R.string.Unknown)
                    }
                    else if (!TextUtils.isEmpty(VxApplication.getUserSession().redirectedURL)) {
                        itemViewHolder.binding.value.text = mContext.getString(R.string.Yes)
                    } else {
                        itemViewHolder.binding.value.text = mContext.getString(R.string.No)
                    }
                }
                else if (item.equals(LIST_ITEM_SECURE_SCAN, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.scanner)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.SecureScan)
                    val ss = VxApplication.getSecureScan()
                    // Unknown is the default value, and any branch below overwrites it.
                    itemViewHolder.binding.value.text = mContext.getString(R.string.Unknown)
                    // The checks run in order: licensed, then disabled, then exhausted licences;
                    // anything left over shows DeviceNotLicensed.
                    if (ss.licensed) {
                        itemViewHolder.binding.value.text = mContext.getString(R.string.Licensed)
                    }
                    else if (ss.licenseDisabled) {
                        itemViewHolder.binding.value.text = mContext.getString(R.string.SecureScanDisabled)
                    }
                    else if (ss.refCount == 0 && !ss.systemLicAvailable ||
                            ss.maxRefCount == 0 ||
                            Config.guestLogin && ss.refCount >= ss.maxRefCount
                    ) {
                        itemViewHolder.binding.value.text = mContext.getString(R.string.NoLicensesAvailable)
                    } else {
                        itemViewHolder.binding.value.text = mContext.getString(R.string.DeviceNotLicensed)
                    }
                }
                else if (item.equals(LIST_ITEM_PRINT_PPQ, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.printer)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.PrintToOnlyPersonalQ)
                    // Feature rows show only a label. The value is cleared to "" so text from a
                    // recycled row does not remain.
                    itemViewHolder.binding.value.text = ""
                }
                else if (item.equals(LIST_ITEM_PROX_REL, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.print_release_blue)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.ProximityRelease)
                    itemViewHolder.binding.value.text = ""
                }
                else if (item.equals(LIST_ITEM_NODE_JOBS, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.nodes_blue)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.ProcessNodeJobs)
                    itemViewHolder.binding.value.text = ""
                }
                else if (item.equals(LIST_ITEM_QR_PRINTER, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.qr_code)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.QRCodePrinterSelection)
                    itemViewHolder.binding.value.text = ""
                }
                else if (item.equals(LIST_ITEM_LEGACY_WC, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.web_blue)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    itemViewHolder.binding.label.text = mContext.getString(R.string.LegacyWebConnect)
                    itemViewHolder.binding.value.text = ""
                }
                else if (item.equals(LIST_ITEM_BROWSER, ignoreCase = true)) {
                    val icon = ContextCompat.getDrawable(activity, R.drawable.web_blue)
                    itemViewHolder.binding.icon.setImageDrawable(icon)
                    // Only the INTERNAL and EXTERNAL values set a label. Any other value leaves
                    // the label unchanged.
                    when (Authentication.browser) {
                        Authentication.Companion.Browser.INTERNAL -> {
                            itemViewHolder.binding.label.text = "Internal Browser"
                        }
                        Authentication.Companion.Browser.EXTERNAL -> {
                            itemViewHolder.binding.label.text = "External Browser"
                        }
                        else -> {}
                    }
                    itemViewHolder.binding.value.text = ""
                }
                else if (item.equals(LIST_ITEM_ENCRYPTION, ignoreCase = true)) {

                    // AES and RSA both use the label File Encryption and differ only in the icon.
                    // Any other type shows None and keeps the current icon.
                    val encryptionType = VxApplication.getUserSession().mxSysInfo.fileEncryptionType
                    if (encryptionType == CryptoManager.EncryptionType.Symmetric_Aes) {
                        itemViewHolder.binding.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_shield))
                        itemViewHolder.binding.label.text = "File Encryption"
                    }
                    else if (encryptionType == CryptoManager.EncryptionType.Asymmetric_Rsa) {
                        itemViewHolder.binding.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock_shield_fill))
                        itemViewHolder.binding.label.text = "File Encryption"
                    } else {
                        itemViewHolder.binding.label.text = "None"
                    }
                    // The icon is tinted ws_blue with SRC_IN in every case, so only its shape
                    // shows through.
                    itemViewHolder.binding.icon.setColorFilter(ContextCompat.getColor(mContext, R.color.ws_blue), android.graphics.PorterDuff.Mode.SRC_IN)
                    itemViewHolder.binding.value.text = ""
                    // Long-pressing the icon asks for confirmation before resetting. Only the Yes
                    // button calls recreateKeys and posts the Encryption Reset notice. No closes
                    // the dialog and does nothing.
                    itemViewHolder.binding.icon.setOnLongClickListener {
                        MaterialAlertDialogBuilder(activity)
                            .setTitle("Reset Encryption?")
                            .setMessage("All encrypted files are unrecoverable.\n\n Continue?")
                            .setPositiveButton(R.string.Yes) { _, _ ->
                                SecureFile().recreateKeys()
                                VxNotificationView.postInfo("Encryption Reset", "")
                            }
                            .setNegativeButton(R.string.No, null)
                            .show()
                        // Returning true consumes the long press, so no click is also delivered.
                        true
                    }
                }

                // Background and separator colours are set after the row's content, on every bind,
                // to match the current theme.
                if (VxInterface.isDarkMode(activity)){
                    itemViewHolder.binding.layout.setBackgroundColor(getColor(R.color.dark_theme))
                    itemViewHolder.binding.separator.setBackgroundColor(getColor(R.color.darkCell))
                } else {
                    itemViewHolder.binding.layout.setBackgroundColor(getColor(R.color.tableBackground))
                    itemViewHolder.binding.separator.setBackgroundColor(getColor(R.color.cell))
                }

            } catch (ex: Exception) {
                // A failure while binding is logged and the row is left as far as it got. Because
                // the theme colours are set inside the try, an exception before them skips those
                // too.
                Message.logException("AboutActivity", "", ex)
            }
        }

        /**
         * Holds the row binding so onBindViewHolder can reach the icon, label, value, layout and
         * separator views.
         */
        inner class ItemViewHolder(var binding: RowAboutListBinding) : RecyclerView.ViewHolder(binding.root)
    }

    /**
     * These are row keys. The strings are only matched, in onBindViewHolder, and never shown to
     * the user.
     */
    companion object {
        private const val LIST_ITEM_APP_NAME = "appName"
        private const val LIST_ITEM_APP_VERSION = "appVersion"
        private const val LIST_ITEM_MX_VERSION = "mxVersion"
        private const val LIST_ITEM_VSV_VERSION = "vsvVersion"
        private const val LIST_ITEM_DEVICE_ID = "deviceId"
        private const val LIST_ITEM_CONNECTION = "connection"
        private const val LIST_ITEM_REDIRECTED = "redirectedUrl"
        private const val LIST_ITEM_SECURE_SCAN = "secureScan"
        private const val LIST_ITEM_PRINT_PPQ = "printPpqOnly"
        private const val LIST_ITEM_PROX_REL = "proximityRelease"
        private const val LIST_ITEM_NODE_JOBS = "processNodeJobs"
        private const val LIST_ITEM_QR_PRINTER = "qrCodePrinterSelection"
        private const val LIST_ITEM_LEGACY_WC = "legacyWebConnect"
        private const val LIST_ITEM_BROWSER = "browser"
        private const val LIST_ITEM_ENCRYPTION = "encryption"
    }
}
