/*
 * Shows the app's main menu as a list of feature rows (documents, print release, floor plan,
 * secure scan), built from the session's system info flags and drawn in one of three row layouts
 * picked by UserSession.displayVersion. Tapping a row opens the matching screen; the print release
 * row starts a chain of server requests that picks a pull printer (by QR code, printer list or
 * floor plan), loads the personal print queues that hold jobs, and then opens either one queue's
 * job list or the queue list. The same chain also runs on resume when the session's URL route
 * reports a print release, and most of its end points clear that route's active flag. pullPrinter,
 * ppqPrinter and ppqList are state shared by these asynchronous callbacks, and ppqPrinter is only
 * meaningful right after areMultipleQueues has run. Broadcast receivers registered in create and
 * resume rebuild the menu or show notifications.
 */
package com.prilavio.vpsxprint.screens

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.callbacks.NodeJobsCallback
import com.prilavio.vpsxprint.databinding.RowMainListBinding
import com.prilavio.vpsxprint.databinding.RowMainListR2Binding
import com.prilavio.vpsxprint.databinding.RowMainListR4Binding
import com.prilavio.vpsxprint.objects.PrintRelease
import com.prilavio.vpsxprint.objects.VxDocument
import com.prilavio.vpsxprint.objects.VxFloorPlanLocation
import com.prilavio.vpsxprint.objects.VxPrinter
import com.prilavio.vpsxprint.requests.MobileDeviceLicAdd
import com.prilavio.vpsxprint.requests.MobileDeviceLicValidate
import com.prilavio.vpsxprint.requests.MobileDeviceUserInfo
import com.prilavio.vpsxprint.requests.MxPrinter
import com.prilavio.vpsxprint.requests.MxPrinterList
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.requests.VxResponse
import com.prilavio.vpsxprint.screens.views.LoadingIndicator
import com.prilavio.vpsxprint.screens.views.OffsetDecoration
import com.prilavio.vpsxprint.screens.views.VxImage
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.securescan.VxSecureScan
import com.prilavio.vpsxprint.securescan.screens.JobListActivity
import com.prilavio.vpsxprint.session.UserSession
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity

/**
 * Main menu activity; it is also the refresh listener for its own swipe layout, so a pull-down
 * rebuilds the menu rows through onRefresh.
 */
