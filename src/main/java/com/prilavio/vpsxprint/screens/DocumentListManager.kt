package com.prilavio.vpsxprint.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavio.vpsxprint.BuildConfig
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.databinding.ActivityDocumentListBinding
import com.prilavio.vpsxprint.objects.VxDocument
import com.prilavio.vpsxprint.objects.VxTabBarOption
import com.prilavio.vpsxprint.screens.views.OffsetDecoration
import com.prilavio.vpsxprint.screens.views.VxAnimation
import com.prilavio.vpsxprint.screens.views.VxImage
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxOverlayView
import com.prilavio.vpsxprint.screens.views.VxTabBar
import com.prilavio.vpsxprint.session.UserSession

/**
 * Drives the document list screen of the activity: the Unprinted and Printed tabs,
 * swipe-to-delete, the selection action toolbar and the "No Documents Found" overlay.
 */
class DocumentListManager(val activity: DocumentListActivity)
{
    // Enums
    enum class ListType { UNPRINTED, PRINTED };                 // Valid Display List Types

    // Properties
    lateinit var mDisplayedListType: ListType                   // Determines which tab to load
    /**
     * Index-parallel with mPrintedThumbnails outside RELEASE_3.
     */
    var mPrintedDocumentList: MutableList<VxDocument>? = null   // List of all printed Documents
    /**
     * Index-parallel with mUnprintedThumbnails outside RELEASE_3.
     */
    var mUnprintedDocumentList: MutableList<VxDocument>? = null // List of all unprinted Documents
    var mPrintedThumbnails: MutableList<Bitmap>? = null         // List of all printed thumbnails
    var mUnprintedThumbnails: MutableList<Bitmap>? = null       // List of all unprinted thumbnails
    private var mOverlayView: VxOverlayView? = null              // "No Documents Found" overlay view
    @JvmField var mTabBarOptions: List<VxTabBarOption>? = null            // The Tab Bar options
    @JvmField var mTabBar: VxTabBar? = null                               // The Tab Bar
    @JvmField var mListAdapter: DocumentListAdapter? = null               // List Adapter
    /**
     * Entries are compared exactly against VxDocument.extension, e.g. "pdf" rather than ".pdf";
     * null or empty means no filtering.
     */
    private var extensionFilter: ArrayList<String>? = null      // Prepared Document Extension Filter (no ".")
    @JvmField var fileIsBusy: Boolean = false                             // Prepared Document Busy Flag
    var selectionList = false                                   // Prepared Document Selection List Flag
    @JvmField var actionModeEnabled = false                               // Prepared Action Mode Enabled Flag


    var printMenuOption: MenuItem? = null
    var sendMenuOption: MenuItem? = null
    var deleteMenuOption: MenuItem? = null


    fun setup()
    {

        // Initialize the activity
        VxInitialize.initializeActivity(this.activity)

        // Inflate the layout views
        this.activity.binding = ActivityDocumentListBinding.inflate(this.activity.layoutInflater)
        this.activity.setContentView(this.activity.binding.root)

        // Initialize the layout views
        VxInitialize.initializeLayout(this.activity)

        // Setup the Toolbar
        VxInterface.setupToolbar(this.activity, true)

        // Initialize the action toolbar
        this.activity.binding.actionToolbar.actionToolbar.setNavigationIcon(R.drawable.left_arrow_white)
        this.activity.binding.actionToolbar.actionToolbar.setNavigationOnClickListener {
            this.hideActionToolbar()
        }
        this.activity.binding.actionToolbar.actionToolbar.inflateMenu(R.menu.document_list_context_menu)
        val actionToolbarMenu = this.activity.binding.actionToolbar.actionToolbar.menu

        // Set the action toolbar navigation icon
        this.activity.binding.actionToolbar.actionToolbar.setNavigationIcon(R.drawable.navigate_back_white)

        // Configure each of the toolbar options
        this.printMenuOption = actionToolbarMenu.findItem(R.id.document_list_context_print)
        val printButtonImage = this.printMenuOption?.actionView?.findViewById<ImageView>(R.id.image)
        printButtonImage?.setImageResource(R.drawable.printer_white)
        this.printMenuOption?.actionView?.setOnClickListener {
            this.activity.printSelectedDocuments(this.printMenuOption)
        }

        if (BuildConfig.FLAVOR in setOf("appstore", "hpadvance", "hpadvanceintune", "intune"))
        {
            this.sendMenuOption = actionToolbarMenu.findItem(R.id.document_list_context_sendfile)
            val sendButtonImage = this.sendMenuOption?.actionView?.findViewById<ImageView>(R.id.image)
            sendButtonImage?.setImageResource(R.drawable.send_white)
            this.sendMenuOption?.actionView?.setOnClickListener {
                this.activity.sendSelectedDocuments(this.sendMenuOption)
            }
        }
        else
        {
            actionToolbarMenu.removeItem(R.id.document_list_context_sendfile)
        }

        this.deleteMenuOption = actionToolbarMenu.findItem(R.id.document_list_context_delete)
        val deleteButtonImage = this.deleteMenuOption?.actionView?.findViewById<ImageView>(R.id.image)
        deleteButtonImage?.setImageResource(R.drawable.trash_white)
        this.deleteMenuOption?.actionView?.setOnClickListener {
            this.activity.deleteSelectedDocuments(this.deleteMenuOption)
        }

        // Configure the action toolbar title for a zero selection
        this.activity.binding.actionToolbar.actionToolbar.title =  "0 " + this.activity.resources.getString(R.string.Selected)

        // Hide the action toolbar
        this.hideActionToolbar()

        // Set the RecyclerView layout manager
        this.activity.binding.recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this.activity)
        this.activity.binding.recyclerView.layoutManager = layoutManager

