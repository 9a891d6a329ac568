/*
 * Drives the print screen of a PrintActivity. It builds the layout, shows the document header and
 * preview, lets the user pick a printer and print options, and then sends the document to the
 * print server. The constructor registers three activity-result launchers whose callbacks write
 * the chosen printer or options back onto the activity and refresh the display through
 * updatePrintOptionDisplay. Printing follows one chain: verifyPrinter asks the server for the
 * printer, processPrinterReturned checks the reply, an optional guest release code is fetched, and
 * processPrintRequest, prepareFileForPrint and issuePrintRequest decrypt when needed and upload.
 * Most state lives on the activity (vxPrinter, vxPrintOptions, document and the verifyingPrinter,
 * printRequested and userSelectedPrinter flags), so setup must run before any other method.
 */
package com.prilavio.vpsxprint.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebSettings
import android.widget.EditText
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prilavio.vpsxprint.BuildConfig
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxColor
import com.prilavio.vpsxprint.VxFile
import com.prilavio.vpsxprint.VxFormat
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxOption
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityPrintBinding
import com.prilavio.vpsxprint.file.FileUtility
import com.prilavio.vpsxprint.file.SecureFile
import com.prilavio.vpsxprint.objects.VxBeacon
import com.prilavio.vpsxprint.objects.VxDocument
import com.prilavio.vpsxprint.objects.VxFloorPlanLocation
import com.prilavio.vpsxprint.objects.VxMconOpts
import com.prilavio.vpsxprint.objects.VxPrintOptions
import com.prilavio.vpsxprint.objects.VxPrinter
import com.prilavio.vpsxprint.requests.GuestMfpCode
import com.prilavio.vpsxprint.requests.MxPrinter
import com.prilavio.vpsxprint.requests.Upload
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.requests.VxRequest.RequestResponseCallback
import com.prilavio.vpsxprint.requests.VxResponse
import com.prilavio.vpsxprint.requests.VxTrid
import com.prilavio.vpsxprint.screens.views.ButtonTouchAnimation
import com.prilavio.vpsxprint.screens.views.PagerDecoration
import com.prilavio.vpsxprint.screens.views.PrintDocInfoHeader
import com.prilavio.vpsxprint.screens.views.PrintSetupView
import com.prilavio.vpsxprint.screens.views.VxBeaconScanningView
import com.prilavio.vpsxprint.screens.views.VxImage
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.screens.views.VxOnTouchListener
import com.prilavio.vpsxprint.session.UserSession

import java.net.URL
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Works on the single PrintActivity passed in at construction. The init block calls
 * registerForActivityResult, so an instance has to be created while the activity is still being
 * created. The AndroidX API throws IllegalStateException once the activity has reached STARTED.
 */
class PrintActivityManager(val activity: PrintActivity) {
    /**
     * Copies of the printer, document and options are taken by processPrintRequest. The upload in
     * issuePrintRequest reads these objects as captured when printing began, not the activity's
     * fields.
     */
    private var document: VxDocument? = null
    /**
     * inputFile is the document's file on disk. printFile is what gets uploaded: either that same
     * file or the decrypted copy returned by SecureFile.
     */
    private var inputFile: VxFile? = null
    private var printFile: VxFile? = null
    private var printer: VxPrinter? = null
    private var printOptions: VxPrintOptions? = null

    /**
     * Assigned only in prepareFileForPrint, and only for the appstore and hpadvance flavors; for
     * every other flavor it stays null.
     */
    @JvmField var secureFile: SecureFile? = null
    /**
     * Both header objects are created in setup and shared by most methods here through safe calls.
     */
    @JvmField var docInfoHeader: PrintDocInfoHeader? = null
    @JvmField var printSetupView: PrintSetupView? = null
    private lateinit var selectPrinterLauncher: ActivityResultLauncher<Intent>
    private lateinit var selectPrintOptionsLauncher: ActivityResultLauncher<Intent>
    /**
     * Public, unlike the other launchers; its results (codes 4, 6 and RESULT_FIRST_USER) are
     * handled in the init block.
     */
    lateinit var qrCodeScan: ActivityResultLauncher<Intent>
    /**
     * Set from a GuestMfpCode reply in processPrinterReturned just before the guest print starts;
     * nothing in this class clears it.
     */
    var guestReleaseCode: String? = null