@Suppress("NAME_SHADOWING")
class VxMainListActivity : MAMAppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set to this activity in onMAMCreate; many callbacks assert it non-null, so none of them may
     * run before creation.
     */
    var activity: Activity? = null
    var activityName: String? = null
    var loadingIndicator: LoadingIndicator? = null
    /**
     * Ordered row keys (the companion constants). The adapter is given this same list and its cell
     * builders index it directly, so setupListItems edits it in place and a notifyDataSetChanged
     * must follow any change.
     */
    var mListItems: MutableList<String>? = null
    var mRecyclerView: RecyclerView? = null
    var mListAdapter: MainListViewAdapter? = null
    var swipeLayout: SwipeRefreshLayout? = null
    /**
     * Pull printer for the current print release; set from the QR code result, the printer list
     * result, the floor plan result or the URL route. It is set back to null after a job list
     * opens or no jobs are found, so the next tap asks for a printer again.
     */
    var pullPrinter: VxPrinter? = null
    /**
     * Written only by areMultipleQueues, which sets it to the first queue in ppqList holding
     * output or retained jobs, or to null if there is none.
     */
    private var ppqPrinter: VxPrinter? = null

    var messageNotifyReceiver: BroadcastReceiver? = null
    var vxNotificationView: VxNotificationView? = null
    var managedConfigReceiver: BroadcastReceiver? = null
    /**
     * Queues from the last node job list or PPQ list response; created once and then cleared and
     * refilled, so retrievePpq can replace an entry by index.
     */
    private var ppqList: ArrayList<VxPrinter>? = null
    var toolBar: Toolbar? = null

    /**
     * Registered in onMAMResume and unregistered in onMAMPause; on a "VxNotificationView"
     * broadcast it hides the loader and shows the notice carried in the intent, keeping the
     * returned view so later shows can reuse it.
     */
    var  notificationViewReceiver: BroadcastReceiver = object: MAMBroadcastReceiver() {
                     override fun onMAMReceive(context: Context, intent: Intent) {
                         loadingIndicator?.hide()
                         VxApplication.getCurrentConnectionStatus()
                         vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView)
                     }
    }

    /**
     * Order matters here: the rows are filled by setupListItems before reloadList builds the
     * adapter over the same list, and the system-info receiver is registered here and removed only
     * in onMAMDestroy, so it keeps working while the activity is paused.
     */
    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu_list)
        VxInitialize.initializeActivity(this)
        VxInitialize.initializeLayout(this)
        activity = this
        activityName = javaClass.simpleName
        toolBar = VxInterface.setupToolbar(this, false)
        mListItems = ArrayList()
        loadingIndicator = LoadingIndicator(this)
        setupListItems()
        // Fade transition on entry; finish applies the same pair on exit.
        @Suppress("DEPRECATION")
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        mRecyclerView = findViewById(R.id.main_list_view)
        if (mRecyclerView != null) {
            mRecyclerView?.setHasFixedSize(true)
            mRecyclerView?.layoutManager = LinearLayoutManager(this)
            // In dark mode the list background is replaced with the dark table colour; the row
            // builders adjust their own colours separately.
            if (VxInterface.isDarkMode(activity)) {
                mRecyclerView?.setBackgroundColor(ContextCompat.getColor(this, R.color.darkTableBackground))
            }
        }
        // Every display version except RELEASE_3 gets a 5 dp item offset from OffsetDecoration;
        // RELEASE_3 rows are laid out with no spacing.
        if (UserSession.displayVersion != UserSession.DisplayVersion.RELEASE_3) {
            mRecyclerView?.addItemDecoration(OffsetDecoration(VxImage.convertDpToPixels(this, 5).toInt(), 0))
        }
        reloadList()
        // Not exported, so only broadcasts sent from within this app reach the receiver; it lives
        // until onMAMDestroy.
        activity!!.registerReceiver(mxSysInfoUpdatedNotifyReceiver, IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"), Context.RECEIVER_NOT_EXPORTED)
        swipeLayout = findViewById(R.id.main_list_swipe_refresh)
        if (swipeLayout != null) {
            swipeLayout?.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light)
            swipeLayout?.setOnRefreshListener(this)
        }
        // Prompts for the draw-over-other-apps permission at most once: the flag is saved whether
        // the user picks Settings or Cancel, and the prompt is skipped when the permission is
        // already granted.
        if (!Config.overlayPermissionRequested && !Settings.canDrawOverlays(this)) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.DisplayOverOtherApps)
                .setMessage(R.string.AllowOpenWhenPrinting)
                .setPositiveButton(R.string.Settings) {
                        _: DialogInterface?,
                        _: Int ->
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                }
                .setNegativeButton(R.string.Cancel, null)
                .show()
            Config.overlayPermissionRequested = true
            Config.save(this)
        }
        // Documents handed in by the launching intent. A scan document wins over a print document;
        // a missing copy count arrives as 0.
        val scanDocument = intent.getParcelableExtra<VxDocument>("ScanDocument")
        val printDocument = intent.getParcelableExtra<VxDocument>("PrintDocument")
        val printCopies = intent.getIntExtra("printCopies", 0)
        // The scan document is stored and routed only if setupListItems added the secure scan row,
        // that is, secure scan is enabled with a non-empty server and a license that isn't
        // disabled; otherwise it is dropped without a notice.
        if (scanDocument != null) {
            for (item in mListItems!!) {
                if (item.equals(LIST_ITEM_SECURE_SCAN, ignoreCase = true)) {
                    VxApplication.getUserSession().incomingDocument = scanDocument
                    routeToScan()
                    break
                }
            }
        } else if (printDocument != null) {
            routeToPrint(printDocument, printCopies)
        }
        // The session's route object is asserted non-null here, unlike in onMAMResume and the
        // request callbacks, which check it.
        val urlRouting = VxApplication.getUserSession().urlRouting!!
        if (!urlRouting.isValidType) {
            Message.issue("Invalid Route Type (" + urlRouting.type + ") - Route Cancelled")
            vxNotificationView = VxNotificationView.show(activity, getString(R.string.InvalidRouteType), null, vxNotificationView)
            // shown once: the route is dropped
            urlRouting.active = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_list_menu, menu)
        return true
    }

    @Suppress("UNUSED_PARAMETER")
    fun routeToSettingsScreen(item: MenuItem) {
        val intent = Intent(this, VxSettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Result of the QR code screen. Code 6 restarts processPrintRelease; code 4 must carry a
     * "qrCodeValue" extra, which is sent as a pull printer lookup. Other codes are ignored.
     */
    var qrCodeScan: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 6) processPrintRelease()
            if (result.resultCode == 4) {
            val data = result.data
            if (data == null) {
                Message.issue("VxMainlistActivity - qrCodeScan - No intent data found")
                return@registerForActivityResult
            }
            val qrCodeValue = data.getStringExtra("qrCodeValue")
            loadingIndicator?.show(resources.getString(R.string.LoadingPrinters))
            val request = VxRequest(MxPrinter(VxPrinter.ListType.BASIC, VxPrinter.Type.PULL, qrCodeValue))
            request.setRequestResponseCallback { _: VxRequest?, vxResponse: VxResponse ->
                loadingIndicator?.hide()
                // Any non-empty fault type ends handling with the loader already hidden; fault
                // type "4" only adds a log line before returning.
                if (vxResponse.vxFaultItem.faultType.isNotEmpty()) {
                    if (vxResponse.vxFaultItem.faultType.equals("4", ignoreCase = true)) {
                        Message.issue("Retrieve QR Code Printer received system time mismatch, ignoring request response")
                    }
                    return@setRequestResponseCallback
                }
                // QR scanning is checked against the system info only after the response arrives,
                // so a disabled setting still costs one request before the dialog appears.
                if (!VxApplication.getUserSession().mxSysInfo.qrcodeScanning) {
                    MaterialAlertDialogBuilder(activity!!)
                            .setTitle(R.string.QRCodeDisabled)
                            .setPositiveButton(R.string.OK, null)
                            .show()
                    return@setRequestResponseCallback
                }
                // A missing item is reported to the user as printer-not-found, while a wrong item
                // type is only logged.
                if (vxResponse.item == null) {
                    Message.issue("Request response object not returned")
                    VxNotificationView.post(resources.getString(R.string.PrinterNotFound), "")
                    return@setRequestResponseCallback
                }
                if (vxResponse.item !is VxPrinter) {
                    Message.issue("Invalid request response object type")
                    return@setRequestResponseCallback
                }
                // The printer's properties string is parsed to an Int (unparseable text counts as
                // 0) and masked with the PULL flag; all of the PULL flag's bits must be set, so
                // properties that parse to 0 always fail with printer-not-found.
                if (((vxResponse.item as VxPrinter).properties.toIntOrNull() ?: 0) and VxPrinter.DeviceProperty.PULL.value != VxPrinter.DeviceProperty.PULL.value) {
                    Message.issue("Printer not a Pull Printer")
                    VxNotificationView.post(resources.getString(R.string.PrinterNotFound), "")
                    return@setRequestResponseCallback
                }
                // Only a printer that passes every check above becomes the pull printer and starts
                // the node job list.
                pullPrinter = vxResponse.item as VxPrinter
                issueNodeJobsList()
            }
            // A failed issue is logged and the indicator shown above is hidden.
            if (!request.issue()) {
                Message.issue("retrieveQRCodePrinter request FAILED for $qrCodeValue")
                loadingIndicator?.hide()
            }
        }
    }

    /**
     * Result of the printer list screen. Only RESULT_FIRST_USER is handled; its "mxPrinter" extra
     * becomes the pull printer and the node job list follows. Any other result leaves pullPrinter
     * unchanged and does nothing.
     */
    var selectPrinterLauncher: ActivityResultLauncher<Intent> = registerForActivityResult<Intent, ActivityResult>(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_FIRST_USER) {
            val data = result.data
            if (data == null) {
                Message.issue("VxMainListActivity - selectPrinterLauncher - No intent data found")
                return@registerForActivityResult
            }
            pullPrinter = data.getParcelableExtra<VxPrinter>("mxPrinter")
            issueNodeJobsList()
        }
    }

    /**
     * Three receivers are registered on every resume and paired one to one with the
     * unregistrations in onMAMPause, so they are never registered twice at once.
     */
    @Suppress("DEPRECATION")
    override fun onMAMResume() {
        super.onMAMResume()
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity)
        activity!!.registerReceiver(notificationViewReceiver, IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED)
        VxInterface.processActivityOnResume(activity, false)
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity)
        // The route is replayed on every resume for as long as it reports a print release; the
        // chain's end points clear its active flag.
        val urlRouting = VxApplication.getUserSession().urlRouting
        if (urlRouting != null) {
            if (urlRouting.isPrintRelease) {
                processPrintReleaseRedirect()
            }
        }
    }

    /**
     * Removes the receivers added in onMAMResume and hands the current notification view to the
     * shared pause handling.
     */
    @Suppress("DEPRECATION")
    override fun onMAMPause() {
        super.onMAMPause()
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver)
        VxInterface.unregisterReceiver(activity, notificationViewReceiver)
        VxInterface.unregisterReceiver(activity, managedConfigReceiver)
        VxInterface.processActivityOnPause(this, vxNotificationView)
    }

    /**
     * Pairs with the registration in onMAMCreate.
     */
    override fun onMAMDestroy() {
        super.onMAMDestroy()
        unregisterReceiver(mxSysInfoUpdatedNotifyReceiver)
    }

    /**
     * Resumes a print release requested through the URL route. The route's printer names are
     * copied into its printer objects before any lookup, and a route without a pull printer name
     * is reported as an invalid URL and deactivated.
     */
    private fun processPrintReleaseRedirect() {
        val urlRouting = VxApplication.getUserSession().urlRouting ?: return
        urlRouting.pullPrinter.name = urlRouting.pullPrinterName
        urlRouting.ppqPrinter.name = urlRouting.ppqPrinterName
        if (TextUtils.isEmpty(urlRouting.pullPrinterName)) {
            VxNotificationView.post(getString(R.string.InvalidRouteUrl), null)
            urlRouting.active = false
            return
        }
        loadingIndicator?.show(getString(R.string.LoadingPullPrinter))
        // Looks up the pull printer; on failure the route is deactivated with no further notice
        // from this method. On success the path splits on node-job mode and on whether a PPQ name
        // was given.
        urlRouting.getPullPrinter(activity) { success: Boolean ->
            loadingIndicator?.hide()
            if (!success) {
                urlRouting.active = false
                return@getPullPrinter
            }
            pullPrinter = urlRouting.pullPrinter
            if (!TextUtils.isEmpty(urlRouting.ppqPrinterName)) {
                // In node-job mode the named PPQ isn't fetched separately; issueNodeJobsList later
                // checks the name against the node job response with isPpqFound.
                if (VxApplication.getUserSession().mxSysInfo.processNodeJobs) {
                    issueNodeJobsList()
                    return@getPullPrinter
                }
                loadingIndicator?.show(getString(R.string.LoadingPpqPrinter))
                // Outside node-job mode a named PPQ must be fetched successfully before the PPQ
                // list is requested; a failed fetch deactivates the route.
                urlRouting.getPpqPrinter(activity) { success: Boolean ->
                    loadingIndicator?.hide()
                    if (!success) {
                        urlRouting.active = false
                        return@getPpqPrinter
                    }
                    issuePpqListRequest()
                }
                return@getPullPrinter
            } else {
                // Without a PPQ name, node-job mode goes straight to the node job list and other
                // modes to the PPQ list.
                if (VxApplication.getUserSession().mxSysInfo.processNodeJobs) {
                    issueNodeJobsList()
                    return@getPullPrinter
                }
                issuePpqListRequest()
            }
        }
    }

    /**
     * Entry point of the print release row. Node-job mode needs a pull printer first: with none
     * set it launches the QR code screen or the printer list (recent pull printers, in selection
     * mode), whose results call issueNodeJobsList. Other modes request the PPQ list and need no
     * pull printer.
     */
    private fun processPrintRelease() {
        if (VxApplication.getUserSession().mxSysInfo.processNodeJobs) {
            if (pullPrinter == null) {
                if (VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection) {
                    val qrCodeIntent = Intent(activity, QRCodeActivity::class.java)
                    // The scan usage is passed as the enum ordinal, so the QR screen has to read
                    // it back as an Int.
                    qrCodeIntent.putExtra("QrCodeScanUsage", QRCodeActivity.QrCodeScanUsage.PULL_PRINTER.ordinal)
                    qrCodeScan.launch(qrCodeIntent)
                } else {
                    val printerListIntent = Intent(this, VxPrinterListActivity::class.java)
                    printerListIntent.putExtra("printerType", VxPrinter.Type.PULL)
                    printerListIntent.putExtra("selectionList", true)
                    printerListIntent.putExtra("displayType", VxFloorPlanLocation.SelectionType.PRINT_RELEASE)
                    printerListIntent.putExtra("displayedList", VxPrinterListActivity.ListType.RECENT)
                    selectPrinterLauncher.launch(printerListIntent)
                }
            } else {
                issueNodeJobsList()
            }
        } else {
            issuePpqListRequest()
        }
    }

    /**
     * Loads node jobs for pullPrinter through the session's PrintRelease object and does nothing
     * more when that object is absent. On success the queues are copied into ppqList; no jobs at
     * all clears the pull printer and ends the route. A route then picks the job list or queue
     * list; without a route, several queues with jobs open the queue list and a single one is
     * refetched and opened.
     */
    private fun issueNodeJobsList() {
        VxTrace.issue(VxTrace.Type.ENTRY)
        loadingIndicator?.show(getString(R.string.LoadingJobs))

        val printRelease = VxApplication.getUserSession().printRelease
        if (printRelease != null) {
            printRelease.issueNodeJobList(pullPrinter) { success ->
                loadingIndicator?.hide()
                if (success) {
                    // ppqList is reused rather than replaced, so earlier references to it see the
                    // new contents.
                    if (ppqList == null) ppqList = ArrayList()
                    if (ppqList!!.isNotEmpty()) ppqList!!.clear()
                    ppqList!!.addAll(printRelease.getPrinterArray())
                    // For example, queues with counts (output 0, retained 0) and (0, 0) give no
                    // jobs, so the pull printer is cleared and the no-jobs notice shown.
                    if (!areJobsAvailable()) {
                        pullPrinter = null
                        VxApplication.getUserSession().urlRouting?.active = false
                        vxNotificationView = VxNotificationView.show(activity!!, activity!!.resources.getString(R.string.NoJobsAvailable), null, vxNotificationView)
                        return@issueNodeJobList
                    }
                    val urlRouting = VxApplication.getUserSession().urlRouting
                    // Route cases in order: a named PPQ missing from the response is an error;
                    // exactly one queue with jobs opens its job list; several queues and a named
                    // PPQ open the named queue; several queues and no name open the queue list.
                    if (urlRouting != null && urlRouting.isPrintRelease && urlRouting.pullPrinter != null) {
                        if (!TextUtils.isEmpty(urlRouting.ppqPrinterName) && !printRelease.isPpqFound(urlRouting.ppqPrinterName)) {
                            pullPrinter = null
                            urlRouting.active = false
                            vxNotificationView = VxNotificationView.show(activity!!, activity!!.resources.getString(R.string.PpqPrinterNotFound), null, vxNotificationView)
                            return@issueNodeJobList
                        } else if (!areMultipleQueues()) {
                            if (TextUtils.isEmpty(urlRouting.ppqPrinterName)) {
                                // The route's PPQ name is filled from the queue actually found, so
                                // the route stays consistent with what is opened.
                                urlRouting.ppqPrinter = ppqPrinter
                                urlRouting.ppqPrinterName = urlRouting.ppqPrinter.name
                            }
                            val jobListIntent = Intent(activity, NodeJobListActivity::class.java)
                            jobListIntent.putExtra("jobQueueType", PrintRelease.QueueType.OUTPUT.value)
                            jobListIntent.putExtra("PpqPrinter", urlRouting.ppqPrinter)
                            jobListIntent.putExtra("PullPrinter", urlRouting.pullPrinter)
                            startActivity(jobListIntent)
                            pullPrinter = null
                            urlRouting.active = false
                            return@issueNodeJobList
                        } else if (areMultipleQueues() && !TextUtils.isEmpty(urlRouting.ppqPrinterName)) {
                            val jobListIntent = Intent(activity, NodeJobListActivity::class.java)
                            jobListIntent.putExtra("jobQueueType", PrintRelease.QueueType.OUTPUT.value)
                            jobListIntent.putExtra("PpqPrinter", urlRouting.ppqPrinter)
                            jobListIntent.putExtra("PullPrinter", urlRouting.pullPrinter)
                            startActivity(jobListIntent)
                            pullPrinter = null
                            urlRouting.active = false
                            return@issueNodeJobList
                        } else {
                            // This branch keeps pullPrinter set, unlike the other route branches,
                            // so the queue list screen can still use it through the passed extra.
                            val intent = Intent(this, VxPpqListActivity::class.java)
                            intent.putExtra("PullPrinter", urlRouting.pullPrinter)
                            startActivity(intent)
                            urlRouting.active = false
                            return@issueNodeJobList
                        }
                    }
                    // Without a route, two or more queues with jobs open the queue list for the
                    // user to choose; the pull printer is handed over in the intent and cleared
                    // here.
                    if (areMultipleQueues()) {
                        val intent = Intent(activity, VxPpqListActivity::class.java)
                        intent.putExtra("PullPrinter", pullPrinter)
                        startActivity(intent)
                        pullPrinter = null
                        return@issueNodeJobList
                    }
                    // retrievePpq replaces the first queue with jobs with a freshly fetched record before it
                    // is passed to the job list. The job list opens only if the refetch succeeds.
                    val index = ppqList!!.indexOf(ppqPrinter)
                    retrievePpq(index){ success ->
                        if (success) {
                            val jobListIntent = Intent(activity, NodeJobListActivity::class.java)
                            jobListIntent.putExtra("jobQueueType", PrintRelease.QueueType.OUTPUT.value)
                            jobListIntent.putExtra("PpqPrinter", ppqList!![index])
                            jobListIntent.putExtra("PullPrinter", pullPrinter)
                            startActivity(jobListIntent)
                            pullPrinter = null
                        }
                    }
                } else {
                    // A failed node job request ends the route but leaves pullPrinter set, so a
                    // later tap goes straight back to issueNodeJobsList.
                    Message.issue("--cmw-- Error on issueNodeJobList callback")
                    VxApplication.getUserSession().urlRouting?.active = false
                }
            }
        }

        // The exit trace is written as soon as the request has been started, before its callback
        // runs.
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /**
     * True as soon as any queue in ppqList has a positive output or retained count; an empty list
     * gives false. ppqList must already be non-null. Example: (0, 0) then (0, 3) returns true at
     * the second queue.
     */
    private fun areJobsAvailable(): Boolean {
        for (printer in ppqList!!) {
            if (printer.outputQueueCount.toInt() > 0) {
                return true
            } else if (printer.retainQueueCount.toInt() > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Resets ppqPrinter, remembers the first queue with jobs and returns true on reaching a second
     * one. Example: A(0, 0), B(2, 0), C(0, 1) leaves ppqPrinter = B and returns true at C; with
     * only A and B it returns false with ppqPrinter = B; with no jobs anywhere it returns false
     * and ppqPrinter stays null.
     */
    private fun areMultipleQueues(): Boolean {
        ppqPrinter = null
        for (printer in ppqList!!) {
            if (printer.outputQueueCount.toInt() > 0 || printer.retainQueueCount.toInt() > 0)
                if (ppqPrinter == null) {
                    ppqPrinter = printer
                } else {
                    return true
                }
        }
        return false
    }


    /**
     * Refetches the queue at index and, when the server returns a printer of the same name
     * (ignoring case), stores it in ppqList and reports true. A missing or wrongly typed item or a
     * different name reports false with a printer-not-found notice.
     */
    private fun retrievePpq(index: Int, callback: NodeJobsCallback) {
        if (ppqList == null) return
        // An index at or past the end returns without calling the callback, so the caller's
        // follow-up never runs.
        if (ppqList!!.size <= index) return
        val ppq = ppqList!![index]
        val request = VxRequest(MxPrinter(VxPrinter.ListType.BASIC, VxPrinter.Type.PERSONAL_PRINT_QUEUE, ppq))
        request.setRequestResponseCallback { _: VxRequest?, vxResponse: VxResponse ->
            if (vxResponse.item == null || vxResponse.item !is VxPrinter) {
                Message.issue("retrievePpq - Request response object not returned OR Invalid request response object type")
                vxNotificationView = VxNotificationView.show(activity!!, activity!!.resources.getString(R.string.PrinterNotFound), null, vxNotificationView)
                callback.requestReturned(false)
            } else {
                val printer = vxResponse.item as VxPrinter
                if (!ppq.name.equals(printer.name, ignoreCase = true)) {
                    VxNotificationView.show(activity!!, activity!!.resources.getString(R.string.PrinterNotFound), null, vxNotificationView)
                    loadingIndicator?.hide()
                    callback.requestReturned(false)
                    return@setRequestResponseCallback
                }
                // The fresh record replaces the old one in place, so the caller reads it back with
                // ppqList[index].
                ppqList!![index] = printer
                callback.requestReturned(true)
            }
            loadingIndicator?.hide()
        }

        // The loader is shown just before issuing and hidden on every response path; a request
        // that can't be issued is logged and hides the loader, but the callback is not called.
        loadingIndicator?.show(resources.getString(R.string.LoadingPrinters))
        if (!request.issue()) {
            Message.issue("retrievePrinterStatus request FAILED for " + ppq.name)
            loadingIndicator?.hide()
        }
    }


    /**
     * Requests the personal print queues for print release, with duplicate names hidden. The
     * response is used only outside node-job mode: an invalid session ends the route, queues with
     * jobs are kept in ppqList, a route then decides between job list and queue list, and
     * otherwise the full list goes to processPrinterListReturned.
     */
    private fun issuePpqListRequest() {
        VxTrace.issue(VxTrace.Type.ENTRY)
        val urlRouting = VxApplication.getUserSession().urlRouting
        loadingIndicator?.show(getString(R.string.LoadingJobs))
        val request = VxRequest(MxPrinterList())
        (request.requestObject as MxPrinterList).printerType = VxPrinter.Type.PERSONAL_PRINT_QUEUE
        (request.requestObject as MxPrinterList).printer.name = ""
        (request.requestObject as MxPrinterList).printer.vpsid = ""
        (request.requestObject as MxPrinterList).listFilter = VxPrinter.ListFilter.HIDE_DUPLICATE_NAMES.flagValue
        (request.requestObject as MxPrinterList).listType = VxPrinter.ListType.PRINT_RELEASE
        request.setRequestResponseCallback { _: VxRequest?, vxResponse: VxResponse ->
            loadingIndicator?.hide()
            // In node-job mode this response is not used; only the no-jobs notice is posted.
            if (VxApplication.getUserSession().mxSysInfo.processNodeJobs) {
                VxNotificationView.post(getString(R.string.NoJobsAvailable), null)
                return@setRequestResponseCallback
            }
            if (vxResponse.vxFaultItem != null && vxResponse.vxFaultItem.faultString != null) {
                val faultString = vxResponse.vxFaultItem.faultString
                if (faultString.contains("Invalid session id")) {
                    VxNotificationView.post(getString(R.string.InvalidSessionID), null)
                    if (urlRouting != null) urlRouting.active = false
                    return@setRequestResponseCallback
                }
            }
            // Continues when the list is null, empty or starts with a VxPrinter; a list whose
            // first element is some other type is logged and ends the route.
            if (vxResponse.list == null || vxResponse.list.size <= 0 || vxResponse.list[0] is VxPrinter) {
                // A null list is treated as empty, so ppqList ends up empty and the no-jobs branch
                // below returns.
                val printerList = vxResponse.list ?: ArrayList<Any>()
                if (ppqList == null) ppqList = ArrayList()
                if (ppqList!!.isNotEmpty()) ppqList!!.clear()
                // Filter out any printers that do not have print jobs available.
                for (vxPrinter in printerList) {
                    val printer = vxPrinter as VxPrinter
                    if (printer.outputQueueCount.toInt() > 0 || printer.retainQueueCount.toInt() > 0)
                        ppqList!!.add(printer)
                }
                if (!areJobsAvailable()) {
                    if (urlRouting != null) urlRouting.active = false
                    VxNotificationView.post(getString(R.string.NoJobsAvailable), null)
                    return@setRequestResponseCallback
                }
                // Same route decisions as in issueNodeJobsList, but here a named PPQ isn't checked
                // against the list, and VxJobListActivity receives the queue under "mxPrinter".
                if (urlRouting != null && urlRouting.isPrintRelease && urlRouting.pullPrinter != null) {
                    if (!areMultipleQueues()) {
                        if (TextUtils.isEmpty(urlRouting.ppqPrinterName)) {
                            urlRouting.ppqPrinter = ppqPrinter
                            urlRouting.ppqPrinterName = urlRouting.ppqPrinter.name
                        }
                        val jobListIntent = Intent(this, VxJobListActivity::class.java)
                        jobListIntent.putExtra("PullPrinter", urlRouting.pullPrinter)
                        jobListIntent.putExtra("mxPrinter", urlRouting.ppqPrinter)
                        jobListIntent.putExtra("jobQueueType", PrintRelease.QueueType.OUTPUT.value)
                        startActivity(jobListIntent)
                        urlRouting.active = false
                        return@setRequestResponseCallback
                    } else if (areMultipleQueues() && !TextUtils.isEmpty(urlRouting.ppqPrinterName)) {
                            val jobListIntent = Intent(this, VxJobListActivity::class.java)
                            jobListIntent.putExtra("PullPrinter", urlRouting.pullPrinter)
                            jobListIntent.putExtra("mxPrinter", urlRouting.ppqPrinter)
                            jobListIntent.putExtra("jobQueueType", PrintRelease.QueueType.OUTPUT.value)
                            startActivity(jobListIntent)
                            urlRouting.active = false
                            return@setRequestResponseCallback
                        } else {
                            // Display PPQ List
                            val intent = Intent(this, VxPpqListActivity::class.java)
                            intent.putExtra("PullPrinter", urlRouting.pullPrinter)
                            startActivity(intent)
                            urlRouting.active = false
                            return@setRequestResponseCallback
                        }
                    }
                // A null or empty list never reaches this point, because the no-jobs check above
                // has already returned for it.
                if (vxResponse.list != null && vxResponse.list.size > 0 &&
                    vxResponse.list[0] !is VxPrinter) {
                    Message.issue("Invalid request response object type")
                    return@setRequestResponseCallback
                }
                // The full, unfiltered response list is passed on; processPrinterListReturned
                // repeats the jobs filter itself.
                @Suppress("UNCHECKED_CAST")
                processPrinterListReturned(vxResponse.list as ArrayList<VxPrinter>)
            } else {
                Message.issue("Invalid request response object type returned on PPQ List request")
                if (urlRouting != null) urlRouting.active = false
            }
        }
        if (!request.issue()) {
            loadingIndicator?.hide()
        }
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /**
     * Picks the screen for the PPQ list outside a route: print release disabled in the system info
     * shows a notice; exactly one queue with jobs opens its job list; more than one opens the
     * queue list; none shows the no-jobs notice. The loader is hidden in every case.
     */
    private fun processPrinterListReturned(printerList: ArrayList<VxPrinter>?) {
        if (!VxApplication.getUserSession().mxSysInfo.printRelease) {
            vxNotificationView = VxNotificationView.show(activity, resources.getString(R.string.PrintReleaseDisabled), null, vxNotificationView)
        } else {
            if (printerList != null && printerList.isNotEmpty()) {
                val printersWithJobs = ArrayList<VxPrinter?>()
                for (printer in printerList) {
                    if (printer.outputQueueCount.toInt() > 0 || printer.retainQueueCount.toInt() > 0)
                        printersWithJobs.add(printer)
                }
                if (printersWithJobs.size == 1) {
                    val intent = Intent(this, VxJobListActivity::class.java)
                    val printer = printersWithJobs[0]
                    intent.putExtra("mxPrinter", printersWithJobs[0])
                    // The queue type prefers output jobs: output 0 and retained 2 gives RETAINED,
                    // output 1 and retained 5 gives OUTPUT.
                    if (printer!!.outputQueueCount.toInt() > 0) {
                        intent.putExtra("jobQueueType", PrintRelease.QueueType.OUTPUT.value)
                    } else if (printer.retainQueueCount.toInt() > 0) {
                        intent.putExtra("jobQueueType", PrintRelease.QueueType.RETAINED.value)
                    }
                    startActivity(intent)
                } else if (printersWithJobs.size > 1) {
                    // The queue list is opened here without a pull printer extra.
                    startActivity(Intent(this, VxPpqListActivity::class.java))
                } else {
                    vxNotificationView = VxNotificationView.show(activity, resources.getString(R.string.NoJobsAvailable), null, vxNotificationView)
                }
            } else {
                vxNotificationView = VxNotificationView.show(activity, resources.getString(R.string.NoJobsAvailable), null, vxNotificationView)
            }
        }
        loadingIndicator?.hide()
    }

    /**
     * Request code 8 is the floor plan screen started from the floor plan row. RESULT_FIRST_USER
     * records a normal printer as recent and opens the document list; result code 5 records a pull
     * printer, makes it the current pull printer and runs processPrintRelease, which in node-job
     * mode then skips printer selection.
     */
    override fun onMAMActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onMAMActivityResult(requestCode, resultCode, data)
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
            val printer = data?.getParcelableExtra<VxPrinter>("mxPrinter")
            VxPrinter.addRecentPrinter(VxPrinter.Type.NORMAL, printer)
            val intent = Intent(this, DocumentListActivity::class.java)
            startActivity(intent)
        }
        if (requestCode == 8 && resultCode == 5) {
            val printer = data?.getParcelableExtra<VxPrinter>("mxPrinter")
            VxPrinter.addRecentPrinter(VxPrinter.Type.PULL, printer)
            pullPrinter = printer
            processPrintRelease()
        }
    }

    /**
     * Applies the same fade pair as onMAMCreate when the activity closes.
     */
    override fun finish() {
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Pull-to-refresh only rebuilds the menu rows from the current session data; no server request
     * is made.
     */
    override fun onRefresh() {
        swipeLayout?.isRefreshing = true
        @Suppress("DEPRECATION")
        Handler().postDelayed({
            setupListItems()
            mListAdapter?.notifyDataSetChanged()
            swipeLayout?.isRefreshing = false
        }, 500)
    }

    /**
     * Creates the adapter on first use with the shared row list; later calls hand the same list
     * back and redraw every row.
     */
    private fun reloadList() {
        loadingIndicator?.hide()
        if (mListAdapter == null) {
            val adapter = MainListViewAdapter(this, mListItems)
            mListAdapter = adapter
            if (mRecyclerView != null) {
                mRecyclerView?.adapter = adapter
            }
        } else {
            mListAdapter?.setListItems(mListItems)
            mListAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds the row keys in display order: documents always comes first, then print release,
     * floor plan and secure scan as the system info allows. Example: printRelease true, floorPlans
     * false, secureScan true with a non-empty server and an enabled license gives documents,
     * printRelease, secureScan.
     */
    private fun setupListItems() {
        mListItems?.clear()
        mListItems?.add(LIST_ITEM_DOCUMENTS)
        // With no user session only the documents row is listed.
        if (VxApplication.getUserSession() != null) {
            if (VxApplication.getUserSession().mxSysInfo.printRelease) {
                mListItems?.add(LIST_ITEM_PRINT_RELEASE)
            }
            if (VxApplication.getUserSession().mxSysInfo.floorPlans) mListItems?.add(LIST_ITEM_FLOOR_PLAN)
            // Secure scan needs three things: the system info flag, a non-empty scan server and a
            // license that isn't disabled.
            val secureScan = VxApplication.getSecureScan()
            if (VxApplication.getUserSession().mxSysInfo.secureScan) {
                if (secureScan.server != null && secureScan.server.isNotEmpty()) {
                    if (!secureScan.licenseDisabled){
                        mListItems?.add(LIST_ITEM_SECURE_SCAN)
                    }
                }
            }
        }
    }

    /**
     * Draws the menu rows. The item count comes from mItemList while the cell builders read the
     * activity's mListItems; reloadList passes the same list to both, so they agree. Creation and
     * binding switch on the same UserSession.displayVersion: RELEASE_5 uses the full row,
     * RELEASE_4 the icon card row and all other versions the R2 row.
     */
    inner class MainListViewAdapter(context: Context, items: MutableList<String>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var mItemList: MutableList<String>?
        var mContext: Context

        init {
            mItemList = items
            mContext = context
        }

        fun setListItems(items: MutableList<String>?) {
            mItemList = items
        }

        /**
         * mItemList must be set before the first layout pass; reloadList always passes a non-null
         * list.
         */
        override fun getItemCount(): Int {
            return mItemList!!.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (UserSession.displayVersion) {
                UserSession.DisplayVersion.RELEASE_5 -> {
                    val binding = RowMainListBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
                    ViewHolderType(binding)
                }
                UserSession.DisplayVersion.RELEASE_4 -> {
                    val binding = RowMainListR4Binding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
                    ViewHolderTypeR4(binding)
                }
                else -> {
                    val binding = RowMainListR2Binding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
                    ViewHolderTypeR2(binding)
                }
            }
        }

        /**
         * The casts rely on onCreateViewHolder having built the holder type for the same display
         * version.
         */
        override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, index: Int) {
            when (UserSession.displayVersion) {
                UserSession.DisplayVersion.RELEASE_5 -> buildCell(genericHolder as ViewHolderType, index)
                UserSession.DisplayVersion.RELEASE_4 -> buildCellR4(genericHolder as ViewHolderTypeR4, index)
                else ->  buildCellR2(genericHolder as ViewHolderTypeR2, index)
            }
        }

        /**
         * Binds a RELEASE_5 row: colour band, background picture and title are chosen by row key.
         * The click handler first marks the row as selected, then routes by key and finally asks
         * for the row to be rebound.
         */
        fun buildCell(itemViewHolder: ViewHolderType, index: Int){
            val item = mListItems!![index]
            itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear))
            itemViewHolder.binding.mainListText.setTextColor(Color.BLACK)
            itemViewHolder.binding.mainListText.setTextColor(ContextCompat.getColor(mContext, R.color.white))

            if (item.equals(LIST_ITEM_DOCUMENTS, ignoreCase = true)) {
                itemViewHolder.binding.colorView.setBackgroundColor(this@VxMainListActivity.getColor(R.color.main_list_documents))
                itemViewHolder.binding.gradientAlphaViewImage.background = AppCompatResources.getDrawable(mContext, R.drawable.background_documents)
                itemViewHolder.binding.mainListText.setText(R.string.Documents)
            }
            if (item.equals(LIST_ITEM_PRINT_RELEASE, ignoreCase = true)) {
                itemViewHolder.binding.colorView.setBackgroundColor(this@VxMainListActivity.getColor(R.color.main_list_print_release))
                itemViewHolder.binding.gradientAlphaViewImage.background = AppCompatResources.getDrawable(mContext, R.drawable.background_print_release)
                itemViewHolder.binding.gradientAlphaViewImage.alpha = 0.2f
                itemViewHolder.binding.mainListText.setText(R.string.PrintRelease)
            }
            if (item.equals(LIST_ITEM_FLOOR_PLAN, ignoreCase = true)) {
                itemViewHolder.binding.colorView.setBackgroundColor(this@VxMainListActivity.getColor(R.color.main_list_floor_plans))
                itemViewHolder.binding.gradientAlphaViewImage.background = AppCompatResources.getDrawable(mContext, R.drawable.background_floor_plan)
                itemViewHolder.binding.gradientAlphaViewImage.alpha = 0.2f
                itemViewHolder.binding.mainListText.setText(R.string.FloorPlan)
            }
            if (item.equals(LIST_ITEM_SECURE_SCAN, ignoreCase = true)) {
                itemViewHolder.binding.colorView.setBackgroundColor(this@VxMainListActivity.getColor(R.color.main_list_secure_scan))
                itemViewHolder.binding.gradientAlphaViewImage.background = AppCompatResources.getDrawable(mContext, R.drawable.background_scanner)
                itemViewHolder.binding.gradientAlphaViewImage.alpha = 0.15f
                itemViewHolder.binding.mainListText.setText(R.string.SecureScan)
            }

            // The index is captured at bind time and looked up again on click. Documents opens
            // without a session check; print release and floor plan need an active session; secure
            // scan does its own check in routeToScan.
            itemViewHolder.itemView.setOnClickListener {
                itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellSelectedBackground))
                itemViewHolder.binding.mainListText.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                if (mListItems!![index].equals(LIST_ITEM_DOCUMENTS, ignoreCase = true)) {
                    val intent = Intent(activity, DocumentListActivity::class.java)
                    startActivity(intent)
                }
                if (mListItems!![index].equals(LIST_ITEM_PRINT_RELEASE, ignoreCase = true)) {
                    if (!UserSession.isActive) {
                        vxNotificationView = VxNotificationView.show(activity, activity!!.resources.getString(R.string.SessionNotEst), null, vxNotificationView)
                        return@setOnClickListener
                    }
                    processPrintRelease()
                }
                if (mListItems!![index].equals(LIST_ITEM_FLOOR_PLAN, ignoreCase = true)) {
                    if (!UserSession.isActive) {
                        vxNotificationView = VxNotificationView.show(activity, activity!!.resources.getString(R.string.SessionNotEst), null, vxNotificationView)
                        return@setOnClickListener
                    }
                    val floorPlanIntent = Intent(activity, VxFloorPlanActivity::class.java)
                    floorPlanIntent.putExtra("displayType", VxFloorPlanLocation.SelectionType.SELECT_OR_PRINT_RELEASE)
                    // Started through the activity with request code 8 so the result arrives in
                    // onMAMActivityResult.
                    @Suppress("DEPRECATION")
                    activity?.startActivityForResult(floorPlanIntent, 8)
                }
                if (mListItems!![index].equals(LIST_ITEM_SECURE_SCAN, ignoreCase = true)) {
                    routeToScan()
                }
                mListAdapter?.notifyItemChanged(index)
            }

        }

        /**
         * Binds a RELEASE_4 row. Card and text colours are reset on every bind, with dark mode
         * overriding them, so the selected colour set by a click is undone when notifyItemChanged
         * rebinds the row.
         */
        fun buildCellR4(itemViewHolder: ViewHolderTypeR4, index: Int){
            val item = mListItems!![index]
            itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear))
            itemViewHolder.binding.mainListText.setTextColor(Color.BLACK)
            itemViewHolder.binding.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellBackground))
            itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellBackground))
            if (VxInterface.isDarkMode(activity)) {
                itemViewHolder.binding.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.scanBackground))
                itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.medium_gray))
                itemViewHolder.binding.mainListText.setTextColor(Color.WHITE)
            }

            if (item.equals(LIST_ITEM_DOCUMENTS, ignoreCase = true)) {
                itemViewHolder.binding.iconView.background.setTint(ContextCompat.getColor(mContext, R.color.main_list_documents))
                itemViewHolder.binding.mainListImage.setImageResource(R.drawable.documents_white)
                itemViewHolder.binding.mainListText.setText(R.string.Documents)
            }
            if (item.equals(LIST_ITEM_PRINT_RELEASE, ignoreCase = true)) {
                itemViewHolder.binding.iconView.background.setTint(ContextCompat.getColor(mContext, R.color.main_list_print_release))
                itemViewHolder.binding.mainListImage.setImageResource(R.drawable.print_release_white)
                itemViewHolder.binding.mainListText.setText(R.string.PrintRelease)
            }
            if (item.equals(LIST_ITEM_FLOOR_PLAN, ignoreCase = true)) {
                itemViewHolder.binding.iconView.background.setTint(ContextCompat.getColor(mContext, R.color.main_list_floor_plans))
                itemViewHolder.binding.mainListImage.setImageResource(R.drawable.floor_plan_white)
                itemViewHolder.binding.mainListText.setText(R.string.FloorPlan)
            }
            if (item.equals(LIST_ITEM_SECURE_SCAN, ignoreCase = true)) {
                itemViewHolder.binding.iconView.background.setTint(ContextCompat.getColor(mContext, R.color.main_list_secure_scan))
                itemViewHolder.binding.mainListImage.setImageResource(R.drawable.scanner_white)
                itemViewHolder.binding.mainListText.setText(R.string.SecureScan)
            }

            // Same routing as buildCell; only the selection styling differs.
            itemViewHolder.itemView.setOnClickListener {
                itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellSelectedBackground))
                itemViewHolder.binding.mainListText.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                if (mListItems!![index].equals(LIST_ITEM_DOCUMENTS, ignoreCase = true)) {
                    val intent = Intent(activity, DocumentListActivity::class.java)
                    startActivity(intent)
                }
                if (mListItems!![index].equals(LIST_ITEM_PRINT_RELEASE, ignoreCase = true)) {
                    if (!UserSession.isActive) {
                        vxNotificationView = VxNotificationView.show(activity, activity!!.resources.getString(R.string.SessionNotEst), null, vxNotificationView)
                        return@setOnClickListener
                    }
                    processPrintRelease()
                }
                if (mListItems!![index].equals(LIST_ITEM_FLOOR_PLAN, ignoreCase = true)) {
                    if (!UserSession.isActive) {
                        vxNotificationView = VxNotificationView.show(activity, activity!!.resources.getString(R.string.SessionNotEst), null, vxNotificationView)
                        return@setOnClickListener
                    }
                    val floorPlanIntent = Intent(activity, VxFloorPlanActivity::class.java)
                    floorPlanIntent.putExtra("displayType", VxFloorPlanLocation.SelectionType.SELECT_OR_PRINT_RELEASE)
                    @Suppress("DEPRECATION")
                    activity?.startActivityForResult(floorPlanIntent, 8)
                }
                if (mListItems!![index].equals(LIST_ITEM_SECURE_SCAN, ignoreCase = true)) {
                    routeToScan()
                }
                mListAdapter?.notifyItemChanged(index)
            }

        }

        /**
         * Binds the R2 row used by every display version other than RELEASE_4 and RELEASE_5: a
         * background picture and title per key, with a dark separator and white text in dark mode.
         */
        fun buildCellR2(itemViewHolder: ViewHolderTypeR2, index: Int){
            val item = mListItems!![index]
            itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear))
            itemViewHolder.binding.mainListText.setTextColor(Color.BLACK)
            if (VxInterface.isDarkMode(activity)) {
                itemViewHolder.binding.lineSeparator.setBackgroundColor(ContextCompat.getColor(mContext, R.color.dark_gray))
                itemViewHolder.binding.mainListText.setTextColor(Color.WHITE)
            }

            if (item.equals(LIST_ITEM_DOCUMENTS, ignoreCase = true)) {
                itemViewHolder.binding.mainListImage.setImageResource(R.drawable.documents_background)
                itemViewHolder.binding.mainListText.setText(R.string.Documents)
            }
            if (item.equals(LIST_ITEM_PRINT_RELEASE, ignoreCase = true)) {
                itemViewHolder.binding.mainListImage.setImageResource(R.drawable.print_release_background)
                itemViewHolder.binding.mainListText.setText(R.string.PrintRelease)
            }
            if (item.equals(LIST_ITEM_FLOOR_PLAN, ignoreCase = true)) {
                itemViewHolder.binding.mainListImage.setImageResource(R.drawable.floor_plan_background)
                itemViewHolder.binding.mainListText.setText(R.string.FloorPlan)
            }
            if (item.equals(LIST_ITEM_SECURE_SCAN, ignoreCase = true)) {
                itemViewHolder.binding.mainListImage.setImageResource(R.drawable.scanner_background)
                itemViewHolder.binding.mainListText.setText(R.string.SecureScan)
            }

            // The row background is reset to clear on rebind, so the selected colour lasts only
            // until notifyItemChanged redraws the row.
            itemViewHolder.itemView.setOnClickListener {
                itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cellSelectedBackground))
                itemViewHolder.binding.mainListText.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                if (mListItems!![index].equals(LIST_ITEM_DOCUMENTS, ignoreCase = true)) {
                    val intent = Intent(activity, DocumentListActivity::class.java)
                    startActivity(intent)
                }
                if (mListItems!![index].equals(LIST_ITEM_PRINT_RELEASE, ignoreCase = true)) {
                    if (!UserSession.isActive) {
                        vxNotificationView = VxNotificationView.show(activity, activity!!.resources.getString(R.string.SessionNotEst), null, vxNotificationView)
                        return@setOnClickListener
                    }
                    processPrintRelease()
                }
                if (mListItems!![index].equals(LIST_ITEM_FLOOR_PLAN, ignoreCase = true)) {
                    if (!UserSession.isActive) {
                        vxNotificationView = VxNotificationView.show(activity, activity!!.resources.getString(R.string.SessionNotEst), null, vxNotificationView)
                        return@setOnClickListener
                    }
                    val floorPlanIntent = Intent(activity, VxFloorPlanActivity::class.java)
                    floorPlanIntent.putExtra("displayType", VxFloorPlanLocation.SelectionType.SELECT_OR_PRINT_RELEASE)
                    @Suppress("DEPRECATION")
                    activity?.startActivityForResult(floorPlanIntent, 8)
                }
                if (mListItems!![index].equals(LIST_ITEM_SECURE_SCAN, ignoreCase = true)) {
                    routeToScan()
                }
                mListAdapter?.notifyItemChanged(index)
            }
        }

        /**
         * Holders keep their generated binding so the builders reach views without lookups.
         */
        inner class ViewHolderType(val binding: RowMainListBinding) : RecyclerView.ViewHolder(binding.root)
        inner class ViewHolderTypeR2(val binding: RowMainListR2Binding) : RecyclerView.ViewHolder(binding.root)
        inner class ViewHolderTypeR4(val binding: RowMainListR4Binding) : RecyclerView.ViewHolder(binding.root)
    }

    /**
     * Updated system info can switch features on or off, so the menu rows are rebuilt and redrawn;
     * registered for the activity's whole lifetime.
     */
    var  mxSysInfoUpdatedNotifyReceiver: BroadcastReceiver = object: MAMBroadcastReceiver() {
        override fun onMAMReceive(context: Context, intent: Intent) {
            loadingIndicator?.hide()
            setupListItems()
            mListAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Hands an incoming document and its copy count to the print screen.
     */
    private fun routeToPrint(document: VxDocument, copies: Int) {
        val intent = Intent(this, PrintActivity::class.java)
        intent.putExtra("mxDocument", document)
        intent.putExtra("printCopies", copies)
        startActivity(intent)
    }

    /**
     * Opens secure scan. A licensed device first has its license revalidated by the server; an
     * unlicensed device gets one of three dialogs chosen from the license counters. Without an
     * active session only a notice is shown.
     */
    private fun routeToScan(){
        if (UserSession.isActive) {
            val secureScan = VxApplication.getSecureScan()
            if (secureScan.licensed) {
                loadingIndicator?.show(getString(R.string.ValidatingLicense))
                // The validation is for the secure scan license type; the result is written to the
                // request object, not the response.
                val request = VxRequest(MobileDeviceLicValidate(activity))
                (request.requestObject as MobileDeviceLicValidate).licenseType = MobileDeviceUserInfo.MobileDeviceLicType.SECURE_SCAN
                request.setRequestResponseCallback { _: VxRequest?, _: VxResponse? ->
                    loadingIndicator?.hide()
                    val requestObject = request.requestObject as MobileDeviceLicValidate
                    // An invalid license shows a notice and refreshes the session's user info in
                    // the background, so the license flags can change before the next tap.
                    if (!requestObject.valid) {
                        vxNotificationView = VxNotificationView.show(activity!!, activity!!.resources.getString(R.string.InvalidScanLicense), null, vxNotificationView)
                        // Refresh the session user information
                        val refreshRequest = VxRequest(MobileDeviceUserInfo())
                        refreshRequest.issue()
                        return@setRequestResponseCallback
                    }
                    activity?.startActivity(Intent(activity, JobListActivity::class.java))
                }
                request.issue()
            } else {
                // Counter checks in order. Example: maxRefCount 5, refCount 5, system license
                // available, not a guest: the second test fails (5 > 5 is false) and so does the
                // third, so the last dialog offers a license that replaces an older one.
                if (secureScan.licenseDisabled) {
                    MaterialAlertDialogBuilder(activity!!)
                            .setTitle(R.string.SecureScanDisabled)
                            .setPositiveButton(R.string.OK, null)
                            .show()
                } else if (secureScan.maxRefCount > secureScan.refCount && secureScan.systemLicAvailable) {
                    // Offer to request a secure scan license for this device
                    MaterialAlertDialogBuilder(activity!!)
                        .setTitle(R.string.DeviceNotLicensed)
                        .setMessage(R.string.RequestSecureScanLicense)
                        .setPositiveButton(R.string.Yes) { _, _ ->
                            loadingIndicator?.show(getString(R.string.RequestingLicense))
                            // The final argument is false here, asking for a new license, while
                            // the replacement dialog passes true; any fault ends silently after
                            // the loader is hidden.
                            VxSecureScan().requestLicense(activity, { vxRequest, vxResponse ->
                                loadingIndicator?.hide()
                                if (vxResponse.vxFaultItem != null && vxResponse.vxFaultItem.faultType.isNotEmpty()) return@requestLicense
                                val requestObject = vxRequest.requestObject as MobileDeviceLicAdd
                                if (requestObject.success) {
                                    activity?.startActivity(Intent(activity, JobListActivity::class.java))
                                    // Refresh the session user information
                                    val refreshRequest = VxRequest(MobileDeviceUserInfo())
                                    refreshRequest.issue()
                                }
                            }, false)
                        }
                        .setNegativeButton(R.string.Cancel, null)
                        .show()
                } else if ((secureScan.refCount == 0 && !secureScan.systemLicAvailable) ||
                    secureScan.maxRefCount == 0 ||
                    (Config.guestLogin && secureScan.refCount >= secureScan.maxRefCount)) {
                    // No licenses can be granted: the counters show none in use and no system
                    // license, a zero maximum, or a guest at the limit. OK only refreshes the user
                    // info.
                    MaterialAlertDialogBuilder(activity!!)
                            .setTitle(R.string.LicenseExceeded)
                            .setMessage(R.string.NoLicensesAvailable)
                            .setPositiveButton(R.string.OK, DialogInterface.OnClickListener { _, _ ->
                                // Refresh the session user information
                                val refreshRequest = VxRequest(MobileDeviceUserInfo())
                                refreshRequest.issue()
                            })
                            .show()
                } else {
                    // Offer to request a license, replacing an older one
                    MaterialAlertDialogBuilder(activity!!)
                            .setTitle(R.string.LicenseExceeded)
                            .setMessage(R.string.SecureScanLicenseRemoveOld)
                            .setPositiveButton(R.string.Yes) { _, _ ->
                                loadingIndicator?.show(getString(R.string.RequestingLicense))
                                // Same request flow as the new-license offer, with the final
                                // argument true so an older license may be replaced.
                                VxSecureScan().requestLicense(activity, { vxRequest, vxResponse ->
                                    loadingIndicator?.hide()
                                    if (vxResponse.vxFaultItem != null && vxResponse.vxFaultItem.faultType.isNotEmpty()) return@requestLicense
                                    val requestObject = vxRequest.requestObject as MobileDeviceLicAdd
                                    if (requestObject.success) {
                                        activity?.startActivity(Intent(activity, JobListActivity::class.java))
                                        // Refresh the session user information
                                        val refreshRequest = VxRequest(MobileDeviceUserInfo())
                                        refreshRequest.issue()
                                    }
                                }, true)
                            }
                            .setNegativeButton(R.string.Cancel, null)
                            .show()
                }
            }
        } else {
            // Secure scan needs an active session; the notice is the only result.
            vxNotificationView = VxNotificationView.show(activity!!, activity!!.resources.getString(R.string.SessionNotEst), null, vxNotificationView)
        }
    }

    /**
     * Row keys used only inside this activity and compared ignoring case; the text shown comes
     * from string resources, not from these values.
     */
    companion object {
        private const val LIST_ITEM_DOCUMENTS = "documents"
        private const val LIST_ITEM_PRINT_RELEASE = "printRelease"
        private const val LIST_ITEM_FLOOR_PLAN = "floorPlan"
        private const val LIST_ITEM_SECURE_SCAN = "secureScan"
    }
}
