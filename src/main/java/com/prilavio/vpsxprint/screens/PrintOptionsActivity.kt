/*
 * Shows an editable list of print options for a VxPrintOptions passed in through the
 * "mxPrintOptions" extra, or for a default list built from a new VxPrinter when none arrives, and
 * hands the edited object back to the caller when the user leaves. PrintOptionsListAdapter draws
 * one row per VxMconOpts. Under UserSession.DisplayVersion.RELEASE_5 a row switches in place
 * between a collapsed cell and an expanded cell, whose nested PrintOptionsCellListAdapter lists
 * the choices. Under every other display version a row opens VxSelectionListActivity, and the
 * returned option is merged back by index or keyword. Both paths change the shared option objects
 * or vxPrintOptions.optionList directly, so the object returned from onBackPressed carries the
 * choices. Broadcast receivers are registered in onMAMResume and removed again in onMAMPause.
 */
package com.prilavio.vpsxprint.screens

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.databinding.ActivityPrintOptionsListBinding
import com.prilavio.vpsxprint.databinding.RowPrintOptionsListBinding
import com.prilavio.vpsxprint.databinding.RowPrintOptionsListCellBinding
import com.prilavio.vpsxprint.databinding.RowPrintOptionsListExpandedBinding
import com.prilavio.vpsxprint.databinding.RowPrintOptionsListR4Binding
import com.prilavio.vpsxprint.objects.VxMconOpts
import com.prilavio.vpsxprint.objects.VxPrintOptions
import com.prilavio.vpsxprint.objects.VxPrinter
import com.prilavio.vpsxprint.screens.views.DividerItemDecoration
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.UserSession
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity

class PrintOptionsActivity: MAMAppCompatActivity() {

    /**
     * Notification view currently on screen, or null. Each broadcast passes it back to
     * VxNotificationView.show and stores whatever that returns, and onMAMPause hands it to
     * processActivityOnPause.
     */
    var vxNotificationView: VxNotificationView? = null
    /**
     * Receiver returned by VxInterface.listenForMessageViewNotifications in onMAMResume. Like
     * managedConfigReceiver, it is held so that onMAMPause can unregister the same instance.
     */
    var messageNotifyReceiver: BroadcastReceiver? = null
    /**
     * Handles intents with the "VxNotificationView" action. It is registered only from
     * onMAMResume, after onMAMCreate has set activity, so the activity reference it passes is
     * already assigned.
     */
    var notificationViewReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {

        override fun onMAMReceive(context: Context, intent: Intent) {
            vxNotificationView = VxNotificationView.show(activity,
                VxNotificationView.getTitleFromIntent(intent),
                VxNotificationView.getMessageFromIntent(intent),
                vxNotificationView
            )
        }
    }

    var managedConfigReceiver: BroadcastReceiver? = null
    var activityName: String? = null
    var toolBar: Toolbar? = null
    /**
     * Row view types for RELEASE_5 mode. getItemViewType returns the ordinal, so DEFAULT is 0 and
     * EXPANDED is 1, and onCreateViewHolder and onBindViewHolder compare against the same
     * ordinals.
     */
    enum class CellType {
        DEFAULT,
        EXPANDED
    }

    /**
     * Set in onMAMCreate. The row click handlers use its recyclerView's layout manager to scroll.
     */
    private lateinit var binding: ActivityPrintOptionsListBinding
    var listAdapter: PrintOptionsListAdapter? = null
    /**
     * The options being edited. They are returned to the caller as they are, so the in-place
     * changes made by the adapters are what the caller receives.
     */
    var vxPrintOptions: VxPrintOptions? = null
    /**
     * Self reference set in onMAMCreate. The adapters and receivers read it with !!, so they rely
     * on onMAMCreate having run first.
     */
    var activity: Activity? = null

