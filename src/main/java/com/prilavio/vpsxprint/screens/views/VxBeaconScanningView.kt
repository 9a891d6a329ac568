/*
 * create binds the activity, scanner and callback and adds a hidden panel to the content; show
 * starts a timed scan. Each result is filtered against the server's UUID list and deduplicated by
 * key, then looked up with a printer request; each answer adds a tappable row. stopScanning ends
 * the scan on timeout or hide, re-enables the menu item and notifies the callback. Scan results
 * are posted to handler, so beaconFound runs on the main looper. seenKeys persists across scans,
 * so each key is looked up once per instance unless its request could not be issued.
 */
package com.prilavio.vpsxprint.screens.views

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.callbacks.VxBeaconScanningViewCallback
import com.prilavio.vpsxprint.objects.VxBeacon
import com.prilavio.vpsxprint.objects.VxPrinter
import com.prilavio.vpsxprint.requests.MxPrinter
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.requests.VxResponse

/**
 * Scans for the iBeacons of nearby printers (UUIDs from the server's beacon list), looks up the
 * printer of each one found and offers them in a panel at the bottom of the screen. Tapping one
 * hands it to the callback.
 */
class VxBeaconScanningView {
    private var activity: Activity? = null
    private var printerType = VxPrinter.Type.NORMAL
    private var callback: VxBeaconScanningViewCallback? = null
    private var scanner: BluetoothLeScanner? = null
    private var menuItem: MenuItem? = null
    private var layout: View? = null
    private var showWhenFound = false
    private var scanning = false
    /**
     * Keys already looked up. The set is never cleared, so later scans skip them.
     */
    private val seenKeys = HashSet<String>()
    private val handler = Handler(Looper.getMainLooper())

    /** The beacons found so far whose printer is known. */
    @JvmField
    var sourceBeaconList: ArrayList<VxBeacon> = ArrayList()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Records with no manufacturer data under APPLE_ID, or data that VxBeacon cannot
            // parse, are dropped.
            val data = result.scanRecord?.getManufacturerSpecificData(APPLE_ID) ?: return
            val beacon = VxBeacon.fromManufacturerData(data, result.rssi) ?: return
            handler.post { beaconFound(beacon) }
        }
    }

    /** Returns null when the device has no Bluetooth LE scanner. */
    fun create(activity: Activity, printerType: VxPrinter.Type, callback: VxBeaconScanningViewCallback): VxBeaconScanningView? {
        val manager = activity.getSystemService(BluetoothManager::class.java) ?: return null
        // Set before the other fields, so a null return leaves activity, callback and layout
        // unset.
        scanner = manager.adapter?.bluetoothLeScanner ?: return null
        this.activity = activity
        this.printerType = printerType
        this.callback = callback
        // Removes any existing panel with that id before adding a new one.
        hideLayout(activity)
        val content = activity.requireViewById<ViewGroup>(android.R.id.content)
        layout = LayoutInflater.from(activity).inflate(R.layout.view_beacon_scanning, content, false)
        layout!!.visibility = View.GONE
        content.addView(layout)
        // The UUID list is fetched only when it is missing, and beaconFound ignores every beacon
        // until it arrives.
        if (VxApplication.getIBeaconUUIDList().isNullOrEmpty()) {
            VxBeacon.retrieveIBeaconUUIDList(activity) { _: VxRequest?, response: VxResponse ->
                val uuids = response.list?.filterIsInstance<String>() ?: return@retrieveIBeaconUUIDList
                VxApplication.setIBeaconUUIDList(ArrayList(uuids))
            }
        }
        return this
    }

    fun setMenuItem(item: MenuItem?) {
        menuItem = item
    }

    /** Starts scanning for SCAN_MS; the panel shows at once, or with autoScan once a printer is found. */
    fun show(animate: Boolean, autoScan: Boolean) {
        showWhenFound = autoScan
        // With autoScan, the panel stays hidden until addRow finds a printer.
        if (!autoScan) setPanelVisible(animate)
        // A call made while a scan is running only updates showWhenFound and the panel's
        // visibility.
        if (scanning) return
        try {
            scanner?.startScan(scanCallback)
            scanning = true
            menuItem?.isEnabled = false
            // Timer that stops the scan automatically after SCAN_MS, which is 15 seconds.
            handler.postDelayed({ stopScanning() }, SCAN_MS)
        } catch (e: SecurityException) {
            // Without scan permission the error is logged and scanning stays false, so the menu
            // item is left alone.
            Message.issue("VxBeaconScanningView - scan not permitted: ${e.message}")
        }
    }

    fun hide(animate: Boolean) {
        stopScanning()
        layout?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Once layout is null, later rows and show calls display nothing until create runs again.
        layout = null
    }

    fun stopScanning() {
        if (!scanning) return
        scanning = false
        // Clears every pending runnable on handler, both the timeout and any beacon posts not yet
        // handled.
        handler.removeCallbacksAndMessages(null)
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            Message.issue("VxBeaconScanningView - stopScan: ${e.message}")
        }
        menuItem?.isEnabled = true
        // Runs only when a scan was active, because of the guard at the top.
        callback?.scanningStopped()
    }

    private fun setPanelVisible(animate: Boolean) {
        val panel = layout ?: return
        // An already visible panel does not restart the fade.
        if (panel.visibility == View.VISIBLE) return
        panel.visibility = View.VISIBLE
        if (animate) {
            panel.alpha = 0f
            // Fades from transparent to opaque over 300 ms.
            panel.animate().alpha(1f).setDuration(300).start()
        }
    }

    private fun beaconFound(beacon: VxBeacon) {
        val uuids = VxApplication.getIBeaconUUIDList() ?: return
        // Drops beacons whose UUID is not in the list (compared ignoring case) and keys already
        // seen; add returns false for a duplicate.
        if (uuids.none { it.equals(beacon.uuid, ignoreCase = true) } || !seenKeys.add(beacon.getKey())) return
        val request = VxRequest(MxPrinter(VxPrinter.ListType.BASIC, printerType, beacon.getKey()))
        request.requestResponseCallback = VxRequest.RequestResponseCallback { _: VxRequest?, response: VxResponse ->
            val printer = response.item as? VxPrinter ?: return@RequestResponseCallback
            beacon.printer = printer
            sourceBeaconList.add(beacon)
            addRow(printer)
        }
        // If the request could not be issued, the key is forgotten so that a later sighting
        // retries.
        if (!request.issue()) seenKeys.remove(beacon.getKey())
    }

    private fun addRow(printer: VxPrinter) {
        val panel = layout ?: return
        val row = TextView(panel.context)
        row.text = printer.name
        // The padding is in raw pixels.
        row.setPadding(0, 24, 0, 24)
        row.setOnClickListener {
            // The panel is removed before the callback receives the printer.
            hide(true)
            callback?.viewTapped(printer)
        }
        panel.requireViewById<LinearLayout>(R.id.beacon_printer_list).addView(row)
        if (showWhenFound) setPanelVisible(true)
    }

    companion object {
        private const val APPLE_ID = 0x004C
        private const val SCAN_MS = 15000L

        /** Removes any beacon panel from the activity's screen. */
        @JvmStatic
        fun hideLayout(activity: Activity) {
            val panel = activity.findViewById<View>(R.id.beacon_scanning_layout) ?: return
            (panel.parent as? ViewGroup)?.removeView(panel)
        }
    }
}