    /**
     * For the first two launchers only RESULT_FIRST_USER counts as a selection. Any other code,
     * including a cancel, leaves the current printer and options untouched.
     */
    init {
        // Setup the activity result listener for the printer selection
        this.selectPrinterLauncher = activity.registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult ->
                // Collect information returned from the printer selection screen
                if (result.resultCode == Activity.RESULT_FIRST_USER) {
                    // A selection result without an intent is logged and dropped, keeping the
                    // earlier printer.
                    val data = result.data
                    if (data == null) {
                        Message.issue("PrintActivity - selectPrinterLauncher - No intent data found")
                        return@ActivityResultCallback
                    }
                    // If the extra is absent, vxPrinter becomes null while retrieveSelectedPrinter
                    // is still set. In that case the display is left as it was.
                    activity.vxPrinter = data.getParcelableExtra<VxPrinter?>("mxPrinter")
                    activity.retrieveSelectedPrinter = true
                    if (activity.vxPrinter != null) {
                        activity.userSelectedPrinter = true
                        printSetupView?.setSelectedPrinter(activity.vxPrinter.name)
                        // The new printer's mconOptions feed a rebuilt option list before the
                        // label is refreshed. This way updatePrintOptionDisplay counts selections
                        // against the new printer's options.
                        activity.vxPrintOptions.buildOptionsList(
                            activity,
                            activity.vxPrinter.mconOptions,
                            activity.vxPrinter
                        )
                        // Also reloads the document preview, since updatePrintOptionDisplay calls
                        // loadDocPreview.
                        updatePrintOptionDisplay()
                    }
                }
            })

        // Setup the activity result listener for the print options selection
        this.selectPrintOptionsLauncher = activity.registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult ->
                // Collect information returned from the print options screen
                if (result.resultCode == Activity.RESULT_FIRST_USER) {
                    val data = result.data
                    if (data == null) {
                        Message.issue("PrintActivity - selectPrintOptionsLauncher - No intent data found")
                        return@ActivityResultCallback
                    }
                    // The whole options object is replaced with the parcel returned by
                    // PrintOptionsActivity. If that extra is missing, vxPrintOptions becomes null
                    // and updatePrintOptionDisplay shows None.
                    activity.vxPrintOptions = data.getParcelableExtra<VxPrintOptions?>("mxPrintOptions")
                    updatePrintOptionDisplay()
                }
            })

        // Setup the activity result listener for the QR code printer selection
        this.qrCodeScan = activity.registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult ->
                if (result.resultCode == 6) routeToSelectPrinter()
                // Code 6, checked just above, reopens printer selection. Code 4 carries a scanned
                // value that must be looked up on the server, and RESULT_FIRST_USER carries a
                // ready printer object. These are separate ifs, so a code 6 result also reaches
                // these tests and matches neither.
                if (result.resultCode == 4) {
                    // QR Code scanned - need to lookup MFP printer
                    val data = result.data
                    if (data == null) {
                        Message.issue("PrintActivity - qrCodeScan - No intent data found")
                        return@ActivityResultCallback
                    }
                    val qrCodeValue = data.getStringExtra("qrCodeValue")
                    // The scanned text is sent as the printer to find, in a BASIC list request for
                    // NORMAL printers.
                    val request = VxRequest(MxPrinter(VxPrinter.ListType.BASIC, VxPrinter.Type.NORMAL, qrCodeValue))
                    // When only personal print queues may be used, the request carries the
                    // PERSONAL_PRINT_QUEUE device property. The reply is checked again below
                    // against the printer's own properties.
                    if (VxApplication.getUserSession().mxSysInfo.directPrintToOnlyPpq) {
                        (request.requestObject as MxPrinter).deviceProperty = VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue()
                    }
                    // Only a reply with an empty fault type is acted on. Fault type "4" is logged
                    // and ignored, and any other fault type passes through with no change to the
                    // screen.
                    request.requestResponseCallback = RequestResponseCallback { _: VxRequest?, vxResponse: VxResponse ->
                        if (vxResponse.vxFaultItem.faultType.isEmpty()) {
                            // Return an error if QR Scanning is disabled
                            if (!VxApplication.getUserSession().mxSysInfo.qrcodeScanning) {
                                // The qrcodeScanning flag is checked only after the server
                                // answers, so the lookup is still sent while scanning is disabled.
                                // The dialog is the only visible result.
                                MaterialAlertDialogBuilder(activity)
                                    .setTitle(R.string.QRCodeDisabled)
                                    .setPositiveButton(R.string.OK, null).show()
                                return@RequestResponseCallback
                            }
                            // Display the selected Printer information
                            if (vxResponse.item == null) {
                                Message.issue("Request response object not returned")
                                // Unlike the type check below, an empty reply also tells the user
                                // the printer was not found.
                                VxNotificationView.post(activity.resources.getString(R.string.PrinterNotFound), "")
                                return@RequestResponseCallback
                            }
                            if (vxResponse.item !is VxPrinter) {
                                Message.issue("Invalid request response object type")
                                return@RequestResponseCallback
                            }
                            // The found printer becomes the activity's printer here, before the
                            // PPQ check below.
                            activity.vxPrinter = vxResponse.item as VxPrinter
                            // Verify printer is a PPQ if configured
                            if (VxApplication.getUserSession().mxSysInfo.directPrintToOnlyPpq) {
                                // Empty properties text falls back to the NONE value instead of
                                // being parsed.
                                var deviceProperties = VxPrinter.DeviceProperty.NONE.getValue()
                                if (activity.vxPrinter.properties.isNotEmpty()) {
                                    deviceProperties = activity.vxPrinter.properties.toInt()
                                }
                                // A printer passes only when every bit of the PERSONAL_PRINT_QUEUE
                                // value is set in its properties. For example, were that value 4,
                                // properties "6" would pass (6 and 4 is 4) and "3" would fail (3
                                // and 4 is 0).
                                if ((deviceProperties and VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue()) != VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue()) {
                                    // The current notification view is passed in, and the returned
                                    // one is stored back on the activity, as every notification in
                                    // this class does.
                                    activity.vxNotificationView = VxNotificationView.show(
                                        activity, activity.resources.getString(R.string.InvalidPrinterSelected),
                                        null,
                                        activity.vxNotificationView
                                    )
                                    return@RequestResponseCallback
                                }
                            }
                            // Marking the printer as user-selected stops processPrinterReturned
                            // from warning about a mismatched printer on the next reply; that
                            // method resets the flag.
                            activity.userSelectedPrinter = true
                            printSetupView?.setSelectedPrinter(activity.vxPrinter.name)
                            printSetupView?.setPrintIcon(
                                activity.vxPrinter.getPrinterStatusColor().getValue(),
                                activity.vxPrinter.getPrinterStatusImage()
                            )
                            // Check MConOpts after updating the display, if retrieved this value will be stored in
                            // the vxPrinter object.
                            activity.vxPrintOptions.buildOptionsList(
                                activity,
                                activity.vxPrinter.mconOptions,
                                activity.vxPrinter
                            )
                            // Refreshes the options label and reloads the preview with the rebuilt
                            // option list.
                            updatePrintOptionDisplay()
                        } else if (vxResponse.vxFaultItem.faultType.equals("4", ignoreCase = true)) {
                            // Flag the error but ignore
                            Message.issue("Retrieve QR Code Printer received system time mismatch, ignoring request response")
                        }
                    }
                    // Retrieve the printer
                    if (!request.issue()) {
                        // A false return from issue means the lookup was never sent. It is only
                        // logged, and the screen is left unchanged.
                        Message.issue("retrieveQRCodePrinter request FAILED for $qrCodeValue")
                    }
                } else if (result.resultCode == Activity.RESULT_FIRST_USER) {
                    // RESULT_FIRST_USER from the scanner means a printer was picked directly, so no
                    // lookup is needed.
                    val data = result.data
                    if (data == null) {
                        // A printer picked directly from the scanner screen still needs intent
                        // data; without it nothing changes.
                        Message.issue("PrintActivity - qrCodeScan - PPQ Selected - No intent data found")
                        return@ActivityResultCallback
                    }
                    // Retrieve the selected printer
                    activity.vxPrinter = data.getParcelableExtra("mxPrinter")
                    // A missing printer extra leaves vxPrinter null and the display unchanged.
                    // This path does no PPQ check.
                    if (activity.vxPrinter != null) {
                        activity.userSelectedPrinter = true
                        printSetupView?.setSelectedPrinter(activity.vxPrinter.name)
                        printSetupView?.setPrintIcon(
                            activity.vxPrinter.getPrinterStatusColor().getValue(),
                            activity.vxPrinter.getPrinterStatusImage()
                        )
                        // Same refresh sequence as the code 4 path, without a server round trip.
                        activity.vxPrintOptions.buildOptionsList(
                            activity,
                            activity.vxPrinter.mconOptions,
                            activity.vxPrinter
                        )
                        updatePrintOptionDisplay()
                    }
                }
            })
    }

    /**
     * Builds the screen and must be called once, before any other method here, since it creates
     * activity.binding and both header objects. Inflation must come before setContentView and
     * initializeLayout so that those calls see the inflated views.
     */
    fun setup() {
        VxInitialize.initializeActivity(activity)
        activity.binding = ActivityPrintBinding.inflate(activity.layoutInflater)
        activity.setContentView(activity.binding.root)
        VxInitialize.initializeLayout(activity)
        // javaClass here is this manager's class, so the recorded name is PrintActivityManager,
        // not the activity's own.
        activity.activityName = javaClass.simpleName

        // Starting with verifyingPrinter false routes the first printer reply into the
        // option-refresh branch of processPrinterReturned rather than into printing.
        activity.verifyingPrinter = false
        activity.retrieveSelectedPrinter = true

        activity.toolBar = VxInterface.setupToolbar(activity, true)

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching
        // printActivityReceiver.
        activity.registerReceiver(
            activity.printActivityReceiver,
            IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_PRINT_ACTIVITY"),
            Context.RECEIVER_NOT_EXPORTED
        )

        // hidePrintOptions defaults to false. The document parcel may be absent, which the header
        // code below handles by showing Unknown.
        activity.hidePrintOptions = activity.intent.getBooleanExtra("hidePrintOptions", false)
        activity.document = activity.intent.getParcelableExtra("mxDocument")

        // Each header object gets both the standard and the R4 layout bindings before
        // setLayoutVisibility is called, so that call sees both.
        docInfoHeader = PrintDocInfoHeader()
        docInfoHeader?.header = activity.binding.printDocInfoHeader
        docInfoHeader?.headerR4 = activity.binding.printDocInfoHeaderR4
        docInfoHeader?.setLayoutVisibility()

        printSetupView = PrintSetupView()
        printSetupView?.header = activity.binding.printSetupView
        printSetupView?.headerR4 = activity.binding.printSetupViewR4
        printSetupView?.setLayoutVisibility()

        // Setup the document information
        if (activity.document != null) {
            // Only a known document gets the click handler. With no document, the header shows
            // Unknown for both name and size.
            docInfoHeader?.setDocumentName(activity.document.name)
            docInfoHeader?.setDocumentLayoutClick(activity)
            docInfoHeader?.setDocumentSize(VxDocument.formatDocumentSize(activity.document))
        } else {
            docInfoHeader?.setDocumentName(activity.getString(R.string.Unknown))
            docInfoHeader?.setDocumentSize(activity.getString(R.string.Unknown))
        }
        printSetupView?.setSelectedPrinter(activity.getString(R.string.SelectPrinter))

        // Load the default printer
        activity.vxPrinter = VxPrinter()
        // The configured default printer wins. Only when it has no name is the most recent printer
        // looked up, and not at all when printers are chosen by QR code, which leaves an unnamed
        // VxPrinter.
        activity.vxPrinter.name = Config.getDefaultPrinter()
        if (TextUtils.isEmpty(activity.vxPrinter.name)) {
            // Attempt to obtain the most recent printer
            if (!VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection) {
                activity.vxPrinter = VxPrinter.findMostRecentPrinter(VxPrinter.Type.NORMAL)
            }
            // The preview is loaded here only when no default printer name is configured.
            loadDocPreview()
        } else {
            printSetupView?.setSelectedPrinter(activity.vxPrinter.name)
        }

        if (UserSession.getDisplayVersion() != UserSession.DisplayVersion.RELEASE_3) {
            // The long-press detail screen is not offered in the RELEASE_3 display. Without a
            // named printer, a long press posts a hint instead of opening the screen.
            printSetupView!!.setPrinterLayoutLongClick(View.OnLongClickListener {
                if (activity.vxPrinter == null || TextUtils.isEmpty(activity.vxPrinter.name)) {
                    VxNotificationView.post(activity.getString(R.string.SelectPrinterForDetail), "")
                    return@OnLongClickListener true
                }
                val printerDetailIntent = Intent(activity, PrinterDetailActivity::class.java)
                printerDetailIntent.putExtra("Printer", activity.vxPrinter)
                activity.startActivity(printerDetailIntent)
                return@OnLongClickListener true
            })
        }


        // A fresh options object replaces any earlier one. Its option list is filled by
        // buildOptionsList once a printer is chosen or returned by the server.
        activity.vxPrintOptions = VxPrintOptions(activity)
        // Options are hidden when the caller asked for it, or when the server allows neither
        // orientation nor paper size.
        if (activity.hidePrintOptions ||
            (!VxApplication.getUserSession().mxSysInfo.orientation && !VxApplication.getUserSession().mxSysInfo.paperSize))
            printSetupView!!.hidePrintOptions()

        // Dark mode recolours both header variants, since either may be the visible one.
        if (VxInterface.isDarkMode(activity)) {
            docInfoHeader?.setDocumentNameColor(Color.WHITE)
            activity.binding.printSetupView.printerLabel.setTextColor(Color.WHITE)
            activity.binding.printSetupViewR4.printerLabel.setTextColor(Color.WHITE)
            activity.binding.printSetupView.printOptionsLabel.setTextColor(Color.WHITE)
            activity.binding.printSetupViewR4.printOptionsLabel.setTextColor(Color.WHITE)
            activity.binding.screenLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_theme))
            activity.binding.printSetupViewR4.printerLayout.setBackgroundColor(Color.DKGRAY)
            activity.binding.printSetupViewR4.printOptionsLayout.setBackgroundColor(Color.DKGRAY)
            activity.binding.printSetupViewR4.copies.setBackgroundColor(Color.DKGRAY)
            activity.binding.printSetupViewR4.decrementCopyCountButton.setBackgroundColor(Color.DKGRAY)
            activity.binding.printSetupViewR4.incrementCopyCountButton.setBackgroundColor(Color.DKGRAY)
        }

        // Setup the default print options, if number of copies selected on selection screen, use this, otherwise default to one (1)
        activity.vxPrintOptions.copies = activity.intent.getIntExtra("printCopies", 1)
        // Zero becomes one and other values pass through. For example, no extra gives 1, an extra
        // of 0 gives 1, and 3 stays 3.
        if (activity.vxPrintOptions.copies == 0) activity.vxPrintOptions.copies = 1
        activity.formatCopyCount()

        // The bar stays hidden until showPrintProgress. Its spinner is tinted now, with the same
        // colour later used for the upload phase.
        activity.binding.printProgressBar.visibility = View.GONE
        activity.binding.printProgressBar.indeterminateDrawable
            .setColorFilter(
                ContextCompat.getColor(activity, R.color.progress_spinner),
                android.graphics.PorterDuff.Mode.SRC_IN
            )

        // Beacon scanning starts only when auto-scan is configured, nearby printers are enabled
        // and QR selection is off. In every other case the scanning layout is hidden.
        if (Config.getAutoScanNearbyPrinters() && VxOption.isNearbyPrintersEnabled(activity)
            && !VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection
        ) {
            // Without BLUETOOTH_SCAN, the scanning view is hidden and the activity's permission
            // request is started; scanning is not set up here in that case.
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                VxBeaconScanningView.hideLayout(activity)
                activity.requestLocationPermission()
            } else {
                // The no-argument Handler binds to the calling thread's looper, so setup must run
                // on the main thread. The scanning view is set up 500 ms later.
                Handler().postDelayed({ activity.setupBeaconScanningView() }, 500)
            }
        } else {
            VxBeaconScanningView.hideLayout(activity)
        }
        // setupRelease5 must run before checkForBusyDocument. The busy check may hide the print
        // button, and running setupRelease5 afterwards would make it visible again.
        setupRelease5()
        checkForBusyDocument()
        activity.binding.printButton.setOnTouchListener(ButtonTouchAnimation())
    }

    /**
     * Blocks printing while the document file is still being encrypted. It shows the circular
     * progress with an Exit button whose cancel goes to activity.progressCancelled, hides the
     * print button, and starts a BusyDocumentTimer given the session, the file URL and this
     * manager.
     */
    private fun checkForBusyDocument() {
        // Check to see if the document is being encrypted, disable if encryption is in progress
        val fileUrl: URL? = VxDocument.getFileFromDocumentObject(activity.document).toURI().toURL()
        val userSession = VxApplication.getUserSession()

        // The URL of the document's file is the key the session uses for its in-progress
        // encryption check.
        if (userSession.isEncryptionInProgress(fileUrl!!)) {
            activity.binding.circleProgress.setProgressText(activity.getString(R.string.EncryptingFile))
            activity.binding.circleProgress.reset()
            activity.binding.circleProgress.setButtonText(activity.getString(R.string.Exit))
            activity.binding.circleProgress.setButtonColor(
                ContextCompat.getColor(activity, R.color.gray)

            )
            activity.binding.circleProgress.setOnCancelListener {
                activity.progressCancelled()
            }
            activity.binding.circleProgress.show()
            activity.binding.printButton.visibility = View.GONE
            BusyDocumentTimer(userSession, fileUrl, this).start()
        }
    }

    /**
     * The print button is shown and the bottom arc hidden by default; RELEASE_5 swaps the two.
     * Both are set on every call, so no earlier state survives.
     */
    private fun setupRelease5() {
        // Only display for Release 5
        activity.binding.printButton.visibility = View.VISIBLE
        activity.binding.bottomArcView.visibility = View.GONE
        if (UserSession.getDisplayVersion() == UserSession.DisplayVersion.RELEASE_5) {
            activity.binding.printButton.visibility = View.GONE
            activity.binding.bottomArcView.visibility = View.VISIBLE
        }
    }

    /**
     * Stores the three objects before prepareFileForPrint runs, since that method and
     * issuePrintRequest read only these fields. Called only from processPrinterReturned, after the
     * server has answered for the printer.
     */
    private fun processPrintRequest(printer: VxPrinter, document: VxDocument, printOptions: VxPrintOptions) {
        this.printer = printer
        this.document = document
        this.printOptions = printOptions
        inputFile = VxDocument.getFileFromDocumentObject(document)
        prepareFileForPrint()
    }

    /**
     * Does nothing when no document was stored. Decryption is attempted only for the appstore and
     * hpadvance flavors.
     */
    private fun prepareFileForPrint() {
        try {
            if (document != null) {
                // Every other flavor uploads the document file unchanged and never creates a
                // SecureFile.
                if (BuildConfig.FLAVOR !in setOf("appstore", "hpadvance")) {
                    // Upload the file as is
                    printFile = inputFile
                    showPrintProgress()
                    issuePrintRequest()
                } else {
                    // Clear the temp directory
                    FileUtility.clearTempDirectory(activity)

                    secureFile = SecureFile()

                    // Check for file encryption
                    if (inputFile != null && secureFile!!.isEncrypted(inputFile!!)) {
                        // Decrypt the file before upload
                        activity.binding.printProgressBar.isIndeterminate = false
                        // The bar switches to a determinate 0 to 100 range for the decryption
                        // phase.
                        activity.binding.printProgressBar.min = 0
                        activity.binding.printProgressBar.max = 100
                        showPrintProgress()

                        Message.issue("PrintActivityManager - prepareFileForPrint - requestBrowse")

                        // Progress arrives as a fraction that is scaled and truncated. For
                        // example, 0.427 gives 42 and the label "PreparingFile - 42%" with the
                        // localized text. The completion callback then either uploads the
                        // decrypted file or restores the controls.
                        secureFile!!.requestBrowse(inputFile!!, { progress ->
                            val progressValue = (progress * 100).toInt()
                            activity.binding.printProgressBar.progress = progressValue
                            activity.binding.printProgressText.text =
                                "${activity.getString(R.string.PreparingFile)} - ${progressValue}%"
                        }) { result ->
                            result.onSuccess {
                                // The decrypted file, not inputFile, becomes the upload source.
                                printFile = it
                                // File decrypted, switch to the upload progress
                                activity.binding.printProgressBar.isIndeterminate = true
                                // The bar goes back to indeterminate, stretched to four times its
                                // height, to mark the change from the percentage phase to the
                                // upload phase.
                                activity.binding.printProgressBar.scaleY = 4f
                                activity.binding.printProgressBar.indeterminateDrawable
                                    .setColorFilter(
                                        ContextCompat.getColor(activity, R.color.progress_spinner),
                                        android.graphics.PorterDuff.Mode.SRC_IN
                                    )
                                activity.binding.printProgressText.text =
                                    activity.getString(R.string.Uploading)
                                // Upload starts only after decryption succeeded; on failure no
                                // request is made.
                                issuePrintRequest()
                            }
                            // A decryption failure is logged here and gives the controls back;
                            // requestBrowse has already posted the notification.
                            result.onFailure {
                                Message.issue("PrintActivityManager - prepareFileForPrint - requestBrowse - Decryption error : $it")
                                hidePrintProgress()
                            }
                        }
                    } else {
                        // An unencrypted file, or a null inputFile, goes straight to upload.
                        printFile = inputFile
                        // No decryption required
                        showPrintProgress()
                        activity.binding.printProgressBar.isIndeterminate = true
                        activity.binding.printProgressBar.scaleY = 4f
                        activity.binding.printProgressBar.indeterminateDrawable
                            .setColorFilter(
                                ContextCompat.getColor(activity, R.color.progress_spinner),
                                android.graphics.PorterDuff.Mode.SRC_IN
                            )
                        activity.binding.printProgressText.text =
                            activity.getString(R.string.Uploading)
                        issuePrintRequest()
                    }
                }
            }
        } catch (e: Exception) {
            Message.logException("prepareFileForPrint", "Exception during prepare for print", e)
            hidePrintProgress()
        }
    }

    /**
     * Builds the Upload from the fields stored by processPrintRequest and keeps the request on the
     * activity. If issue returns false, the controls come back at once. On success, nothing here
     * hides the progress display.
     */
    private fun issuePrintRequest() {
        // Issue the upload request
        activity.printRequest = VxRequest(Upload(printFile, printer, document, printOptions))
        if (!activity.printRequest.issue()) {
            hidePrintProgress()
        }
    }

    /**
     * The label reads Custom when any option has a selectedIndex other than 0, and Auto otherwise;
     * for example, indices 0, 2, 0 give Custom. The None check runs last, so a missing or empty
     * list shows None even after Auto was set.
     */
    fun updatePrintOptionDisplay() {
        VxTrace.issue(VxTrace.Type.LOCATION)
        Message.issue(Message.getCallerLocation())

        // Display "Custom" if any of the options have been set to a value other then index zero
        var optionsSelected = false
        if (activity.vxPrintOptions != null && activity.vxPrintOptions.optionList != null) {
            for (optionItem in activity.vxPrintOptions.optionList) {
                if (optionItem.selectedIndex != 0) {
                    optionsSelected = true
                    break
                }
            }
        }
        if (optionsSelected) {
            printSetupView?.setPrintOptionsSelected(activity.getString(R.string.Custom))
        } else {
            printSetupView?.setPrintOptionsSelected(activity.getString(R.string.Auto))
        }

        // Reloading here lets a changed color or orientation option, both read by loadDocPreview,
        // take effect on the preview.
        loadDocPreview()

        // Display no options if there are no options to select
        if (activity.vxPrintOptions == null
            || activity.vxPrintOptions.optionList == null
            || activity.vxPrintOptions.optionList.isEmpty()
        ) {
            printSetupView?.setPrintOptionsSelected(activity.getString(R.string.None))
        }
    }

    /**
     * Shows a rename dialog prefilled with the document name. A confirmed name is trimmed,
     * rejected when empty, and renamed on disk within the document's directory.
     */
    fun promptFileRename() {
        // The dialog view is inflated with no parent; the builder attaches it through setView.
        val view = activity.layoutInflater.inflate(R.layout.dialog_document_rename, null)
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.RenameDocument)
            .setPositiveButton(R.string.OK) { dialog, _ ->
                val documentNameTextBox = (dialog as AlertDialog).findViewById<EditText>(R.id.document_name)
                // The text box is looked up on the shown dialog. If it cannot be found, pressing
                // OK does nothing.
                if (documentNameTextBox != null) {
                    // Trimming drops every character up to and including the space at both ends.
                    // For example, "  report.pdf \n" becomes "report.pdf".
                    val newName = documentNameTextBox.text.toString().trim { it <= ' ' }
                    if (newName.isEmpty()) {
                        Toast.makeText(activity, R.string.InvalidDocumentName, Toast.LENGTH_LONG)
                            .show()
                        return@setPositiveButton
                    }
                    // Both files sit in the document's directory, so the rename never moves the
                    // file. The new name is taken as typed, and its extension is what
                    // docPreviewTapped later uses to pick a MIME type.
                    val oldFile = VxFile(
                        VxDocument.getFileDirectoryFromVxDocument(activity.document),
                        activity.document.name
                    )
                    val newFile = VxFile(
                        VxDocument.getFileDirectoryFromVxDocument(activity.document),
                        newName
                    )
                    if (!oldFile.renameTo(newFile)) {
                        // Failed to rename the file; the document keeps its name
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.ErrorRenaming),
                            Toast.LENGTH_LONG
                        ).show()
                        return@setPositiveButton
                    }
                    // The header and the document object change only after the file rename
                    // succeeded, so the shown name matches the file on disk.
                    docInfoHeader?.setDocumentName(newName)
                    activity.document.name = newName
                }
            }
            .setNegativeButton(R.string.Cancel, null)
            .setView(view)
        // Prefills the field and places the cursor at the end of the text before the dialog is
        // shown.
        val documentNameTextBox = view.findViewById<EditText>(R.id.document_name)!!
        documentNameTextBox.setText(activity.document.name)
        documentNameTextBox.requestFocus()
        documentNameTextBox.setSelection(documentNameTextBox.text.toString().length)
        builder.show()
    }

    /**
     * Asks the server for the current state of activity.vxPrinter, for display only. Both flags
     * are cleared first, so processPrinterReturned takes its option-refresh branch. The MCONOPTS
     * list type is used only when the session has a printer list and VxMconOpts.MCONOPTS_AVAIABLE
     * is set.
     */
    fun retrieveRecentPrinterStatus() {
        // Reset the boolean flags
        activity.verifyingPrinter = false
        activity.retrieveSelectedPrinter = false

        if (!Config.getShowPrinterStatus()) {
            printSetupView?.hidePrintStatus()
        }

        // Issue the printer request, with the MConOpts when the printer list is available
        val request: VxRequest
        if (!activity.verifyingPrinter
            && VxApplication.getUserSession().isMxPrinterListAvailable()
            && VxMconOpts.MCONOPTS_AVAIABLE
        ) {
            request = VxRequest(
                MxPrinter(
                    VxPrinter.ListType.MCONOPTS, VxPrinter.Type.NORMAL,
                    activity.vxPrinter
                )
            )
        } else {
            // Issue the basic printer request
            request = VxRequest(
                MxPrinter(
                    VxPrinter.ListType.BASIC, VxPrinter.Type.NORMAL,
                    activity.vxPrinter
                )
            )
        }
        // PPQ-only mode tags this request the same way as the QR lookup.
        if (VxApplication.getUserSession().mxSysInfo.directPrintToOnlyPpq) {
            (request.requestObject as MxPrinter).deviceProperty = VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue()
        }
        // verifyPrinter sets printRequested and verifyingPrinter. A status reply arriving
        // afterwards would reach the print branch of processPrinterReturned and start a second
        // upload, so it is dropped. The flag is cleared, so only the first such reply is dropped.
        request.requestResponseCallback = RequestResponseCallback { request: VxRequest?, vxResponse: VxResponse ->

            // Ignore the response once a print has been requested
            if (activity.printRequested) {
                Message.issue("IGNORING retrieveRecentPrinterStatus Response")
                activity.printRequested = false
                return@RequestResponseCallback
            }

            // Return most recent printer
            if (vxResponse.item == null) {
                Message.issue("Request response object not returned")
                return@RequestResponseCallback
            }
            if (vxResponse.item !is VxPrinter) {
                Message.issue("Invalid request response object type")
                return@RequestResponseCallback
            }
            // The type check above guarantees a VxPrinter here.
            processPrinterReturned(request, vxResponse.item as VxPrinter)
        }
        if (!request.issue()) {
            // A request that could not be sent is only logged; the status icon keeps its previous
            // state.
            Message.issue("retrieveRecentPrinterStatus request FAILED for " + activity.vxPrinter.name)
        }
    }

    /**
     * With QR selection enabled, the current printer is cleared and the scanner is opened for
     * PUSH_PRINTER use, with its result handled by qrCodeScan. Otherwise the recent printer list
     * opens.
     */
    fun routeToSelectPrinter() {
        // Remove any printer status notification layouts
        printSetupView?.removePrinterErrorLayout()

        if (VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection) {
            // With the printer cleared, verifyPrinter asks the user to select a printer until a
            // scan result sets a new one.
            activity.vxPrinter = null
            printSetupView?.setSelectedPrinter(activity.getString(R.string.SelectPrinter))
            val intent = Intent(activity, QRCodeActivity::class.java)
            intent.putExtra(
                "QrCodeScanUsage",
                QRCodeActivity.QrCodeScanUsage.PUSH_PRINTER.ordinal
            )
            qrCodeScan.launch(intent)
        } else {
            // Display the recent printer list
            routeToSelectPrinter(VxPrinterListActivity.ListType.RECENT)
        }
    }

    /**
     * Stops any beacon scan and refuses when the printer list is unavailable. Otherwise it opens
     * the list screen, whose result goes to selectPrinterLauncher.
     */
    private fun routeToSelectPrinter(listType: VxPrinterListActivity.ListType) {
        // Remove any printer status notification layouts
        printSetupView?.removePrinterErrorLayout()

        // stop beacon scanning
        if (activity.beaconScanningView != null) {
            activity.beaconScanningView.stopScanning()
        }


        // Display message if printer list is unavailable
        if (VxTrid.getTrid(VxTrid.Type.PRINTER_LIST_6).bestVersion == -1) {
            // A bestVersion of -1 for PRINTER_LIST_6 is what this code takes as "no list". The
            // list screen is then not opened.
            activity.vxNotificationView = VxNotificationView.show(
                activity, activity.getString(R.string.PrinterListUnavailable), "",
                activity.vxNotificationView
            )
            return
        }

        val intent = Intent(activity, VxPrinterListActivity::class.java)
        intent.putExtra("selectionList", true)
        intent.putExtra("printerType", VxPrinter.Type.NORMAL)
        intent.putExtra("displayType", VxFloorPlanLocation.SelectionType.SELECT)
        intent.putExtra("displayedList", listType)
        // Printers converted from beacons are added only when the scanning view has a non-empty
        // source list.
        if (activity.beaconScanningView != null && activity.beaconScanningView.sourceBeaconList != null) {
            val beaconList = activity.beaconScanningView.sourceBeaconList
            if (beaconList != null && beaconList.size > 0) {
                intent.putExtra(
                    "printerList",
                    VxBeacon.convertBeaconListToPrinter(activity.beaconScanningView.sourceBeaconList)
                )
            }
        }
        selectPrinterLauncher.launch(intent)
    }

    /**
     * Stops any beacon scan, then requires a non-empty option list, or else posts a NoPrintOptions
     * notice. The chosen options come back through selectPrintOptionsLauncher.
     */
    fun routeToPrintOptions() {
        // stop beacon scanning
        if (activity.beaconScanningView != null) {
            activity.beaconScanningView.stopScanning()
        }

        // Display an error message if the print options have not yet been retrieved
        val vxPrintOptions = activity.vxPrintOptions
        if (vxPrintOptions == null
            || vxPrintOptions.optionList == null
            || vxPrintOptions.optionList.isEmpty()
        ) {
            VxNotificationView.post(activity.resources.getString(R.string.NoPrintOptions), "")
            return
        }
        val intent = Intent(activity, PrintOptionsActivity::class.java)
        intent.putExtra("mxPrintOptions", activity.vxPrintOptions)
        selectPrintOptionsLauncher.launch(intent)
    }

    /**
     * Starts a print by checking network, session, printer and printer list in that order; each
     * failure shows a notification and stops. It then sets verifyingPrinter and asks the server
     * for the printer, and the reply goes to processPrinterReturned and on into printing. No
     * progress is shown until prepareFileForPrint runs.
     */
    fun verifyPrinter() {
        // Set a flag indicating a print has been requested
        activity.printRequested = true

        // Only attempt to update the print server if a session exists
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing ConnectivityManager or active network leaves networkCapabilities null, which
        // is treated as offline.
        val network = connectivityManager?.activeNetwork
        val networkCapabilities = connectivityManager?.getNetworkCapabilities(network)

        // Is the network there
        if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // Network exists
            // Check for a valid session
            if (VxApplication.getUserSession().sessionId == null
                || VxApplication.getUserSession().sessionId!!.isEmpty()
            ) {
                // No session established, exit
                activity.vxNotificationView = VxNotificationView.show(
                    activity,
                    activity.resources.getString(R.string.SessionNotEst),
                    null,
                    activity.vxNotificationView
                )
                // Like each early return below, this leaves printRequested true, so the next
                // status reply from retrieveRecentPrinterStatus is dropped.
                return
            }
        } else {
            // Display offline message to the user
            activity.vxNotificationView = VxNotificationView.show(
                activity,
                activity.resources.getString(R.string.Offline),
                null,
                activity.vxNotificationView
            )
            return
        }

        // A printer must be selected
        if (activity.vxPrinter == null || activity.vxPrinter.name.isEmpty() ) {
            // An unset or unnamed printer also marks the printer row with the error layout, which
            // routeToSelectPrinter removes.
            activity.vxNotificationView = VxNotificationView.show(
                activity,
                activity.resources.getString(R.string.SelectPrinter),
                null,
                activity.vxNotificationView
            )
            printSetupView?.addPrinterErrorLayout()
            return
        }

        // Display an error message if the printer list is unavailable
        if (VxTrid.getTrid(VxTrid.Type.PRINTER_LIST_6).bestVersion == -1) {
            // Same -1 check as routeToSelectPrinter, but with a PrintUnavailable message.
            activity.vxNotificationView = VxNotificationView.show(
                activity, activity.resources.getString(R.string.PrintUnavailable),
                null, activity.vxNotificationView
            )
            return
        }

        // Issue the printer request to query current status.
        // Set a toggle, indicating the client is verifying the printer.
        activity.verifyingPrinter = true
        // A BASIC request for the selected printer, adjusted below for guest logins and PPQ-only
        // mode.
        val verifyRequest = VxRequest(
            MxPrinter(
                VxPrinter.ListType.BASIC, VxPrinter.Type.NORMAL,
                activity.vxPrinter
            )
        )
        // Guest logins switch the request to the CUSTOM list type and set vpsxra and vsvxra to the
        // fixed strings shown.
        if (Config.getGuestLogin()) {
            (verifyRequest.requestObject as MxPrinter).listType = VxPrinter.ListType.CUSTOM
            (verifyRequest.requestObject as MxPrinter).vpsxra = "GUESTMFP"
            (verifyRequest.requestObject as MxPrinter).vsvxra = "LRSQURL DEVPROP"
        }
        if (VxApplication.getUserSession().mxSysInfo.directPrintToOnlyPpq) {
            (verifyRequest.requestObject as MxPrinter).deviceProperty = VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue()
        }
        verifyRequest.requestResponseCallback = RequestResponseCallback { request: VxRequest?, vxResponse: VxResponse ->
            // Display the selected Printer information
            if (vxResponse.item == null) {
                Message.issue("Request response object not returned")
                return@RequestResponseCallback
            }
            if (vxResponse.item !is VxPrinter) {
                Message.issue("Invalid request response object type")
                return@RequestResponseCallback
            }
            processPrinterReturned(request, vxResponse.item as VxPrinter)
        }
        // verifyingPrinter stays true after the reply; only retrieveRecentPrinterStatus and setup
        // reset it.
        verifyRequest.issue()
    }

    /**
     * Locks the header, printer, options and copy controls while a print is in progress, and turns
     * the print button into Cancel. The tint list makes the enabled button red and the disabled
     * one blue.
     */
    private fun showPrintProgress() {
        // Disable prompts for selections while converting the file and uploading
        docInfoHeader?.setDocumentLayoutClickable(false)
        printSetupView?.setPrinterLayoutClickable(false)
        printSetupView?.setPrintOptionsLayoutClickable(false)
        printSetupView?.setDecrementCopyCountButton(false)
        printSetupView?.setIncrementCopyCountButton(false)

        // Change the background color of the print button to red to display a cancel option
        activity.binding.printButton.setText(R.string.Cancel)
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled)
            ),
            intArrayOf(
                ContextCompat.getColor(activity, R.color.red),
                ContextCompat.getColor(activity, R.color.blue)
            )
        )
        ViewCompat.setBackgroundTintList(activity.binding.printButton, colorStateList)

        // Show the progress bar
        activity.binding.printProgressBar.visibility = View.VISIBLE
    }

    /**
     * Reverses the lockout of showPrintProgress and clears activity.printRequest. Called when the
     * print chain stops, for example on a guest-code fault, a decryption error or an upload
     * request that could not be issued.
     */
    fun hidePrintProgress() {
        // Enable prompts for selections once the file is uploaded to the server
        docInfoHeader?.setDocumentLayoutClickable(true)
        printSetupView?.setPrinterLayoutClickable(true)
        printSetupView?.setPrintOptionsLayoutClickable(true)
        printSetupView?.setDecrementCopyCountButton(true)
        printSetupView?.setIncrementCopyCountButton(true)

        // Reset the text of the button to Print
        activity.binding.printButton.setText(R.string.Print)
        activity.printRequest = null

        // Dismiss the progress bar
        activity.binding.printProgressBar.visibility = View.GONE
    }

    /**
     * Handles a printer reply from both verifyPrinter and retrieveRecentPrinterStatus. It accepts
     * the reply only when it names the printer currently selected, then updates the display.
     * verifyingPrinter then decides between starting the print and rebuilding the option list from
     * the reply's mconOptions.
     */
    private fun processPrinterReturned(vxRequest: VxRequest?, returnedPrinter: VxPrinter?) {

        // Trace the Request
        if (vxRequest != null) {
            VxTrace.issue(VxTrace.Type.STRING, "vxRequest.vxTridType", vxRequest.vxTridType.trid)
        }

        // A null printer ends a pending print by restoring the controls.
        if (returnedPrinter == null) {
            hidePrintProgress()
            return
        }
        // Trace the Printer
        VxTrace.issue(VxTrace.Type.STRING, "name", activity.vxPrinter.name)
        VxTrace.issue(VxTrace.Type.STRING, "vpsid", activity.vxPrinter.vpsid)

        // A missing document stops both branches: the controls are restored and DocumentNotFound
        // is shown.
        if (activity.document == null) {
            hidePrintProgress()
            activity.vxNotificationView = VxNotificationView.show(
                activity, activity.resources.getString(R.string.DocumentNotFound),
                null, activity.vxNotificationView
            )
            return
        }

        // Set the new printer if it matches the original selection
        if ((activity.vxPrinter.name.equals(returnedPrinter.name, ignoreCase = true)) || (!TextUtils.isEmpty(activity.vxPrinter.vpsid) && activity.vxPrinter.vpsid.equals(returnedPrinter.vpsid, ignoreCase = true))) {
            // Store the returned printer
            activity.userSelectedPrinter = false
            // A match is by name ignoring case, or by a non-empty vpsid ignoring case; for
            // example, a selected "lab-2" and a returned "LAB-2" match. On a match, the reply
            // replaces the selected printer and userSelectedPrinter is cleared.
            activity.vxPrinter = returnedPrinter
        } else {
            // Hide the progress indicator
            printSetupView?.setPrintIcon(0, 0)
            // A mismatched reply clears the status icon and any pending print. The warning is
            // skipped when userSelectedPrinter is set, which the launcher callbacks in init do
            // after a user pick.
            hidePrintProgress()
            // Notify the user an invalid printer was returned
            if (!activity.userSelectedPrinter && activity.vxPrinter != null && activity.vxPrinter.name.isNotEmpty()) {
                activity.vxNotificationView = VxNotificationView.show(
                    activity,
                    activity.resources.getString(R.string.InvalidPrinterSelected), null,
                    activity.vxNotificationView
                )
            }
            // Reset the user selection flag
            activity.userSelectedPrinter = false
            return
        }
        // Display the printer details
        printSetupView?.setSelectedPrinter(activity.vxPrinter.name)
        // Update the display for the print status icon
        printSetupView?.setPrintIcon(
            activity.vxPrinter.getPrinterStatusColor().getValue(),
            activity.vxPrinter.getPrinterStatusImage()
        )
        updatePrintOptionDisplay()
        // Check if printer returned is a PPQ and the client is a guest login
        if (activity.verifyingPrinter) {
            // Parse the printer device properties
            val propertiesText = activity.vxPrinter.properties
            // Empty properties text counts as NONE instead of being parsed.
            val properties = if (propertiesText.isEmpty()) VxPrinter.DeviceProperty.NONE.getValue() else Integer.parseInt(propertiesText)
            // For a guest on a PPQ that reports a guestMFP value, a release code is fetched first,
            // and printing starts only from its reply. Every other verified printer prints at
            // once.
            if (Config.getGuestLogin() && ((properties and VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue()) == VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue()) && !TextUtils.isEmpty(
                    activity.vxPrinter.guestMFP
                )
            ) {
                // The guest id, printer name and vpsid go into the GuestMfpCode request.
                val guestReq = VxRequest(GuestMfpCode())
                (guestReq.requestObject as GuestMfpCode).guestId = Config.getGuestId()
                (guestReq.requestObject as GuestMfpCode).printerName = activity.vxPrinter.name
                (guestReq.requestObject as GuestMfpCode).vpsid = activity.vxPrinter.vpsid
                guestReq.requestResponseCallback = RequestResponseCallback { _: VxRequest?, response: VxResponse ->
                    // Check for common faults
                    if (response.vxFaultItem != null && response.vxFaultItem!!.faultString.isNotEmpty()) {
                        // A reply with a fault string ends the print without storing a release
                        // code.
                        hidePrintProgress()
                        return@RequestResponseCallback
                    }

                    // Store the release code
                    guestReleaseCode = (guestReq.requestObject as GuestMfpCode).code

                    // The release code was read back from the request object, not from the
                    // response. The guest printer name is saved to Config before printing starts.
                    Config.setGuestPrinterName(activity.vxPrinter.name)
                    Config.save(activity)
                    processPrintRequest(activity.vxPrinter, activity.document, activity.vxPrintOptions)
                }
                guestReq.issue()
            } else {
                // Non-guest logins, and printers that are not a PPQ with a guestMFP value, print
                // right away with the activity's document and options.
                processPrintRequest(activity.vxPrinter, activity.document, activity.vxPrintOptions)
            }
        } else {
            // In the status branch, the reply's mconOptions rebuild the option list.
            activity.vxPrinter.mconOptions = returnedPrinter.mconOptions
            activity.vxPrintOptions.buildOptionsList(activity, returnedPrinter.mconOptions, returnedPrinter)
            // Together with the call above, this refreshes the label and preview twice on this
            // branch.
            updatePrintOptionDisplay()
        }
    }

    /**
     * Rebuilds the preview from scratch on each call. All preview views are hidden first, and
     * encrypted files get no preview. For non-RELEASE_3 displays, the file extension picks a web
     * view for txt, a paged bitmap list for pdf, an image for jpg, jpeg and png, and a text label
     * otherwise.
     */
    fun loadDocPreview() {
        VxTrace.issue(VxTrace.Type.LOCATION)
        Message.issue(Message.getCallerLocation())

        // Hide views prior to loading content on a background thread
        activity.binding.docPreviewWeb.visibility = View.GONE
        activity.binding.docPreviewImage.visibility = View.GONE
        activity.binding.pdfView.visibility = View.GONE
        activity.binding.docPreviewText.visibility = View.GONE
        activity.binding.progressBar.visibility = View.GONE

        // Encrypted files, or a failure while checking, leave every preview view hidden.
        val fileDocument = VxDocument.getFileFromDocumentObject(activity.document)
        val secureFile = SecureFile()
        try {
            if (secureFile.isEncrypted(fileDocument)) {
                Message.issue("PrintActivityManager - loadDocPreview - Ignore preview for encrypted file")
                return
            }
        } catch (e: Exception) {
            Message.issue("PrintActivityManager - loadDocPreview - Exception in isEncrypted: ${e.message}")
            return
        }

        if (UserSession.getDisplayVersion() != UserSession.DisplayVersion.RELEASE_3) {
            // A new touch listener is set on each call.
            val gestureListener: VxOnTouchListener = DocPreviewListener(this, activity)
            activity.binding.docPreviewView.setOnTouchListener(gestureListener)

            var fileUrl: URL? = null
            try {
                // A failed URL conversion is swallowed; it leads to an empty extension below,
                // which hides the preview.
                fileUrl = fileDocument.toURI().toURL()
            } catch (e: Exception) {
            }

            // The extension is the text after the last dot of the URL. For example,
            // ".../report.PDF" gives "PDF", which the comparisons below match regardless of case.
            // A name ending in a dot gives an empty extension.
            val extension: String = if (fileUrl != null) {
                fileUrl.toString().substring(fileUrl.toString().lastIndexOf(".") + 1)
            } else {
                ""
            }
            Message.issue("loadDocPreview : extension - $extension")
            if (extension.isEmpty()) {
                activity.binding.docPreviewView.visibility = View.GONE
                return
            }
            // The preview is grayscale unless the color option's saved value at the selected index
            // is "yes". For example, saveValues no, yes with selectedIndex 1 gives color. Without
            // a color option the preview stays gray.
            var grayscale = true
            // Check settings for the Document Preview
            if (activity.vxPrintOptions != null) {
                var index = VxPrintOptions.indexForOption(activity.vxPrintOptions.optionList, "color")
                if (index != -1) {
                    val color = activity.vxPrintOptions.optionList[index]
                    grayscale = !color.saveValues[color.selectedIndex].equals("yes", ignoreCase = true)
                }
                // landscape is only ever set to true here; the pdf branch later overwrites it per
                // page.
                index = VxPrintOptions.indexForOption(activity.vxPrintOptions.optionList, "orientation")
                if (index != -1) {
                    val orientation = activity.vxPrintOptions.optionList[index]
                    if (orientation.saveValues[orientation.selectedIndex].equals(
                            "landscape",
                            ignoreCase = true
                        )
                    ) activity.landscape = true
                }
            }
            // Text files load straight from their file URL, which needs allowFileAccess.
            // JavaScript and caching are off, zoom and scroll bars are disabled, and long presses
            // are swallowed.
            if (extension.equals("txt", ignoreCase = true)) {
                // Configure view prior to preview document
                activity.binding.docPreviewWeb.visibility = View.VISIBLE
                activity.binding.docPreviewWeb.settings.loadWithOverviewMode = true
                activity.binding.docPreviewWeb.settings.useWideViewPort = true
                activity.binding.docPreviewWeb.settings.displayZoomControls = false
                activity.binding.docPreviewWeb.settings.allowFileAccess = true
                activity.binding.docPreviewWeb.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                activity.binding.docPreviewWeb.settings.javaScriptEnabled = false
                activity.binding.docPreviewWeb.setInitialScale(1)
                activity.binding.docPreviewWeb.isHorizontalScrollBarEnabled = false
                activity.binding.docPreviewWeb.isVerticalScrollBarEnabled = false
                activity.binding.docPreviewWeb.settings.setSupportZoom(false)
                activity.binding.docPreviewWeb.isLongClickable = false
                activity.binding.docPreviewWeb.setOnLongClickListener { true }
                // A touch-down opens the file through docPreviewTapped. Returning true only for
                // moves consumes them, so the web view does not scroll.
                activity.binding.docPreviewWeb.setOnTouchListener { _: View?, event: MotionEvent ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        docPreviewTapped()
                    }
                    event.action == MotionEvent.ACTION_MOVE
                }
                // fileUrl is non-null here, since a null URL gave an empty extension and returned
                // above.
                activity.binding.docPreviewWeb.loadUrl(fileUrl.toString())
            } else if (extension.equals("pdf", ignoreCase = true)) {
                // Issue the conversion on a background thread as it can be an expensive operation
                val bitmaps: MutableList<Bitmap> = ArrayList()
                // A one-thread scheduled pool runs the whole render off the main thread with zero
                // delay.
                val service = Executors.newScheduledThreadPool(1)
                val mainHandler = Handler(Looper.getMainLooper())
                activity.binding.progressBar.visibility = View.VISIBLE
                service.schedule(Callable {
                    Message.issue("Start PDF - Background")

                    // remove the landscape and paper size options from the option list, on the
                    // main thread, which reads and rebuilds that list
                    mainHandler.post {
                        // This removal is posted to the main thread and runs while the render
                        // continues; the render does not wait for it.
                        if (activity.vxPrintOptions.optionList != null) {
                            val optionsToRemove: MutableList<VxMconOpts> = ArrayList()
                            for (option in activity.vxPrintOptions.optionList) {
                                if (option.keyword.equals("orientation", ignoreCase = true)
                                    || option.keyword.equals("papersize", ignoreCase = true)) optionsToRemove.add(
                                    option
                                )
                            }
                            activity.vxPrintOptions.optionList.removeAll(optionsToRemove)
                        }
                    }
                    try {
                        // Reset before the page widths are compared.
                        activity.mixedLayout = false
                        val renderer = PdfRenderer(
                            ParcelFileDescriptor.open(
                                fileDocument,
                                ParcelFileDescriptor.MODE_READ_ONLY
                            )
                        )
                        var lastPageWidth = 0
                        for (pageIndex in 0 until renderer.pageCount) {
                            // Each page sets landscape from its width, with 792 or more counting
                            // as landscape, so the last rendered page decides. For example, widths
                            // 600 then 800 end with landscape true. Any width differing from the
                            // first page's sets mixedLayout.
                            val page = renderer.openPage(pageIndex)
                            // Determine the orientation of each page
                            activity.landscape = page.width >= 792
                            if (lastPageWidth == 0) lastPageWidth = page.width
                            else if (lastPageWidth != page.width) activity.mixedLayout = true
                            // Page width and height go through VxImage.convertDpToPixels to size
                            // the ARGB_8888 bitmap the page is drawn into.
                            var output = Bitmap.createBitmap(
                                VxImage.convertDpToPixels(activity, page.width).toInt(),
                                VxImage.convertDpToPixels(activity, page.height).toInt(),
                                Bitmap.Config.ARGB_8888
                            )
                            page.render(output, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            if (grayscale) {
                                output = VxColor.toGrayscale(output)
                            }
                            bitmaps.add(output)
                            page.close()
                            // The check follows the add, so indices 0 to 5 are rendered: at most
                            // six pages. For example, a ten-page file previews six.
                            if (pageIndex >= 5) break
                        }
                        renderer.close()
                    } catch (e: Exception) {
                        // A render error is printed and swallowed. The main-thread post below
                        // still runs with whatever pages were collected, possibly none.
                        e.printStackTrace()
                    }
                    Message.issue("End PDF - Background")
                    // Sizes are in dp: 160 by 210 by default, 210 by 160 for a landscape file
                    // whose page widths all match, and 210 by 210 when page widths differ.
                    mainHandler.post {
                        Message.issue("PDF - onPostExecute")
                        // Default to 160dp wide by 210dp high
                        activity.binding.progressBar.visibility = View.GONE
                        activity.binding.pdfView.visibility = View.VISIBLE
                        var layoutParams = activity.binding.pdfView.layoutParams
                        layoutParams.width = VxFormat.convertDpToPixels(activity, 160).toInt()
                        layoutParams.height = VxFormat.convertDpToPixels(activity, 210).toInt()
                        activity.binding.pdfView.layoutParams = layoutParams
                        if (activity.landscape && !activity.mixedLayout) {
                            layoutParams = activity.binding.pdfView.layoutParams
                            layoutParams.width = VxFormat.convertDpToPixels(activity, 210).toInt()
                            layoutParams.height = VxFormat.convertDpToPixels(activity, 160).toInt()
                            activity.binding.pdfView.layoutParams = layoutParams
                        }
                        else if (activity.mixedLayout) {
                            layoutParams = activity.binding.pdfView.layoutParams
                            layoutParams.width = VxFormat.convertDpToPixels(activity, 210).toInt()
                            layoutParams.height = VxFormat.convertDpToPixels(activity, 210).toInt()
                            activity.binding.pdfView.layoutParams = layoutParams
                        }

                        // A new adapter and a new horizontal layout manager are set on every load.
                        activity.docPreviewAdapter = DocPreviewAdapter(activity, this, bitmaps)
                        activity.binding.pdfView.setHasFixedSize(true)
                        val layoutManager =
                            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                        activity.binding.pdfView.layoutManager = layoutManager
                        activity.binding.pdfView.adapter = activity.docPreviewAdapter

                        // Setup the slider display decoration and ensure it isn't already added.
                        if (!activity.pdfDecorationAdded) {

                            // Flag the existence of the decoration
                            activity.pdfDecorationAdded = true
                            // Guarded by pdfDecorationAdded because this runs on every load, and a
                            // second PagerDecoration would stack.
                            // LinearSnapHelper.attachToRecyclerView also throws
                            // IllegalStateException when the view already has a different fling
                            // listener; the empty catch absorbs that.
                            activity.binding.pdfView.addItemDecoration(PagerDecoration())

                            // Make the RecyclerView snap
                            try {
                                LinearSnapHelper().attachToRecyclerView(activity.binding.pdfView)
                            } catch (e: Exception) {
                            }
                        }
                    }
                    ""
                }, 0L, TimeUnit.MILLISECONDS)
                // The scheduled render still runs; the pool's thread then ends.
                service.shutdown()
            } else if (extension.equals("jpg", ignoreCase = true) || extension.equals("jpeg", ignoreCase = true) || extension.equals("png", ignoreCase = true)) {
                // The full-size image is decoded on the calling thread. A file that cannot be
                // decoded hides the image view.
                activity.binding.docPreviewImage.visibility = View.VISIBLE

                // Decode the document image for document preview
                val documentImage = BitmapFactory.decodeFile(fileDocument.absolutePath)
                if (documentImage == null) {
                    activity.binding.docPreviewImage.visibility = View.GONE
                    return
                }
                // Grayscale follows the same color-option rule as the pdf pages.
                if (grayscale) activity.binding.docPreviewImage.setImageBitmap(VxColor.toGrayscale(documentImage)) else activity.binding.docPreviewImage.setImageBitmap(
                    documentImage
                )
            } else {
                // Any other extension shows only the extension text, for example "docx".
                activity.binding.docPreviewText.visibility = View.VISIBLE
                activity.binding.docPreviewText.text = extension
            }
        }
    }

    fun docPreviewTapped() {
        Message.issue("PrintActivity : docPreviewTapped")
        val file = VxDocument.getFileFromDocumentObject(activity.document)
        val name = activity.document.name
        val nameParts = name.split(".".toRegex()).dropLastWhile { it.isEmpty() }
        val fileExtension = nameParts[nameParts.size - 1]
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        val mime = mimeType ?: "*/*"
        try {
            VxFile.viewFile(activity, file, mime)
        } catch (e: Exception) {
            VxFile.viewFile(activity, file, "*/*")
        }
    }

}
