/*
 * Shows a list of VxDocument rows in a RecyclerView and handles taps on them. Each row uses one of
 * three layouts, chosen from UserSession.displayVersion. A bind fills in the name, date, size,
 * thumbnail and colors, dims the row while the session reports its file as encrypting, and then
 * calls cellOnclick to attach listeners. State is shared with DocumentListManager (list type,
 * thumbnail arrays, action mode, selection mode, menu items) and with DocumentListActivity
 * (selectedItems, selectedCount, secureFile, the progress view). A tap opens the print screen,
 * returns the document to the caller, opens, decrypts or encrypts the file, or toggles the row's
 * selection, and a long press starts action mode.
 */
package com.prilavio.vpsxprint.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prilavio.vpsxprint.BuildConfig
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxFile
import com.prilavio.vpsxprint.databinding.RowDocumentListBinding
import com.prilavio.vpsxprint.databinding.RowDocumentListR2Binding
import com.prilavio.vpsxprint.databinding.RowDocumentListR4Binding
import com.prilavio.vpsxprint.file.CryptoManager
import com.prilavio.vpsxprint.file.FileUtility
import com.prilavio.vpsxprint.file.SecureFile
import com.prilavio.vpsxprint.objects.VxDocument
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.UserSession
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps the activity and manager so row code can read and change their selection, menu and
 * progress state. Each row position indexes mItemList, the manager's thumbnail lists and the
 * activity's selectedItems alike.
 */
