/*
 * Lists the option's displayOptions with a checkmark on the current selectedIndex; tapping a row
 * sets selectedIndex to that row and finishes with the option in the result. The option comes in
 * as a Parcelable extra, so this screen edits its own unparcelled instance, and the caller only
 * sees the choice by reading the returned extra. Leaving by the toolbar's up arrow finishes
 * without setResult, so the caller gets the default cancelled result.
 */
package com.prilavio.vpsxprint.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.objects.VxMconOpts
import com.prilavio.vpsxprint.screens.views.VxInterface

/**
 * Picks one value of a print option ("mxMconOptions"). The option comes back with its new
 * selectedIndex, and the caller's "extraIndex", as RESULT_FIRST_USER.
 */
class VxSelectionListActivity : com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity() {
    private var option: VxMconOpts? = null

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        VxInitialize.initializeActivity(this)
        setContentView(R.layout.activity_selection_list)
        VxInitialize.initializeLayout(this)
        VxInterface.setupToolbar(this, true)

        option = intent.getParcelableExtra("mxMconOptions")
        // Without the extra there is nothing to list, so the screen closes at once and no adapter
        // is set.
        val opts = option ?: run { finish(); return }
        title = opts.displayValue

        val list = requireViewById<RecyclerView>(R.id.selection_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = opts.displayOptions.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.row_selection_list, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val text = holder.itemView.requireViewById<TextView>(R.id.selection_value)
                text.text = opts.displayOptions[position]
                text.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, if (position == opts.selectedIndex) R.drawable.basic_checkmark_blue else 0, 0)
                holder.itemView.setOnClickListener { select(position) }
            }
        }
    }

    private fun select(position: Int) {
        val opts = option ?: return
        opts.selectedIndex = position
        val result = Intent()
        // Echoes the caller's extraIndex, or 0 when none was passed, so the caller can match this
        // answer to the request.
        result.putExtra("extraIndex", intent.getIntExtra("extraIndex", 0))
        result.putExtra("mxMconOptions", opts)
        // Callers must test for RESULT_FIRST_USER, not RESULT_OK.
        setResult(Activity.RESULT_FIRST_USER, result)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