    override fun onMAMCreate(savedInstanceState: Bundle?) {

        super.onMAMCreate(savedInstanceState)
        binding = ActivityPrintOptionsListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VxInitialize.initializeActivity(this)
        VxInitialize.initializeLayout(this)
        activity = this
        activityName = javaClass.simpleName
        toolBar = VxInterface.setupToolbar(this, true)

        // Get parcelled extras
        try {
            // Reads the options supplied by the caller. A missing extra leaves the field null
            // rather than throwing.
            vxPrintOptions =
                intent.getParcelableExtra("mxPrintOptions")

        } catch (e: Exception) {
            Message.logException("VxPrintOptionsActivity", "getExtras", e)
            // finish() only schedules the activity to close, so the rest of onMAMCreate still
            // runs. With vxPrintOptions still null, the default list below is built, and the
            // adapter setup does not hit a null.
            finish()
        }

        // Build default options list if none supplied
        if (vxPrintOptions == null || vxPrintOptions!!.optionList == null || vxPrintOptions!!.optionList.size == 0) {
            // A null object, a null optionList and an empty list are treated alike. All three are
            // replaced by a fresh VxPrintOptions whose list is built for a new VxPrinter, with
            // null as the second argument.
            vxPrintOptions = VxPrintOptions(activity)
            vxPrintOptions!!.buildOptionsList(activity, null, VxPrinter())
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        listAdapter = PrintOptionsListAdapter(this)
        // setListItems copies the list into a new MutableList, but the VxMconOpts elements are the
        // same objects. Flags and selections changed through the adapter therefore also show up in
        // vxPrintOptions.optionList.
        listAdapter!!.setListItems(vxPrintOptions!!.optionList)
        binding.recyclerView.adapter = listAdapter
        binding.recyclerView.itemAnimator = DefaultItemAnimator()
        // RELEASE_5 styles the list by background colour only, with dark mode replacing the light
        // grey. Other versions keep the default background and draw a divider between rows
        // instead.
        when (UserSession.displayVersion) {
            UserSession.DisplayVersion.RELEASE_5 -> {
                binding.recyclerView.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray))
                if (VxInterface.isDarkMode(this)) {
                    binding.recyclerView.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_theme))
                }
            }
            else -> {

                // Set divider background
                if (VxInterface.isDarkMode(this)) {
                    binding.recyclerView.addItemDecoration(DividerItemDecoration(this, R.drawable.shape_recycler_view_divider_dark))
                } else {
                    binding.recyclerView.addItemDecoration(DividerItemDecoration(this, R.drawable.shape_recycler_view_divider))
                }

            }
        }
    }

    override fun onMAMResume() {
        super.onMAMResume()
        // All three receivers are registered here and removed in onMAMPause, so they are active
        // only while this screen is in the foreground.
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(this.activity)
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver, and the
        // filter admits only the "VxNotificationView" action.
        activity!!.registerReceiver(notificationViewReceiver, IntentFilter("VxNotificationView"),
            Context.RECEIVER_NOT_EXPORTED)

        // Rebinds every row on each resume, so the list shows the current state of the shared
        // option objects.
        listAdapter!!.notifyDataSetChanged()
        VxInterface.processActivityOnResume(activity)

        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(this.activity)
    }

    override fun onMAMPause() {
        super.onMAMPause()
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver)
        VxInterface.unregisterReceiver(activity, notificationViewReceiver)
        VxInterface.unregisterReceiver(activity, managedConfigReceiver)
        VxInterface.processActivityOnPause(this, vxNotificationView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar's home item goes through onBackPressed, so it returns the same result as the
        // system back action.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The result has to be set before the activity finishes
        val returnIntent = Intent()
        returnIntent.putExtra("mxPrintOptions", this.vxPrintOptions)
        // Activity.RESULT_FIRST_USER is the code the caller must check to read the returned options
        // back.
        setResult(Activity.RESULT_FIRST_USER, returnIntent)
        super.onBackPressed()
        finish()
    }

    /**
     * Outer list adapter that works on mItemList, its own copy of the option list.
     * onCreateViewHolder and onBindViewHolder each read UserSession.displayVersion and cast
     * holders on that basis, so both must see the same version for a given holder.
     */
    inner class PrintOptionsListAdapter(var mContext: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        lateinit var mItemList: MutableList<VxMconOpts>
        /**
         * Only the nested adapter of the most recently bound expanded row is kept here, because
         * each expanded bind replaces it.
         */
        private var cellListAdapter: PrintOptionsCellListAdapter? = null
        fun setListItems(itemList: List<VxMconOpts>) {
            // Copies the given list, so later replacements in the source are not seen until this
            // is called again. This is why the result callback calls it after writing into
            // optionList.
            mItemList = itemList.toMutableList()
        }

        override fun getItemCount(): Int {
            return mItemList.size
        }

        override fun getItemViewType(position: Int): Int {
            // The expanded flag on each option decides the view type. Outside RELEASE_5 the type
            // is still computed, but onCreateViewHolder ignores it.
            return if (mItemList[position].cellExpanded) CellType.EXPANDED.ordinal else CellType.DEFAULT.ordinal
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // RELEASE_5 returns a collapsed or expanded holder according to the view type. Every
            // other version uses the single R4 row for all positions.
            when (UserSession.displayVersion) {
                UserSession.DisplayVersion.RELEASE_5 -> {
                    if (viewType == CellType.EXPANDED.ordinal) {
                        return ViewHolderTypeExpanded(
                            RowPrintOptionsListExpandedBinding.inflate(
                                LayoutInflater.from(
                                    viewGroup.context
                                ), viewGroup, false
                            )
                        )
                    }
                    return ViewHolderType(
                        RowPrintOptionsListBinding.inflate(
                            LayoutInflater.from(
                                viewGroup.context
                            ), viewGroup, false
                        )
                    )
                }
                else -> {
                    return ViewHolderTypeR4(
                        RowPrintOptionsListR4Binding.inflate(
                            LayoutInflater.from(
                                viewGroup.context
                            ), viewGroup, false
                        )
                    )
                }
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(
            genericHolder: RecyclerView.ViewHolder,
            position: Int
        ) {
            when (UserSession.displayVersion) {
                UserSession.DisplayVersion.RELEASE_5 -> {
                    // The holder class was chosen from this same view type in onCreateViewHolder,
                    // so the casts match when the display version has not changed between create
                    // and bind.
                    if (genericHolder.itemViewType == CellType.EXPANDED.ordinal) {
                        buildCell(genericHolder as ViewHolderTypeExpanded, position)
                    } else {
                        buildCell(genericHolder as ViewHolderType, position)
                    }
                }
                else -> {
                    buildCellR4(genericHolder as ViewHolderTypeR4, position)
                }
            }
        }

        /**
         * Binds a collapsed RELEASE_5 row: an icon chosen by keyword, the label, the current
         * choice, and a click that expands the row in place. If selectedIndex lies outside
         * displayOptions, the lookup throws inside the try and is logged. In that case the click
         * handler and card colours after it are not set for this bind.
         */
        fun buildCell(itemViewHolder: ViewHolderType, index: Int) {

            // This read is outside the try, so an index past the end of mItemList throws to the
            // caller instead of being logged.
            val mconOpts: VxMconOpts = mItemList[index]
            try {

                // Update cell content
                if (mconOpts.keyword.equals("color", true)) {
                    // Keywords match ignoring case, so "Color" and "COLOR" get the same icon.
                    // Holders are recycled, so every branch sets visibility, and the final else
                    // hides the icon for keywords that have none.
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE
                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.color
                        )
                    )
                } else if (mconOpts.keyword.equals("orientation", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE

                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.refresh
                        )
                    )

                    // Only the orientation and papersize icons are passed to
                    // updateDefaultImageColor. The color and duplex drawables are shown without
                    // it.
                    VxInterface.updateDefaultImageColor(
                        activity,
                        itemViewHolder.binding.listIcon
                    )

                } else if (mconOpts.keyword.equals("papersize", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE

                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.documents
                        )
                    )

                    VxInterface.updateDefaultImageColor(
                        activity,
                        itemViewHolder.binding.listIcon
                    )

                } else if (mconOpts.keyword.equals("duplex", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE
                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.duplex
                        )
                    )
                } else {
                    itemViewHolder.binding.listIcon.visibility = View.GONE
                }

                // Set item text label
                itemViewHolder.binding.listLabel.text = mconOpts.displayValue

                // Set item text item
                itemViewHolder.binding.listItem.text =
                    mconOpts.displayOptions[mconOpts.selectedIndex]

                // Handle Cell Click
                itemViewHolder.binding.layout.setOnClickListener {
                    // The rebind requested here runs on a later layout pass, after cellExpanded
                    // has been set below. getItemViewType then reports EXPANDED, and the row is
                    // recreated with the expanded holder. index is the bind-time position captured
                    // by this listener.
                    if (listAdapter != null)
                        listAdapter!!.notifyItemChanged(index)

                    mconOpts.cellExpanded = true
                    mItemList.removeAt(index)
                    mItemList.add(index, mconOpts)
                    if (listAdapter != null)
                        listAdapter!!.setListItems(mItemList)

                    binding.recyclerView.layoutManager!!.scrollToPosition(index)
                }

                // Set card Backgrounds
                itemViewHolder.binding.cardView.setCardBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.light_gray
                    )
                )
                itemViewHolder.binding.cardViewInner.setCardBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.white
                    )
                )

                // Light colours are applied first and then overwritten in dark mode, so a recycled
                // holder never keeps the colours of the other theme.
                if (VxInterface.isDarkMode(mContext)) {
                    itemViewHolder.binding.cardView.setCardBackgroundColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.dark_theme
                        )
                    )
                    itemViewHolder.binding.cardViewInner.setCardBackgroundColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.black
                        )
                    )
                }
            } catch (e: Exception) {
                Message.logException("PrintOptionsActivity", "", e)
            }
        }

        /**
         * Binds an expanded RELEASE_5 row: the same header as the collapsed row plus a nested list
         * of every choice. Clicking the header collapses the row again, and picking a choice
         * collapses it through PrintOptionsCellListAdapter.
         */
        fun buildCell(itemViewHolder: ViewHolderTypeExpanded, index: Int) {

            val mconOpts: VxMconOpts = mItemList[index]
            try {

                // Update cell content
                if (mconOpts.keyword.equals("color", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE
                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.color
                        )
                    )
                } else if (mconOpts.keyword.equals("orientation", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE

                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.refresh
                        )
                    )

                    VxInterface.updateDefaultImageColor(
                        activity,
                        itemViewHolder.binding.listIcon
                    )

                } else if (mconOpts.keyword.equals("papersize", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE

                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.documents
                        )
                    )

                    VxInterface.updateDefaultImageColor(
                        activity,
                        itemViewHolder.binding.listIcon
                    )

                } else if (mconOpts.keyword.equals("duplex", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE
                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.duplex
                        )
                    )
                } else {
                    itemViewHolder.binding.listIcon.visibility = View.GONE
                }

                // Set item text label
                itemViewHolder.binding.listLabel.text = mconOpts.displayValue

                // Set item text item
                itemViewHolder.binding.listItem.text = mconOpts.displayOptions[mconOpts.selectedIndex]

                // Handle Cell Click
                itemViewHolder.binding.layout.setOnClickListener {
                    if (listAdapter != null)
                        listAdapter!!.notifyItemChanged(index)

                    // Clearing the flag makes the requested rebind use the DEFAULT view type,
                    // which replaces this expanded holder with a collapsed one.
                    mconOpts.cellExpanded = false
                    mItemList.removeAt(index)
                    mItemList.add(index, mconOpts)
                    if (listAdapter != null)
                        listAdapter!!.setListItems(mItemList)

                    binding.recyclerView.layoutManager!!.scrollToPosition(index)
                }

                // Load recycler views for this cell
                itemViewHolder.binding.recyclerView.layoutManager = LinearLayoutManager(mContext)
                // The nested adapter gets the outer index and the same VxMconOpts object, so a
                // choice made there updates this row's data directly.
                cellListAdapter = PrintOptionsCellListAdapter(mContext, index, mconOpts)
                itemViewHolder.binding.recyclerView.adapter = cellListAdapter

                // Set divider background. A rebound holder's nested list still has the divider of
                // its earlier bind, which is removed first.
                while (itemViewHolder.binding.recyclerView.itemDecorationCount > 0) {
                    itemViewHolder.binding.recyclerView.removeItemDecorationAt(0)
                }
                // Dark mode uses the dark grey list card and the dark divider, and light mode uses
                // the light cell grey and the normal divider. Exactly one divider is added per
                // bind.
                if (VxInterface.isDarkMode(mContext)) {
                    itemViewHolder.binding.cardViewInnerList.setCardBackgroundColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.dark_gray
                        )
                    )
                    itemViewHolder.binding.recyclerView.addItemDecoration(
                        DividerItemDecoration(
                            mContext, R.drawable.shape_recycler_view_divider_dark
                        )
                    )
                } else {
                    itemViewHolder.binding.cardViewInnerList.setCardBackgroundColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.light_gray_cell
                        )
                    )
                    itemViewHolder.binding.recyclerView.addItemDecoration(
                        DividerItemDecoration(
                            mContext, R.drawable.shape_recycler_view_divider
                        )
                    )
                }

                // Set card Backgrounds
                itemViewHolder.binding.cardView.setCardBackgroundColor(
                    ContextCompat.getColor(
                        mContext, R.color.light_gray
                    )
                )
                itemViewHolder.binding.cardViewInner.setCardBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.white
                    )
                )

                if (VxInterface.isDarkMode(mContext)) {
                    itemViewHolder.binding.cardView.setCardBackgroundColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.dark_theme
                        )
                    )
                    itemViewHolder.binding.cardViewInner.setCardBackgroundColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.black
                        )
                    )
                }
            } catch (e: Exception) {
                Message.logException("PrintOptionsActivity", "", e)
            }
        }

        /**
         * Binds the single row used outside RELEASE_5. It shows the same icon, label and current
         * choice as the RELEASE_5 rows, but a click opens VxSelectionListActivity instead of
         * expanding the row.
         */
        fun buildCellR4(itemViewHolder: ViewHolderTypeR4, index: Int) {

            val mconOpts: VxMconOpts = mItemList[index]
            try {

                // Update cell content
                if (mconOpts.keyword.equals("color", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE
                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.color
                        )
                    )
                } else if (mconOpts.keyword.equals("orientation", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE

                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.refresh
                        )
                    )

                    VxInterface.updateDefaultImageColor(
                        activity,
                        itemViewHolder.binding.listIcon
                    )

                } else if (mconOpts.keyword.equals("papersize", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE

                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.documents
                        )
                    )

                    VxInterface.updateDefaultImageColor(
                        activity,
                        itemViewHolder.binding.listIcon
                    )

                } else if (mconOpts.keyword.equals("duplex", true)) {
                    itemViewHolder.binding.listIcon.visibility = View.VISIBLE
                    itemViewHolder.binding.listIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.duplex
                        )
                    )
                } else {
                    itemViewHolder.binding.listIcon.visibility = View.GONE
                }

                // Set item text label
                itemViewHolder.binding.listLabel.text = mconOpts.displayValue

                // Set item text item
                itemViewHolder.binding.listItem.text = mconOpts.displayOptions[mconOpts.selectedIndex]

                // Handle Cell Click
                itemViewHolder.binding.layout.setOnClickListener {

                    val intent = Intent(
                        activity,
                        VxSelectionListActivity::class.java
                    )
                    // The position is sent as "extraIndex" so the result callback can find the row
                    // again. The option is read from vxPrintOptions.optionList, which holds the
                    // same objects as mItemList after each setListItems.
                    intent.putExtra("extraIndex", index)
                    intent.putExtra("mxMconOptions", vxPrintOptions!!.optionList.get(index))
                    // The launcher below already exists at this point, because it was created
                    // along with the adapter in onMAMCreate.
                    selectPrintOption.launch(intent)
                }
            } catch (e: Exception) {
                Message.logException("PrintOptionsActivity", "", e)
            }
        }

        /**
         * Created while the adapter is constructed in onMAMCreate. registerForActivityResult has
         * to be called before the activity is started, so building the adapter later would make
         * this registration fail.
         */
        private val selectPrintOption: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_FIRST_USER) {
                // Only RESULT_FIRST_USER counts as a selection. Any other code, including a
                // cancel, leaves the options untouched.
                val data = result.data
                if (data == null) {
                    Message.issue("PrintOptionsActivity - selectPrintOption - No intent data found")
                } else {
                    // If the index extra is missing, it defaults to 0.
                    val index = data.getIntExtra("extraIndex", 0)
                    val mconOpts: VxMconOpts? =
                        data.getParcelableExtra("mxMconOptions")

                    // The returned option replaces the entry at its index only when the keywords
                    // agree, ignoring case. Otherwise the list is searched for the first entry
                    // with the returned keyword. For example, if index 2 holds "duplex" but the
                    // option says "color" and "color" sits at position 0, then position 0 is
                    // replaced. A null option or an unknown keyword replaces nothing, but the list
                    // is still refreshed below.
                    if (mconOpts == null || !vxPrintOptions!!.optionList[index].keyword.equals(
                            mconOpts.keyword,
                            ignoreCase = true
                        )
                    ) {
                        for (i in 0..<vxPrintOptions!!.optionList.size) {
                            val mconOptsLoop: VxMconOpts = vxPrintOptions!!.optionList[i]

                            if (mconOpts != null && mconOptsLoop.keyword.equals(
                                    mconOpts.keyword,
                                    ignoreCase = true
                                )
                            ) {
                                vxPrintOptions!!.optionList[i] = mconOpts
                                break
                            }
                        }
                    } else {
                        vxPrintOptions!!.optionList[index] = mconOpts
                    }

                    // Notify list adapter
                    if (listAdapter != null) {
                        // The copy is rebuilt because optionList now holds a different object at
                        // the replaced position than mItemList does.
                        listAdapter!!.setListItems(vxPrintOptions!!.optionList)
                    }
                    // Rebinds every row, since the replaced position may differ from the row that
                    // was clicked.
                    listAdapter?.notifyDataSetChanged()
                }
            }
        }

        /**
         * Holder for the collapsed RELEASE_5 row, created for view type DEFAULT.
         */
        inner class ViewHolderType(val binding: RowPrintOptionsListBinding) :
            RecyclerView.ViewHolder(binding.root)

        /**
         * Holder for the expanded RELEASE_5 row, whose layout carries the nested RecyclerView of
         * choices.
         */
        inner class ViewHolderTypeExpanded(val binding: RowPrintOptionsListExpandedBinding) :
            RecyclerView.ViewHolder(binding.root)

        /**
         * Holder for the single row layout used when the display version is not RELEASE_5.
         */
        inner class ViewHolderTypeR4(val binding: RowPrintOptionsListR4Binding) :
            RecyclerView.ViewHolder(binding.root)
    }

    /**
     * Lists every entry of one option's displayOptions inside an expanded row. parentIndex is the
     * outer row's position, and mconOpts is the same object that row shows.
     */
    inner class PrintOptionsCellListAdapter(
        var mContext: Context,
        var parentIndex: Int,
        var mconOpts: VxMconOpts
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // One nested row per display string, so an empty displayOptions gives an empty nested
            // list.
            return mconOpts.displayOptions.size
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return ViewHolderType(
                RowPrintOptionsListCellBinding.inflate(LayoutInflater.from(viewGroup.context),
                    viewGroup, false)
            )
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(
            genericHolder: RecyclerView.ViewHolder,
            position: Int
        ) {
            // onCreateViewHolder always returns this adapter's own ViewHolderType, so the cast
            // always holds.
            buildCell(genericHolder as ViewHolderType, position)
        }

        fun buildCell(itemViewHolder: ViewHolderType, position: Int) {
            try {
                itemViewHolder.binding.label.text = mconOpts.displayOptions[position]

                // Handle Cell Click
                itemViewHolder.binding.layout.setOnClickListener {
                    mconOpts.cellExpanded = false
                    // Choosing a row stores its position as selectedIndex and clears the expanded
                    // flag. For example, with displayOptions ["Portrait", "Landscape"], tapping
                    // the second row sets selectedIndex to 1. The outer rebind at parentIndex then
                    // uses the DEFAULT type and shows "Landscape".
                    mconOpts.selectedIndex = position
                    // The same object is also written into optionList at parentIndex, so the
                    // options returned from onBackPressed carry the choice even if that slot had
                    // held a different object.
                    vxPrintOptions!!.optionList[parentIndex] = mconOpts
                    if (listAdapter != null) listAdapter!!.notifyItemChanged(
                        parentIndex
                    )
                }
            } catch (e: Exception) {
                Message.logException("PrintOptionsListCell", "", e)
            }
        }

        /**
         * Holder for one choice row in the nested list.
         */
        inner class ViewHolderType(val binding: RowPrintOptionsListCellBinding) :
            RecyclerView.ViewHolder(binding.root)
    }
}
