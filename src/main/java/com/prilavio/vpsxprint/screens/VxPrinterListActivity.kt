/*
 * showList is the single entry for every change of tab, filter text or refresh: it marks the
 * chosen tab, then fills shown at once from the recent or nearby printers or, for ALL, page by
 * page from the server. loadId numbers each call so that pages and completions of a superseded
 * load are dropped. The companion's loadPrinters and bindPrinterRow are also used by the floor
 * plan screen; loadPrinters chains one request per page, each asking for the printers after the
 * last one received.
 */
package com.prilavio.vpsxprint.screens

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityPrinterListBinding
import com.prilavio.vpsxprint.objects.VxPrinter
import com.prilavio.vpsxprint.requests.MxPrinterList
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.requests.VxResponse
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView

/**
 * Lets the user pick a printer from the recent printers, all the server's printers (filtered by
 * name, pull to refresh) or the nearby printers the caller found ("printerList"). The pick is
 * returned as result 1 with "mxPrinter" and becomes a recent printer.
 */
class VxPrinterListActivity : com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity() {
    enum class ListType { RECENT, ALL, NEARBY }

    private lateinit var binding: ActivityPrinterListBinding
    private var printerType = VxPrinter.Type.NORMAL
    private var listType = ListType.RECENT
    /**
     * Empty when no "printerList" extra was given, which also hides the nearby tab.
     */
    private var nearbyPrinters: ArrayList<VxPrinter> = ArrayList()
    /**
     * What the adapter shows; always replaced by a new list, so appending a page builds a new list
     * too.
     */
    private var shown: List<VxPrinter> = emptyList()
    /**
     * Raised by every showList; a load compares its own number with it and ignores its results
     * once a newer list was asked for.
     */
    private var loadId = 0

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        VxInitialize.initializeActivity(this)
        binding = ActivityPrinterListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VxInitialize.initializeLayout(this)
        VxInterface.setupToolbar(this, true)

        printerType = intent.getSerializableExtra("printerType") as? VxPrinter.Type ?: VxPrinter.Type.NORMAL
        nearbyPrinters = intent.getParcelableArrayListExtra<VxPrinter>("printerList") ?: ArrayList()
        // RECENT when the extra is missing or of another type.
        val requested = intent.getSerializableExtra("displayedList") as? ListType ?: ListType.RECENT

