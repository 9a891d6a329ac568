/*
 * Loads every page of printers through VxPrinterListActivity.loadPrinters, then flattens the
 * location groups into one row list in which each heading string is followed by its printers. The
 * adapter tells headings from printers by the row's class and binds printers with the printer
 * list's shared row binder. A tap on a printer picks the result code from the display type and
 * closes the screen.
 */
package com.prilavio.vpsxprint.screens

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.objects.VxFloorPlanLocation
import com.prilavio.vpsxprint.objects.VxPrinter
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView

/**
 * The server's printers grouped by location. A pick returns "mxPrinter" as result 1 (print to it)
 * or, for a pull printer when "displayType" allows print release, result 5 (release jobs at it).
 */
class VxFloorPlanActivity : com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity() {
    private var displayType = VxFloorPlanLocation.SelectionType.SELECT
    /**
     * Mixed rows: a String is a location heading, a VxPrinter a printer under the heading before
     * it.
     */
    private val rows = ArrayList<Any>()

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        VxInitialize.initializeActivity(this)
        setContentView(R.layout.activity_floor_plan)
        VxInitialize.initializeLayout(this)
        VxInterface.setupToolbar(this, true)

        // A missing or wrongly typed extra gives SELECT instead of an exception, because of the
        // safe cast.
        displayType = intent.getSerializableExtra("displayType") as? VxFloorPlanLocation.SelectionType
            ?: VxFloorPlanLocation.SelectionType.SELECT
        val list = requireViewById<RecyclerView>(R.id.floor_plan_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = LocationAdapter()

        // Only PRINT_RELEASE loads pull printers; SELECT_OR_PRINT_RELEASE loads normal printers
        // and decides at each pick.
        val type = if (displayType == VxFloorPlanLocation.SelectionType.PRINT_RELEASE) VxPrinter.Type.PULL else VxPrinter.Type.NORMAL
        val printers = ArrayList<VxPrinter>()
        // Pages only accumulate here and the rows are rebuilt once, when loading ends. After a
        // failure the pages read so far are still grouped and shown below the notice.
        VxPrinterListActivity.loadPrinters(type, "", { printers.addAll(it) }) { ok ->
            if (!ok) VxNotificationView.post(getString(R.string.PrinterListUnavailable), "")
            rows.clear()
            for (location in VxFloorPlanLocation.groupByLocation(printers, getString(R.string.NoLocation))) {
                rows.add(location.location)
                rows.addAll(location.printers)
            }
            requireViewById<View>(R.id.floor_plan_empty).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            list.adapter?.notifyDataSetChanged()
        }
    }

    private fun select(printer: VxPrinter) {
        // A when expression over the enum must cover every entry, so a new SelectionType has to be
        // handled here.
        val release = when (displayType) {
            VxFloorPlanLocation.SelectionType.SELECT -> false
            VxFloorPlanLocation.SelectionType.PRINT_RELEASE -> true
            // Example: a printer with the PULL device property returns 5, any other printer
            // returns 1.
            VxFloorPlanLocation.SelectionType.SELECT_OR_PRINT_RELEASE -> printer.hasProperty(VxPrinter.DeviceProperty.PULL)
        }
        val result = Intent()
        result.putExtra("mxPrinter", printer)
        // Callers tell print from release by the result code alone; the printer goes with both.
        setResult(if (release) 5 else 1, result)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class LocationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        /**
         * Type 1 is a printer row and 0 a location heading; onCreateViewHolder picks the layout
         * from it.
         */
        override fun getItemViewType(position: Int) = if (rows[position] is VxPrinter) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 1) R.layout.row_printer_list else R.layout.row_floor_plan_location
            return object : RecyclerView.ViewHolder(layoutInflater.inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            // Only printer rows get a click listener; heading rows are treated as a plain
            // TextView.
            if (row is VxPrinter) {
                VxPrinterListActivity.bindPrinterRow(holder.itemView, row)
                holder.itemView.setOnClickListener { select(row) }
            } else {
                (holder.itemView as TextView).text = row as String
            }
        }
    }
}
