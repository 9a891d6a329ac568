/*
 * Runs a camera screen that reads one QR code and hands its text back to the calling activity,
 * with the result code and extras depending on what happened. onMAMCreate reads the scan purpose
 * from the intent, picks a camera, optionally loads a selectable printer list, then either starts
 * scanning or asks for camera permission. setupCamera feeds preview frames to an ML Kit scanner;
 * the first hit stops the camera, animates the scan box onto the code and finishes a second later.
 * Resume and pause register and unregister three broadcast receivers as a pair. Tapping a listed
 * printer returns that printer instead of a scan.
 */
package com.prilavio.vpsxprint.screens

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.camera.CameraSourceConfig
import com.google.mlkit.vision.camera.CameraXSource
import com.google.mlkit.vision.camera.DetectionTaskCallback
import com.google.mlkit.vision.common.InputImage
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.Utilities
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityQrCodeReaderBinding
import com.prilavio.vpsxprint.databinding.RowQrcodePrinterListBinding
import com.prilavio.vpsxprint.objects.VxPrinter
import com.prilavio.vpsxprint.requests.MxPrinterList
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.requests.VxResponse
import com.prilavio.vpsxprint.screens.views.OffsetDecoration
import com.prilavio.vpsxprint.screens.views.VxImage
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity

class QRCodeActivity : MAMAppCompatActivity() {

    /**
     * Scan purpose passed by the caller as an ordinal int under the "QrCodeScanUsage" extra.
     */
    enum class QrCodeScanUsage {
        MX_URL,
        PUSH_PRINTER,
        PULL_PRINTER;

        companion object {
            /**
             * Maps an ordinal back to its entry, e.g. 1 gives PUSH_PRINTER; a value with no entry,
             * such as 5, gives null rather than a default.
             */
            fun fromInt(value: Int): QrCodeScanUsage? {
                return entries.find { it.ordinal == value }
            }
        }
    }
    private var messageNotifyReceiver: BroadcastReceiver? = null
    private var vxNotificationView: VxNotificationView? = null
    private var managedConfigReceiver: BroadcastReceiver? = null
    private var barcodeScanner: BarcodeScanner? = null
    private var cameraSource: CameraXSource? = null
    private lateinit var binding: ActivityQrCodeReaderBinding
    /**
     * Holds a CameraSourceConfig facing constant; it is set in onMAMCreate before setupCamera
     * reads it, so the initial 0 is never used for a camera.
     */
    private var cameraFacing: Int = 0
    /**
     * Set to this in onMAMCreate and dereferenced with !! in the permission, camera and resume
     * paths, so those must run after creation.
     */
    private var activity: Activity? = null
    private var qrCodeUsage: QrCodeScanUsage? = null
    private var mListAdapter: PrinterListAdapter? = null
    /**
     * Accumulates every printer returned by retrievePrinters; the adapter is handed this same
     * list.
     */
    private var printerList: MutableList<VxPrinter>? = null

    override fun onMAMCreate(savedInstanceState: Bundle?) {

        super.onMAMCreate(savedInstanceState)
        binding = ActivityQrCodeReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        VxInitialize.initializeActivity(this)
        VxInitialize.initializeLayout(this)
        this.activity = this

        try {
            // A missing extra defaults to 0, i.e. MX_URL; an unknown ordinal leaves qrCodeUsage
            // null, since fromInt returns null instead of throwing and the catch does not run.
            val usageInt = intent.getIntExtra("QrCodeScanUsage", 0)
            qrCodeUsage = QrCodeScanUsage.fromInt(usageInt)
        } catch (e: Exception) {
            qrCodeUsage = QrCodeScanUsage.MX_URL
        }

        // The rear camera is preferred; with neither camera the dialog is shown, the screen is
        // closed and the return skips the list, toolbar and camera setup below.
        if (Utilities.isRearFacingCameraAvailable()) {
            // Rear facing camera
            cameraFacing = CameraSourceConfig.CAMERA_FACING_BACK
        } else if (Utilities.isFrontFacingCameraAvailable()) {
            // Front facing camera
            cameraFacing = CameraSourceConfig.CAMERA_FACING_FRONT
        } else {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.CameraNotFound)
                .setPositiveButton(R.string.OK, null)
                .show()
            onBackPressed()
            return
        }