class DocumentListAdapter(var activity: DocumentListActivity, var manager: DocumentListManager,
                          var mItemList: List<VxDocument>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One holder per row layout, each keeping its view binding. Which one a row gets depends only
     * on UserSession.displayVersion, never on the viewType argument.
     */
    private class ViewHolderType(val binding: RowDocumentListBinding) : RecyclerView.ViewHolder(binding.root)
    private class ViewHolderTypeR2(val binding: RowDocumentListR2Binding) : RecyclerView.ViewHolder(binding.root)
    private class ViewHolderTypeR4(val binding: RowDocumentListR4Binding) : RecyclerView.ViewHolder(binding.root)



    /**
     * Replaces the row source without notifying RecyclerView, so the rows are redrawn only after a
     * caller calls one of the adapter's notify methods.
     */
    fun setListItems(itemList: List<VxDocument>) {
        mItemList = itemList
    }



    override fun getItemCount(): Int {
        return mItemList.size
    }



    /**
     * RELEASE_5 inflates the base row, RELEASE_4 the R4 row, and any other display version the R2
     * row. onBindViewHolder casts with the same test, so displayVersion must stay the same between
     * creating and binding a holder or the cast fails.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (UserSession.displayVersion == UserSession.DisplayVersion.RELEASE_5) {
            val binding = RowDocumentListBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
            ViewHolderType(binding)
        } else if (UserSession.displayVersion == UserSession.DisplayVersion.RELEASE_4) {
            val binding = RowDocumentListR4Binding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
            ViewHolderTypeR4(binding)
        } else {
            val binding = RowDocumentListR2Binding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
            ViewHolderTypeR2(binding)
        }

    }



    /**
     * Sends each holder to the builder for its layout, using the display-version test from
     * onCreateViewHolder.
     */
    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, index: Int) {
        if (UserSession.displayVersion == UserSession.DisplayVersion.RELEASE_5) {
            buildCell(genericHolder as ViewHolderType, index)
        }
        else if (UserSession.displayVersion == UserSession.DisplayVersion.RELEASE_4) {
            buildCellR4(genericHolder as ViewHolderTypeR4, index)
        }
        else {
            buildCellR2(genericHolder as ViewHolderTypeR2, index)
        }
    }


    /**
     * Fills a RELEASE_5 row: the text fields, the thumbnail, the card colors, the dimming and the
     * right-side icon for the current mode, then attaches the listeners.
     */
    private fun buildCell(itemViewHolder: ViewHolderType, index: Int) {
        val document = mItemList[index]

        itemViewHolder.binding.documentListName.text = document.name
        itemViewHolder.binding.documentListDate.text = document.date
        itemViewHolder.binding.documentListSize.text = VxDocument.formatDocumentSize(document)
        itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.clear))

        // Both thumbnail views are reset first because a recycled holder may still show the text
        // or image state of an earlier row.
        itemViewHolder.binding.thumbnailTxt.visibility = View.GONE
        itemViewHolder.binding.thumbnail.visibility = View.VISIBLE
        // Plain-text files show a text preview instead of an image. The comparison ignores case,
        // so "TXT" matches too.
        if (document.extension.equals("txt", ignoreCase = true)) {
            itemViewHolder.binding.thumbnailTxt.text = document.getThumbnailText()
            itemViewHolder.binding.thumbnailTxt.visibility = View.VISIBLE
            itemViewHolder.binding.thumbnail.visibility = View.GONE
        }
        else if (manager.mDisplayedListType === DocumentListManager.ListType.UNPRINTED) {
            if (manager.mUnprintedThumbnails != null) {
                itemViewHolder.binding.thumbnail.setImageBitmap(manager.mUnprintedThumbnails!![index])
            }
        }
        else {
            if (manager.mPrintedThumbnails != null) {
                itemViewHolder.binding.thumbnail.setImageBitmap(manager.mPrintedThumbnails!![index])
            }
        }

        // Each later setCardBackgroundColor replaces the earlier one. The inner card therefore
        // ends with backgroundDocCell in light mode and with backgroundDocCellDark in dark mode.
        itemViewHolder.binding.cardView.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.tableBackground))
        itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cell))
        itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cell))
        itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundDocCell))
        if (VxInterface.isDarkMode(activity)) {
            itemViewHolder.binding.cardView.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.darkTableBackground))
            itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.darkCell))
            itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundDocCellDark))
        }

        // The file URL is the key the session uses to track encryption. cellOnclick repeats the
        // same lookup.
        val url: URL? = VxDocument.getFileFromDocumentObject(document)!!.toURI().toURL()
        // The launch goes to the main dispatcher, so the alpha is applied on a later pass of the
        // main loop, after this bind has returned.
        CoroutineScope(Dispatchers.Main).launch {
            // Dim the cell while its file is still being encrypted
            val encrypting = url != null && VxApplication.getUserSession().isEncryptionInProgress(url)
            itemViewHolder.itemView.alpha = if (encrypting) 0.5f else 1.0f
        }

        // In action mode the icon shows whether this position is set in selectedItems: a white
        // checkmark when it is, no image otherwise. Outside action mode the icon is a white
        // printer.
        if (manager.actionModeEnabled) {
            if (activity.selectedItems != null && activity.selectedItems!![index]) {
                VxInterface.setImageWithColor(itemViewHolder.binding.documentListImage,
                                          R.drawable.checkmark_circle_white, 0)
            }
            else {
                itemViewHolder.binding.documentListImage.setImageDrawable(null)
            }
        }
        else {
            VxInterface.setImageWithColor(itemViewHolder.binding.documentListImage, R.drawable.printer_white, 0)
            // In selection mode the printer area is hidden, because a row tap then hands the
            // document back to the caller instead of printing it.
            if (manager.selectionList) {
                itemViewHolder.binding.documentListImageLayout.visibility = View.GONE
            }
        }

        // Listeners are attached last and on every bind, because they capture this row's document
        // and index.
        cellOnclick(itemViewHolder, index)
    }


    /**
     * Fills a RELEASE_4 row. It differs from buildCell in checking encryption before picking a
     * thumbnail, in using gray icons, and in coloring the icon column and its separator.
     */
    private fun buildCellR4(itemViewHolder: ViewHolderTypeR4, index: Int) {
        val document = mItemList[index]

        itemViewHolder.binding.documentListName.text = document.name
        itemViewHolder.binding.documentListDate.text = document.date
        itemViewHolder.binding.documentListSize.text = VxDocument.formatDocumentSize(document)
        itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.clear))

        itemViewHolder.binding.thumbnailTxt.visibility = View.GONE
        itemViewHolder.binding.thumbnail.visibility = View.VISIBLE

        // The file is looked up once and reused for both the encryption check and the URL below.
        val fileObject: VxFile = VxDocument.getFileFromDocumentObject(document)!!
        val secureFileUtil = SecureFile()
        // The encryption check comes before the text check, so an encrypted .txt file shows the
        // generic thumbnail rather than its text.
        if (secureFileUtil.isEncrypted(fileObject)) {
            itemViewHolder.binding.thumbnail.setImageDrawable(document.getGenericThumbnail(activity))
        }
        else if (document.extension.equals("txt", ignoreCase = true)) {
            itemViewHolder.binding.thumbnailTxt.text = document.getThumbnailText()
            itemViewHolder.binding.thumbnailTxt.visibility = View.VISIBLE
            itemViewHolder.binding.thumbnail.visibility = View.GONE
        }
        else if (manager.mDisplayedListType === DocumentListManager.ListType.UNPRINTED) {
            if (manager.mUnprintedThumbnails != null) {
                itemViewHolder.binding.thumbnail.setImageBitmap(manager.mUnprintedThumbnails!![index])
            }
        }
        else {
            if (manager.mPrintedThumbnails != null) {
                itemViewHolder.binding.thumbnail.setImageBitmap(manager.mPrintedThumbnails!![index])
            }
        }


        // Light colors are set first, and in dark mode the dark colors then overwrite the card,
        // inner card, separator and icon column.
        itemViewHolder.binding.cardView.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.tableBackground))
        itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cell))
        itemViewHolder.binding.documentListImageLayoutSeparator.setBackgroundColor(ContextCompat.getColor(activity, R.color.cellSeparator))
        itemViewHolder.binding.documentListImageInnerLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.cell))
        itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cell))
        if (VxInterface.isDarkMode(activity)) {
            itemViewHolder.binding.cardView.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.darkTableBackground))
            itemViewHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.darkCell))
            itemViewHolder.binding.documentListImageLayoutSeparator.setBackgroundColor(ContextCompat.getColor(activity, R.color.darkCellSeparator))
            itemViewHolder.binding.documentListImageInnerLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.darkCell))
        }
        VxInterface.updateDefaultImageColor(activity, itemViewHolder.binding.documentListImage)

        val url: URL = fileObject.toURI().toURL()
        CoroutineScope(Dispatchers.Main).launch {
            // Dim the cell while its file is still being encrypted
            val encrypting = VxApplication.getUserSession().isEncryptionInProgress(url)
            itemViewHolder.itemView.alpha = if (encrypting) 0.5f else 1.0f
        }

        // Follows the same action-mode rule as buildCell, but with the gray checkmark and the
        // plain printer drawable.
        if (manager.actionModeEnabled) {
            if (activity.selectedItems != null && activity.selectedItems!![index]) {
                VxInterface.setImageWithColor(itemViewHolder.binding.documentListImage,
                    R.drawable.checkmark_circle_gray, 0)
            }
            else {
                itemViewHolder.binding.documentListImage.setImageDrawable(null)
            }
        }
        else {
            VxInterface.setImageWithColor(itemViewHolder.binding.documentListImage, R.drawable.printer, 0)
            // Selection mode hides the icon, its column and the separator, so no icon area is left
            // in the row.
            if (manager.selectionList) {
                itemViewHolder.binding.documentListImage.visibility = View.GONE
                itemViewHolder.binding.documentListImageLayout.visibility = View.GONE
                itemViewHolder.binding.documentListImageLayoutSeparator.visibility = View.GONE
            }
        }

        cellOnclick(itemViewHolder, index)
    }


    /**
     * Fills a RELEASE_2 row, which has no thumbnail and no card colors. The row background shows
     * the selection and theme instead.
     */
    private fun buildCellR2(itemViewHolder: ViewHolderTypeR2, index: Int) {
        val document = mItemList[index]

        itemViewHolder.binding.documentListName.text = document.name
        itemViewHolder.binding.documentListDate.text = document.date
        itemViewHolder.binding.documentListSize.text = VxDocument.formatDocumentSize(document)
        itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.clear))

        // Dark mode only adds overrides here. This method sets no light-mode values for these
        // three views.
        if (VxInterface.isDarkMode(activity)) {
            itemViewHolder.binding.documentListName.setTextColor(Color.WHITE)
            itemViewHolder.binding.documentListImageLayout.setBackgroundColor(Color.BLACK)
            itemViewHolder.binding.documentListImageInnerLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_theme))
        }
        VxInterface.updateDefaultImageColor(activity, itemViewHolder.binding.documentListImage)

        // Every branch below sets the row background, replacing the clear color. Selected rows get
        // light_gray (black in dark mode), and other rows get white (dark_theme in dark mode).
        if (manager.actionModeEnabled) {
            if (activity.selectedItems != null && activity.selectedItems!![index]) {
                itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_gray))
                if (VxInterface.isDarkMode(activity)) {
                    itemViewHolder.itemView.setBackgroundColor(Color.BLACK)
                }
                VxInterface.setImageWithColor(itemViewHolder.binding.documentListImage,
                                          R.drawable.checkmark_circle_gray, 0)
            }
            else {
                itemViewHolder.itemView.setBackgroundColor(Color.WHITE)
                if (VxInterface.isDarkMode(activity)) {
                    itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_theme))
                }
                itemViewHolder.binding.documentListImage.setImageDrawable(null)
            }
        }
        else {
            VxInterface.setImageWithColor(itemViewHolder.binding.documentListImage, R.drawable.printer, 0)
            itemViewHolder.itemView.setBackgroundColor(Color.WHITE)
            if (VxInterface.isDarkMode(activity)) {
                itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_theme))
            }
            // Selection mode hides the printer column, as in buildCell.
            if (manager.selectionList) {
                itemViewHolder.binding.documentListImageLayout.visibility = View.GONE
            }
        }

        cellOnclick(itemViewHolder, index)
    }


    /**
     * Attaches the icon-tap, row-tap and long-press listeners. Each one closes over the document
     * and index from this bind, so a recycled holder is correct only after it is bound again.
     */
    private fun cellOnclick(genericHolder: RecyclerView.ViewHolder, index: Int) {
        val document = mItemList[index]

        val url: URL = VxDocument.getFileFromDocumentObject(document)!!.toURI().toURL()
        val userSession = VxApplication.getUserSession()
        // A file still being encrypted gets no listeners from this call, and a recycled holder's
        // listeners for an earlier row are cleared. It gets them on a later bind, once the session
        // no longer reports it in progress.
        if (userSession.isEncryptionInProgress(url)) {
            //Disable Listeners for this cell
            genericHolder.itemView.setOnClickListener(null)
            genericHolder.itemView.setOnLongClickListener(null)
            genericHolder.itemView.findViewById<View>(R.id.document_list_image_layout)?.setOnClickListener(null)
            return
        }

        // Outside action mode the icon opens PrintActivity with the document in the "mxDocument"
        // extra. In action mode an icon tap does nothing.
        val imageListener = View.OnClickListener {
            if (!manager.actionModeEnabled) {
                val intent = Intent(activity, PrintActivity::class.java)
                intent.putExtra("mxDocument", document)
                activity.startActivity(intent)
            }
        }
        // Each holder type reaches its documentListImageLayout through its own binding, so the
        // cast follows the holder's type.
        if (genericHolder is ViewHolderType) {
            genericHolder.binding.documentListImageLayout.setOnClickListener(imageListener)
        }
        else if (genericHolder is ViewHolderTypeR4) {
            genericHolder.binding.documentListImageLayout.setOnClickListener(imageListener)
        }
        else {
            (genericHolder as ViewHolderTypeR2).binding.documentListImageLayout.setOnClickListener(imageListener)
        }

        genericHolder.itemView.setOnClickListener {
            // In selection mode a tap finishes the activity with RESULT_FIRST_USER and the
            // document in "mxDocument", returning it to whatever started the screen for a result.
            if (manager.selectionList) {
                val intent = Intent()
                intent.putExtra("mxDocument", document)
                activity.setResult(Activity.RESULT_FIRST_USER, intent)
                activity.finish()
            }
            else {
                if (!manager.actionModeEnabled) {
                    // The set holds this build's flavor, so this block
                    // runs for every plain tap outside action mode.
                    if (setOf("appstore", "intune", "hpadvance", "hpadvanceintune").contains(BuildConfig.FLAVOR)) {
                        // The tapped row is highlighted with cellSelectedBackground. R5 and R4
                        // color the inner card, which the next buildCell or buildCellR4 call
                        // resets. R2 colors the outer card.
                        if (genericHolder is ViewHolderType) {
                            genericHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cellSelectedBackground))
                        }
                        else if (genericHolder is ViewHolderTypeR4) {
                            genericHolder.binding.cardViewInner.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cellSelectedBackground))
                        }
                        else {
                            (genericHolder as ViewHolderTypeR2).binding.cardView.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cellSelectedBackground))
                        }


                        val fileObject: VxFile = VxDocument.getFileFromDocumentObject(document)!!

                        // Only a file that exists and is writable is opened. For any other file
                        // the tap does nothing more.
                        if (fileObject.exists() && fileObject.canWrite()) {
                            try {
                                // Flavors other than appstore and hpadvance pass the file straight
                                // to the activity's secureFile for browsing. Those two flavors go
                                // through the encryption checks below.
                                if (!setOf("appstore", "hpadvance").contains(BuildConfig.FLAVOR)) {
                                    activity.secureFile.browseFile(fileObject)
                                }
                                else {
                                    // The temp directory is cleared, and a new SecureFile replaces
                                    // the activity's, so the request below runs on a fresh object
                                    // rather than the one an earlier tap used.
                                    FileUtility.clearTempDirectory(activity)
                                    activity.secureFile = SecureFile()

                                    val encryptionType = VxApplication.getUserSession().mxSysInfo.fileEncryptionType
                                    val isFileEncrypted = activity.secureFile.isEncrypted(fileObject)
                                    Message.issue("DocumentListAdapter - encryptionType: ${encryptionType}, isFileEncrypted: ${isFileEncrypted}")

                                    // Three cases follow. With no encryption configured and a
                                    // plain file, the file is browsed at once. An encrypted file
                                    // is decrypted with progress and its output browsed. A plain
                                    // file while an encryption type is set is encrypted first.
                                    if ((encryptionType === CryptoManager.EncryptionType.None) && !isFileEncrypted) {
                                        Message.issue("DocumentListAdapter - encryption type is NONE and file not encrypted, browsing directly")
                                        activity.secureFile.browseFile(fileObject)
                                    } else if (isFileEncrypted) {
                                        Message.issue("DocumentListAdapter - file is encrypted, decrypting first")
                                        activity.binding.circleProgress.setProgressText(activity.getString(R.string.PreparingFile))
                                        activity.binding.circleProgress.reset()
                                        // Cancelling the progress view calls
                                        // activity.progressCancelled(). The success callback later
                                        // reads secureFile.shouldCancel to decide whether to
                                        // browse.
                                        activity.binding.circleProgress.setOnCancelListener {
                                            activity.progressCancelled()
                                        }
                                        activity.binding.circleProgress.show()

                                        // The first callback passes each progress value to the
                                        // progress view as a Float. The second receives a Result
                                        // that holds the output path on success.
                                        activity.secureFile.requestBrowse(fileObject,
                                            { progress ->
                                                activity.binding.circleProgress.setProgressValue(progress.toFloat())
                                            },
                                            { result ->
                                                result.onSuccess { outputPath ->

                                                    activity.binding.circleProgress.setProgressValue(1.0F)
                                                    activity.binding.circleProgress.setProgressText(activity.getString(R.string.Complete))
                                                    // After a 2000 ms pause that leaves Complete on
                                                    // screen, the progress view is hidden. If
                                                    // shouldCancel is set, the decrypted output is not
                                                    // opened and the manager reloads the document list
                                                    // instead.
                                                    Handler(Looper.getMainLooper()).postDelayed({
                                                        activity.binding.circleProgress.hide()
                                                        if (!activity.secureFile.shouldCancel) {
                                                            activity.secureFile.browseFile(outputPath)
                                                        }
                                                        else {
                                                            manager.getDocumentList()
                                                        }
                                                    }, 2000)

                                                }
                                                // On failure the progress view is hidden and the
                                                // error is only logged, so nothing is opened.
                                                result.onFailure { error ->
                                                    Message.issue("DocumentListAdapter - cellOnclick - requestBrowse - error: $error")
                                                    activity.binding.circleProgress.hide()
                                                }
                                            }
                                        )
                                    } else {
                                        Message.issue("DocumentListAdapter - cellOnclick - requestEncrypt")
                                        activity.binding.circleProgress.setProgressText(activity.getString(R.string.PreparingFile))
                                        activity.binding.circleProgress.reset()
                                        // This path cannot be cancelled: the cancel listener is
                                        // empty and the button reads Please wait in gray.
                                        activity.binding.circleProgress.setButtonText(activity.getString(R.string.PleaseWait))
                                        activity.binding.circleProgress.setButtonColor(ContextCompat.getColor(activity, R.color.gray))
                                        activity.binding.circleProgress.setOnCancelListener { }
                                        activity.binding.circleProgress.show()
                                        // fileIsBusy stays true until the result callback sets it
                                        // back to false, on success or failure alike.
                                        manager.fileIsBusy = true

                                        activity.secureFile.requestEncrypt(fileObject,
                                            { progress ->
                                                activity.binding.circleProgress.setProgressValue(progress.toFloat())
                                            },
                                            { result ->
                                                manager.fileIsBusy = false
                                                // The adapter is redrawn as soon as the result
                                                // arrives, so every row rebinds and cellOnclick
                                                // re-reads the session's encryption state.
                                                manager.mListAdapter?.notifyDataSetChanged()

                                                result.onSuccess {
                                                    activity.binding.circleProgress.setProgressValue(1.0F)
                                                    activity.binding.circleProgress.setProgressText(activity.getString(R.string.Complete))

                                                    // After 2000 ms the progress view is hidden, the
                                                    // session records the file at 100 percent, and a
                                                    // RefreshDocumentList broadcast is sent, limited to
                                                    // this app's package by setPackage. The file itself
                                                    // is not opened on this path.
                                                    Handler(Looper.getMainLooper()).postDelayed({
                                                        activity.binding.circleProgress.hide()
                                                        val userSession = VxApplication.getUserSession()
                                                        val url: URL = fileObject.toURI().toURL()
                                                        userSession.updateEncryptionStatus(url, 100.0)
                                                        Intent("RefreshDocumentList")
                                                            .setPackage(activity.packageName)
                                                            .let {
                                                                activity.sendBroadcast(it)
                                                            }
                                                    }, 2000)
                                                } // end result onSuccess

                                                // On failure the progress text is not set to
                                                // Complete and the progress is hidden. The error
                                                // goes to the log and to a notification.
                                                result.onFailure { error ->
                                                    activity.binding.circleProgress.hide()
                                                    // Report the error in a notification
                                                    Message.issue("DocumentListAdapter - cellOnclick - requestEncrypt - error: $error")
                                                    VxNotificationView.post(
                                                        activity.getString(R.string.EncryptionFailed),
                                                        error.localizedMessage
                                                    )
                                                }

                                            }
                                        )
                                    } // end if-else encrypt
                                } // end if-else Non-Intune
                            } // end try
                            catch (ex: Exception) {
                                Message.logException("DocumentListAdapter", "OnClickListener", ex)
                                VxFile.viewFile(activity, fileObject, "*/*")
                            }
                        } // end if
                    } // end if Intune
                }
                else {
                    // In action mode a tap flips this index in selectedItems and moves
                    // selectedCount up or down by one. The toolbar title then shows the new count,
                    // for example "2 Selected".
                    if (activity.selectedItems != null && !activity.selectedItems!![index]) {
                        activity.selectedItems!!.put(index, true)
                        activity.selectedCount++
                        activity.binding.actionToolbar.actionToolbar.title = activity.selectedCount.toString() + " " +
                                activity.resources.getString(R.string.Selected)
                    }
                    else {
                        if (activity.selectedItems != null) {
                            activity.selectedItems!!.put(index, false)
                        }
                        activity.selectedCount--
                        activity.binding.actionToolbar.actionToolbar.title = activity.selectedCount.toString() + " " +
                                activity.resources.getString(R.string.Selected)
                    }

                    // Print, and send for flavors ending in "intune", are shown only while at most
                    // one row is selected. For example, with a count of 1, tapping a second row
                    // makes it 2 and hides print. Tapping that row again brings it back to 1 and
                    // shows print. Tapping the last selected row makes it 0 and closes the action
                    // toolbar.
                    if (activity.selectedCount > 1) {
                        if (manager.printMenuOption != null) {
                            manager.printMenuOption!!.isVisible = false
                        }
                        // This flavor ends with "intune", so the send option follows the same
                        // rule as print.
                        if (BuildConfig.FLAVOR.endsWith("intune")) {
                            if (manager.sendMenuOption != null) {
                                manager.sendMenuOption!!.isVisible = false
                            }
                        }
                    }
                    else {
                        if (manager.printMenuOption != null) {
                            manager.printMenuOption!!.isVisible = true
                        }
                        if (BuildConfig.FLAVOR.endsWith("intune")) {
                            if (manager.sendMenuOption != null) {
                                manager.sendMenuOption!!.isVisible = true
                            }
                        }
                    }
                    if (activity.selectedCount == 0) {
                        manager.hideActionToolbar()
                    }
                    // A full redraw rebinds every row, so checkmarks and backgrounds match
                    // selectedItems again.
                    if (manager.mListAdapter != null) {
                        manager.mListAdapter!!.notifyDataSetChanged()
                    }
                } // end if-else set selected
            } // end if-else selectionList
        }

        // A long press opens action mode with this row marked and selectedCount set to 1, and
        // shows print, send and delete. Returning true consumes the press, so no click follows it.
        genericHolder.itemView.setOnLongClickListener {
            manager.showActionToolbar()
            if (activity.selectedItems != null) {
                activity.selectedItems!!.put(index, true)
            }
            activity.binding.actionToolbar.actionToolbar.title = "1 " + activity.resources.getString(R.string.Selected)
            activity.selectedCount = 1
            if (manager.printMenuOption != null) {
                manager.printMenuOption!!.isVisible = true
            }
            if (manager.sendMenuOption != null) {
                manager.sendMenuOption!!.isVisible = true
            }
            if (manager.deleteMenuOption != null) {
                manager.deleteMenuOption!!.isVisible = true
            }
            if (manager.mListAdapter != null) {
                manager.mListAdapter!!.notifyDataSetChanged()
            }
            true
        }
    } // end cellOnClick



    /**
     * Ids are row positions, so an id names a place in the list, not a document. After the list
     * changes, the same id can belong to another document.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