        // Enable swipe-to-delete
        this.enableSwipe()

        // Configure the darkmode color scheme
        if(VxInterface.isDarkMode(this.activity))
            this.activity.binding.recyclerView.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.darkTableBackground))

        if(UserSession.displayVersion != UserSession.DisplayVersion.RELEASE_3)
        {
            // Create a 5-dp document card margin
            val spacingInPixels = VxImage.convertDpToPixels(this.activity, 5)
            // 5 dp converted to pixels, e.g. 10 px at a density of 2.0, applied only outside
            // RELEASE_3.
            val itemDecoration = OffsetDecoration(spacingInPixels.toInt(), 0)
            this.activity.binding.recyclerView.addItemDecoration(itemDecoration)
        }

        // Configure the swipe refresher
        this.activity.binding.documentListSwipeRefresh.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_red_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_green_light)
        this.activity.binding.documentListSwipeRefresh.setOnRefreshListener(this.activity)

        // Initialize the Tab Bar
        this.initializeTabBar()

        // If reading the extras fails, selectionList stays false and the filter stays null, which
        // means no filtering.
        try {
            this.selectionList = this.activity.intent.getBooleanExtra("selectionList", false)
            this.extensionFilter = this.activity.intent.getStringArrayListExtra("ExtensionFilter")
        }
        catch (exception: Exception)
        {
            Message.logException("DocumentListActivity", "get intent variables", exception)
        }

    } // END OF setup METHOD


    // Configure the navigation Tab Bar, starting on the Unprinted list.
    private fun initializeTabBar()
    {

        // Set the displayed list to the Unprinted List
        this.mDisplayedListType = ListType.UNPRINTED

        // Create the navigation TabBar
        this.mTabBarOptions = initializeTabBarOptions()
        // mTabBarOptions was assigned on the previous line, so the assertion holds.
        this.mTabBar = VxTabBar.create(this.activity, this.mTabBarOptions!!)
        this.mTabBar?.show(false)

    } // END OF initializeTabBar METHOD


    // Builds the navigation tab bar options for the Unprinted and Printed lists.
    private fun initializeTabBarOptions(): List<VxTabBarOption>
    {

        // Tab Options array
        val tabBarOptions: MutableList<VxTabBarOption> = mutableListOf()

        // Create the Unprinted Document option
        var option = VxTabBarOption(
            ListType.UNPRINTED.ordinal,
            R.drawable.unprinted_documents,
            R.drawable.unprinted_documents_gray,
            this.mDisplayedListType == ListType.UNPRINTED,
            true)
        tabBarOptions.add(option)

        // Create the Printed Document option
        option = VxTabBarOption(
            ListType.PRINTED.ordinal,
            R.drawable.printed_documents,
            R.drawable.printed_documents_gray,
            this.mDisplayedListType == ListType.PRINTED,
            true)
        tabBarOptions.add(option)

        // Return the TabBar Options
        return tabBarOptions

    } // END OF initializeTabBarOptions METHOD


    // Enables swipe left to delete a document.
    private fun enableSwipe()
    {

        // No drag directions and only a left swipe are enabled.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // Deletes the document at the swiped position and reloads the lists.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int)
            {
                if (direction == ItemTouchHelper.LEFT)
                {
                    val displayList = this@DocumentListManager.getDisplayedList()
                    if(displayList.isNullOrEmpty())
                        return
                    // The position indexes the displayed list, so the adapter must be showing the
                    // same list the manager returns.
                    val document = displayList[viewHolder.adapterPosition]
                    if(!VxDocument.getFileFromDocumentObject(document).delete())
                        Message.issue("Error Deleting Document (%s)", document.name)
                    // Selections are cleared before reloading because positions shift once a
                    // document is gone; the reload rereads both lists from storage instead of
                    // removing just the row.
                    this@DocumentListManager.activity.clearSelectedItems()
                    this@DocumentListManager.getDocumentList()
                }
            }

            // Configures the on-swipe widgets.
            override fun onChildDraw(
                canvas: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean)
            {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                {
                    val itemView = viewHolder.itemView
                    // Icon square is a third of the row height: a 120 px row gives 40, so the icon
                    // spans top+40 to bottom-40 and sits 40 px in from the edge.
                    val height = itemView.bottom.toFloat() - itemView.top.toFloat()
                    val iconSize = height / 3

                    val paint = Paint()
                    if (dX > 0)
                    {
                        paint.color = Color.parseColor("#388E3C")
                        val background = RectF(itemView.left.toFloat(), itemView.top.toFloat(), dX, itemView.bottom.toFloat())
                        canvas.drawRect(background, paint)
                        val icon = BitmapFactory.decodeResource(this@DocumentListManager.activity.resources, R.drawable.edit_white)
                        val destination = RectF(itemView.left + iconSize, itemView.top + iconSize, itemView.left + 2 * iconSize, itemView.bottom - iconSize)
                        canvas.drawBitmap(icon, null, destination, paint)
                    }
                    else
                    {
                        paint.color = Color.parseColor("#D32F2F")
                        // Background grows with the drag: with right = 1080 and dX = -300 it
                        // covers 780 to 1080.
                        val background = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                        canvas.drawRect(background, paint)
                        val icon = BitmapFactory.decodeResource(this@DocumentListManager.activity.resources, R.drawable.trash_white)
                        // With iconSize 40 and right = 1080 the trash icon occupies 1000 to 1040, one
                        // icon-width in from the right edge.
                        val destination = RectF(itemView.right - 2 * iconSize, itemView.top + iconSize, itemView.right - iconSize, itemView.bottom - iconSize)
                        canvas.drawBitmap(icon, null, destination, paint)
                    }
                }

                // Superclass call
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

            } // END OF onChildDraw METHOD

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder): Boolean
            {

                // Do nothing, we only care about swiping
                return false

            } // END OF onMove METHOD

        }

        val helper = ItemTouchHelper(simpleItemTouchCallback)
        helper.attachToRecyclerView(this.activity.binding.recyclerView)

    } // END OF enableSwipe LISTENER


    // Retrieves the unprinted and printed document lists and refreshes the display.
    fun getDocumentList()
    {

        // Get the unprinted documents list
        // toMutableList makes a new list, so filterLists can clear and refill it without altering
        // what VxDocument returned.
        this.mUnprintedDocumentList = VxDocument.getUnprintedDocumentsList().toMutableList()

        // Get the printed documents list
        this.mPrintedDocumentList = VxDocument.getPrintedDocumentsList().toMutableList()

        // Filtering runs before thumbnails are built, so thumbnail i always belongs to document i
        // of the filtered list.
        this.filterLists()

        if(UserSession.displayVersion != UserSession.DisplayVersion.RELEASE_3)
        {
            // Fresh thumbnail lists on every reload keep them the same length and order as the
            // document lists; under RELEASE_3 they are left untouched.
            this.mUnprintedThumbnails = ArrayList()
            this.mPrintedThumbnails = ArrayList()

            // Load Document Thumbnails
            this.mUnprintedDocumentList?.let {
                for (document in it)
                    mUnprintedThumbnails?.add(document.getThumbnail(this.activity, false))
            }

            // Load Document Thumbnails
            this.mPrintedDocumentList?.let {
                for (document in it)
                    mPrintedThumbnails?.add(document.getThumbnail(this.activity, false))
            }
        }

        // Launches the adapter to display the content!!!
        if(this.mListAdapter == null)
        {
            val displayList = this.getDisplayedList()
            // The adapter is created once; later reloads hand it the new list through setListItems
            // and refresh it.
            this.mListAdapter = if(displayList != null) DocumentListAdapter(this.activity, this, displayList) else null
            this.activity.binding.recyclerView.adapter = this.mListAdapter
        }
        else {
            val displayList = this.getDisplayedList()
            if(displayList != null)
                this.mListAdapter?.setListItems(displayList)
            this.mListAdapter?.notifyDataSetChanged()
        }

        // Reset the refresh flag
        this.activity.binding.documentListSwipeRefresh.isRefreshing = false

        // Make sure the action toolbar is hidden
        this.hideActionToolbar()

        // Both lists were just assigned non-null copies above, so the assertion holds here; an
        // empty list, including one emptied by the extension filter, shows the overlay.
        if(this.getDisplayedList()!!.isEmpty())
            this.showNoDocumentsOverlay()
        else this.hideNoDocumentsOverlay()

    } // END OF getDocumentList METHOD


    // Filters the lists by extension. If Extension List is NULL or empty, this method does nothing.
    private fun filterLists()
    {

        if(this.extensionFilter == null || this.extensionFilter!!.isEmpty())
            return

        // One buffer serves both lists and is cleared in between.
        val filteredList: ArrayList<VxDocument> = ArrayList()   // List for filtered objects

        // Filter for Active Documents List
        for(document in this.mUnprintedDocumentList!!)
        {
            val extension = document.extension
            if(this.extensionFilter!!.contains(extension))
                filteredList.add(document)
        }
        // Contents are replaced in place, so the same list object is kept.
        this.mUnprintedDocumentList?.clear()
        this.mUnprintedDocumentList?.addAll(filteredList)
        filteredList.clear()

        // Filter for Printed Documents List
        for(document in this.mPrintedDocumentList!!)
        {
            val extension = document.extension
            if(this.extensionFilter!!.contains(extension))
                filteredList.add(document)
        }
        this.mPrintedDocumentList?.clear()
        this.mPrintedDocumentList?.addAll(filteredList)

    } // END OF filterLists METHOD


    // Returns the list of documents currently selected for display.
    fun getDisplayedList(): List<VxDocument>?
    {

        // Reading the displayed list also sets the activity title, so every call updates the
        // title. mDisplayedListType is lateinit and is first set by initializeTabBar during
        // setup; calling this earlier throws.
        return when(this.mDisplayedListType)
        {

            ListType.UNPRINTED ->
            {
                this.activity.title = this.activity.getString(R.string.UnPrintedDocuments)
                this.mUnprintedDocumentList
            }

            ListType.PRINTED ->
            {
                this.activity.title = this.activity.getString(R.string.PrintedDocuments)
                this.mPrintedDocumentList
            }

        }

    } // END OF getDisplayedList METHOD


    // Displays the "No Documents Found" overlay view.
    private fun showNoDocumentsOverlay()
    {

        // The overlay is built on first use and reused afterwards.
        if (this.mOverlayView == null) {
            // Create the overlay view
            this.mOverlayView = VxOverlayView.create(this.activity)
            this.mOverlayView?.setImage(R.drawable.archivebox)
            this.mOverlayView?.setText(R.string.NoDocumentsFound)
        }

        // Show the overlay view
        this.mOverlayView?.show()

    } // END OF showNoDocumentsOverlay METHOD


    // Calls to hide the "No Documents Found" Overlay View.
    private fun hideNoDocumentsOverlay()
    {

        // Hide the overlay view
        this.mOverlayView?.hide()

    } // END OF hideNoDocumentsOverlay METHOD


    // Show the action toolbar
    fun showActionToolbar()
    {

        // The flag is set before the selection setup and the refresh, so rebinding rows see action
        // mode as on.
        this.actionModeEnabled = true

        // Setup the selected items list
        this.activity.setupSelectedItems()

        // Animate the menu options
        VxAnimation.animateView(VxAnimation.Type.FADE_IN, this.activity.binding.actionToolbar.actionToolbar)

        // Show the action toolbar
        this.activity.binding.actionToolbar.actionToolbar.visibility = View.VISIBLE

        // Notify the document list adapter data set change
        this.mListAdapter?.notifyDataSetChanged()

    } // END OF showActionToolbar METHOD


    // Hides the action toolbar
    fun hideActionToolbar()
    {

        // The flag is cleared before the refresh, so rebinding rows see action mode as off.
        this.actionModeEnabled = false

        // Clear the selected items list
        this.activity.clearSelectedItems()

        // Animate the menu options
        VxAnimation.animateView(VxAnimation.Type.FADE_OUT, this.activity.binding.actionToolbar.actionToolbar)

        // Hide the action toolbar
        this.activity.binding.actionToolbar.actionToolbar.visibility = View.GONE

        // Clear the selected items list
        this.activity.clearSelectedItems()

        // Notify the document list adapter data set change
        this.mListAdapter?.notifyDataSetChanged()

    } // END OF hideActionToolbar METHOD


} // END OF DocumentListManager CLASS