        binding.listView.visibility = View.GONE
        // The printer list is built only for PUSH_PRINTER scans when the session's system info
        // enables QR code printer selection; in every other case listView stays hidden.
        if (qrCodeUsage == QrCodeScanUsage.PUSH_PRINTER &&
            VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection) {
            binding.printerList.setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(this)
            binding.printerList.layoutManager = layoutManager
            // The adapter is created once and reused; printers arrive later through
            // retrievePrinters' callback.
            if (mListAdapter == null) {
                mListAdapter = PrinterListAdapter(this)
                binding.printerList.adapter = mListAdapter
            }
            binding.printerList.addItemDecoration(
                OffsetDecoration(VxImage.convertDpToPixels(this, 10).toInt(), 0))
            this.retrievePrinters()
        }

        VxInterface.setupToolbar(this, true)


        // With permission already held scanning starts at once; otherwise the request goes out and
        // onRequestPermissionsResult takes over using request code 2.
        if (PackageManager.PERMISSION_GRANTED ==
            ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) {
            this.setupCamera()
        } else {
            requestCameraPermission()
        }
    }

    private fun requestCameraPermission() {
        // When Android says a rationale is due, the request is deferred behind an indefinite
        // Snackbar whose OK action sends it; otherwise it is sent directly. Both use request code
        // 2, which onRequestPermissionsResult checks.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(
                binding.cameraView,
                this.activity!!.getString(R.string.CameraAccessQrCode),
                Snackbar.LENGTH_INDEFINITE
            ).setAction(
                this.activity!!.getString(R.string.OK)
            ) {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA), 2)
            }.show()
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf( Manifest.permission.CAMERA),2)
        }
    }
    /**
     * Builds a QR-only ML Kit scanner and a CameraXSource that streams into cameraView.
     */
    private fun setupCamera() {

        VxTrace.issue(VxTrace.Type.ENTRY)

        barcodeScanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())

        // The callback's task result is not read; each callback instead takes the view's current
        // bitmap and runs it through barcodeScanner, so detection works on what the preview shows.
        val cameraSourceConfig = CameraSourceConfig.Builder(this@QRCodeActivity,
            barcodeScanner!!,
            DetectionTaskCallback { task ->
                if (binding.cameraView.bitmap == null) {
                    // Frames arriving before the preview has produced a bitmap are skipped.
                    return@DetectionTaskCallback
                }
                // Rotation 0 treats the bitmap as already upright, so bounding boxes come back in
                // that bitmap's pixel coordinates, which adjustOverlay relies on.
                val inputImage = InputImage.fromBitmap(binding.cameraView.bitmap!!, 0)
                barcodeScanner!!.process(inputImage).addOnSuccessListener { barcodes ->
                    if (barcodes.isNotEmpty()) {
                        // Only the first barcode of the first non-empty result is used; stopping
                        // the source here ends further callbacks.
                        cameraSource!!.stop()
                        val boundingBox = barcodes[0].boundingBox
                        if (boundingBox != null) {
                            adjustOverlay(boundingBox)
                        }
                        // Post the returnBarcodeInfoToCaller call after 1000ms
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The one-second delay leaves time for the 300 ms scan-box animation
                            // to be seen before the value is returned and the activity finishes.
                            returnBarcodeInfoToCaller(barcodes[0].displayValue)
                        }, 1000)
                    }
                }
            })
            .setFacing(cameraFacing)
            .build()

        cameraSource = CameraXSource(cameraSourceConfig, binding.cameraView)

        // Permission is checked again before start, so setupCamera builds the source but does not
        // start it without camera access.
        if (ContextCompat.checkSelfPermission(this.activity!!.applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraSource!!.start()
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /**
     * Moves and resizes the scan_box image over a detected code, tinting it green, by converting
     * bitmap coordinates to view coordinates.
     */
    private fun adjustOverlay(boundingBox: Rect) {
        if (binding.cameraView.bitmap == null) {
            return
        }
        // Example: a 1080x1920 view over a 540x960 bitmap gives scaleX = scaleY = 2.
        val scaleX = binding.cameraView.width.toFloat() / binding.cameraView.bitmap!!.width
        val scaleY = binding.cameraView.height.toFloat() / binding.cameraView.bitmap!!.height
        val margin = 30f

        // With a 30 px margin and scale 2, a box left of 100 maps to (100 - 30) * 2 = 140 and a
        // right of 300 maps to (300 + 30) * 2 = 660, so the target width is 660 - 140 = 520.
        val left = (boundingBox.left - margin) * scaleX
        val top = (boundingBox.top - margin) * scaleY
        val right = (boundingBox.right + margin) * scaleX
        val bottom = (boundingBox.bottom + margin) * scaleY

        val overlay = findViewById<ImageView>(R.id.scan_box)!!.apply {
            setColorFilter(ContextCompat.getColor(this@QRCodeActivity, R.color.online_green), PorterDuff.Mode.SRC_ATOP)
            // Position is animated with the view's x/y, while width and height are animated below
            // through layout params, all over the same 300 ms.
            animate().x(left).y(top).setDuration(300).start()
        }

        // Both animators write into this one params object, so each update keeps the other
        // dimension's latest value.
        val params = overlay.layoutParams
        ValueAnimator.ofFloat(overlay.width.toFloat(), (right - left).toInt().toFloat()).apply {
            duration = 300
            addUpdateListener { animator ->
                params.width = (animator.animatedValue as Float).toInt()
                overlay.layoutParams = params
            }
            start()
        }
        ValueAnimator.ofFloat(overlay.height.toFloat(), (bottom - top).toInt().toFloat()).apply {
            duration = 300
            addUpdateListener { animator ->
                params.height = (animator.animatedValue as Float).toInt()
                overlay.layoutParams = params
            }
            start()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 2) {
            // A grant ends the activity with result 6 rather than starting the camera here. Any
            // other outcome asks for the permission again (through the Snackbar) only when a
            // rationale is due; one denied for good would be refused at once, again and again.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val returnIntent = Intent()
                setResult(6, returnIntent)
                finish()
                return
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                requestCameraPermission()
            }
        }
    }

    /**
     * Result code 4 carries the scanned text, possibly null, under "qrCodeValue".
     */
    private fun returnBarcodeInfoToCaller(qrCodeValue: String?) {
        val returnIntent = Intent()
        returnIntent.putExtra("qrCodeValue", qrCodeValue)
        setResult(4, returnIntent)
        finish()
    }

    /**
     * Shows in-app notifications sent as "VxNotificationView" broadcasts, passing the previous
     * view back in so show can reuse or replace it and storing what it returns.
     */
    var notificationViewReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {
        override fun onMAMReceive(context: Context, intent: Intent) {
            vxNotificationView = VxNotificationView.show(
                this@QRCodeActivity.activity,
                VxNotificationView.getTitleFromIntent(intent),
                VxNotificationView.getMessageFromIntent(intent),
                vxNotificationView
            )
        }
    }

    /**
     * Each receiver registered here is unregistered in onMAMPause, so registrations do not pile up
     * across resume cycles.
     */
    public override fun onMAMResume() {
        super.onMAMResume()
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(this.activity)
        val filter = IntentFilter("VxNotificationView")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        this.activity!!.registerReceiver(notificationViewReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        VxInterface.processActivityOnResume(this.activity)
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(this.activity)
    }

    public override fun onMAMPause() {
        super.onMAMPause()
        VxInterface.unregisterReceiver(this.activity, messageNotifyReceiver)
        VxInterface.unregisterReceiver(this.activity, notificationViewReceiver)
        VxInterface.unregisterReceiver(this.activity, managedConfigReceiver)
        VxInterface.processActivityOnPause(this, vxNotificationView)
    }

    public override fun onMAMDestroy() {
        super.onMAMDestroy()
        // The camera started in setupCamera is released with the screen.
        cameraSource?.stop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Used both by the toolbar home button and when no camera exists.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Lists printers that can be picked instead of scanning; a tap returns the chosen printer to
     * the caller.
     */
    private inner class PrinterListAdapter(var mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private inner class ViewHolderType(val binding: RowQrcodePrinterListBinding) : RecyclerView.ViewHolder(binding.root)
        var mAdapterList: List<VxPrinter>? = null

        fun setPrinterList(printerList: List<VxPrinter>?) {
            mAdapterList = printerList
        }

        override fun getItemCount(): Int {
            // An empty or absent list hides listView as a side effect of the count query;
            // retrievePrinters' callback makes it visible again.
            return if (mAdapterList == null || mAdapterList?.isEmpty()!!) {
                binding.listView.visibility = View.GONE
                0
            } else {
                mAdapterList!!.size
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = RowQrcodePrinterListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ViewHolderType(binding)
        }

        override fun onBindViewHolder(itemViewHolderGeneric: RecyclerView.ViewHolder, position: Int) {
            buildCell(itemViewHolderGeneric as ViewHolderType, position)
        }

        /**
         * Ids equal positions, so they follow position rather than identity if the list changes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        private fun buildCell(itemViewHolder: ViewHolderType, position: Int) {
            if (mAdapterList == null) {
                return
            }

            val printer = mAdapterList!![position]

            itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear))

            // Config.showPrinterStatus decides between a status icon and hiding the icon view.
            if (Config.showPrinterStatus) {
                itemViewHolder.binding.printerStatusImage.setImageResource(printer.getPrinterStatusImage())
            } else {
                itemViewHolder.binding.printerStatusImage.visibility = View.GONE
            }
            itemViewHolder.binding.printerName.text = printer.name

            itemViewHolder.itemView.setOnClickListener {
                val returnIntent = Intent()
                returnIntent.putExtra("mxPrinter", printer)
                // RESULT_FIRST_USER, which is 1, marks a printer choice, distinct from result 4
                // for a scan and 6 for a permission grant.
                setResult(Activity.RESULT_FIRST_USER, returnIntent)
                finish()
            }
        }
    }

    /**
     * Requests the personal print queue printers, with duplicate names hidden, and fills the
     * adapter when the response arrives.
     */
    private fun retrievePrinters() {

        VxTrace.issue(VxTrace.Type.ENTRY)

        val request = VxRequest(MxPrinterList())
        (request.requestObject as MxPrinterList).printerType = VxPrinter.Type.PERSONAL_PRINT_QUEUE
        (request.requestObject as MxPrinterList).printer.name = ""
        (request.requestObject as MxPrinterList).printer.vpsid = ""
        (request.requestObject as MxPrinterList).listFilter =
            VxPrinter.ListFilter.HIDE_DUPLICATE_NAMES.flagValue
        (request.requestObject as MxPrinterList).listType = VxPrinter.ListType.CUSTOM
        (request.requestObject as MxPrinterList).vsvxra = "DEVPROP"

        // Runs when the request completes; results are appended, not replacing, so each call adds
        // to printerList.
        request.requestResponseCallback = VxRequest.RequestResponseCallback { _: VxRequest?, vxResponse: VxResponse ->

            // Check the type of the response data
            val responseList = vxResponse.list
            // Only the first element's type is checked; an empty or null list passes and simply
            // adds nothing.
            if (responseList != null && responseList.isNotEmpty() && responseList[0] !is VxPrinter) {
                Message.issue("Invalid request response object type")
                return@RequestResponseCallback
            }

            if (printerList == null) {
                printerList = mutableListOf()
            }

            if (responseList != null) {
                @Suppress("UNCHECKED_CAST")
                printerList!!.addAll(responseList as ArrayList<VxPrinter>)
            }

            // Update adapter with the new data
            mListAdapter?.setPrinterList(printerList)
            mListAdapter?.notifyDataSetChanged()

            // Show the printer list
            binding.listView.visibility = View.VISIBLE
        }
        // The request is sent here; the list appears only once the callback above has run.
        request.issue()
        VxTrace.issue(VxTrace.Type.EXIT)
    }
}