        binding.printerList.layoutManager = LinearLayoutManager(this)
        binding.printerList.adapter = PrinterAdapter()
        binding.printerListSwipeRefresh.setOnRefreshListener { showList(listType) }
        requireViewById<View>(R.id.list_nearby).visibility = if (nearbyPrinters.isEmpty()) View.GONE else View.VISIBLE
        requireViewById<View>(R.id.list_recent).setOnClickListener { showList(ListType.RECENT) }
        requireViewById<View>(R.id.list_all).setOnClickListener { showList(ListType.ALL) }
        requireViewById<View>(R.id.list_nearby).setOnClickListener { showList(ListType.NEARBY) }
        requireViewById<TextView>(R.id.printer_filter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit redoes the current list; for ALL that means a new server load, and loads
            // still running are ignored through loadId.
            override fun afterTextChanged(s: Editable?) = showList(listType)
        })

        // With no recent printers the whole list is shown instead.
        showList(if (requested == ListType.RECENT && VxPrinter.getRecentPrinters(printerType).isEmpty()) ListType.ALL else requested)
    }

    /**
     * Trimmed, so spaces alone filter nothing; an empty filter matches every name.
     */
    private fun filterText() = requireViewById<TextView>(R.id.printer_filter).text.toString().trim()

    private fun showList(type: ListType) {
        listType = type
        val filter = filterText()
        // Exactly one tab is marked selected and fully opaque; the others are dimmed to half.
        for ((id, t) in listOf(R.id.list_recent to ListType.RECENT, R.id.list_all to ListType.ALL, R.id.list_nearby to ListType.NEARBY)) {
            requireViewById<TextView>(id).isSelected = t == type
            requireViewById<TextView>(id).alpha = if (t == type) 1f else 0.5f
        }
        binding.animatedNearbyScan.visibility = if (type == ListType.NEARBY) View.VISIBLE else View.GONE
        // Example: typing two letters quickly starts loads 1 and 2; pages that later arrive for
        // load 1 fail myLoad == loadId and are dropped.
        val myLoad = ++loadId
        // Cleared for every type, so a spinner left from an abandoned ALL load stops; ALL turns it
        // on again below.
        binding.printerListSwipeRefresh.isRefreshing = false
        when (type) {
            // Matching ignores case, so filter "lab" matches "Lab 2".
            ListType.RECENT -> setPrinters(VxPrinter.getRecentPrinters(printerType).filter { it.name.contains(filter, true) })
            ListType.NEARBY -> setPrinters(nearbyPrinters.filter { it.name.contains(filter, true) })
            ListType.ALL -> {
                setPrinters(emptyList())
                binding.printerListSwipeRefresh.isRefreshing = true
                // Each page is appended to the rows shown, so the list grows as pages arrive; the
                // filter is sent to the server instead of applied here.
                loadPrinters(printerType, filter, { page -> if (myLoad == loadId) setPrinters(shown + page) }) { ok ->
                    if (myLoad != loadId) return@loadPrinters
                    binding.printerListSwipeRefresh.isRefreshing = false
                    // Pages already shown stay when a later page fails.
                    if (!ok) VxNotificationView.post(getString(R.string.PrinterListUnavailable), "")
                }
            }
        }
    }

    private fun setPrinters(printers: List<VxPrinter>) {
        shown = printers
        binding.printerList.adapter?.notifyDataSetChanged()
    }

    private fun select(printer: VxPrinter) {
        // Saved as recent for this printer type before the result is returned.
        VxPrinter.addRecentPrinter(printerType, printer)
        val result = Intent()
        result.putExtra("mxPrinter", printer)
        setResult(1, result)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class PrinterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.row_printer_list, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val printer = shown[position]
            bindPrinterRow(holder.itemView, printer)
            holder.itemView.setOnClickListener { select(printer) }
        }
    }

    companion object {
        /** Fills a row_printer_list row: status image (if shown), name and location. */
        @JvmStatic
        fun bindPrinterRow(row: View, printer: VxPrinter) {
            val image = row.requireViewById<ImageView>(R.id.printer_status_image)
            // Set on every bind, since recycled rows keep the visibility of their last use.
            image.visibility = if (Config.getShowPrinterStatus()) View.VISIBLE else View.GONE
            image.setImageResource(printer.getPrinterStatusImage())
            row.requireViewById<TextView>(R.id.printer_name).text = printer.name
            row.requireViewById<TextView>(R.id.printer_location).text = printer.location
        }

        /**
         * Reads the server's printers of a type page by page, each page starting after the last
         * printer of the one before; onPage gets each page, onDone whether the list was read.
         */
        @JvmStatic
        fun loadPrinters(type: VxPrinter.Type, filter: String, onPage: (List<VxPrinter>) -> Unit, onDone: (Boolean) -> Unit) {
            // Starts the chain with a newly built VxPrinter as the position to read after.
            loadPage(type, filter, VxPrinter(), onPage, onDone)
        }

        /**
         * Builds a new request per page; the callback calls loadPage again, so pages are read
         * strictly one after another.
         */
        private fun loadPage(type: VxPrinter.Type, filter: String, after: VxPrinter,
                             onPage: (List<VxPrinter>) -> Unit, onDone: (Boolean) -> Unit) {
            val request = VxRequest(MxPrinterList())
            val list = request.requestObject as MxPrinterList
            list.printerType = type
            // Name and vpsid of the last printer received tell the server where to continue.
            list.printer.name = after.name
            list.printer.vpsid = after.vpsid
            list.filter = filter
            request.requestResponseCallback = VxRequest.RequestResponseCallback { _: VxRequest?, response: VxResponse ->
                if (response.vxFaultItem != null && !response.vxFaultItem.faultType.isNullOrEmpty()) {
                    Message.issue("MxPrinterList fault: " + response.vxFaultItem.faultString)
                    onDone(false)
                    return@RequestResponseCallback
                }
                // A null list or one without printers counts as an empty page.
                val page = response.list?.filterIsInstance<VxPrinter>() ?: emptyList()
                // Stops on an empty page, or when the last printer equals the one asked after,
                // which would otherwise request the same page again. Example: after pages ending A
                // and B, a page whose last printer equals B ends the chain with true and is not
                // passed to onPage.
                if (page.isEmpty() || page.last() == after) {
                    onDone(true)
                    return@RequestResponseCallback
                }
                // onPage runs before the next request is issued, so each page is shown before the
                // next one is asked for.
                onPage(page)
                loadPage(type, filter, page.last(), onPage, onDone)
            }
            // A request that cannot be issued ends the chain with false.
            if (!request.issue()) onDone(false)
        }
    }
}
