/*
 * Shows the user's stored documents in tabbed lists, handing list loading, the tab bar and the
 * action toolbar to a DocumentListManager created in onMAMCreate. Row selection is tracked by
 * position in the manager's currently displayed list through selectedItems and selectedCount. The
 * toolbar's print, delete and send actions read that selection, clear it, and act on the chosen
 * documents. Receivers for notifications, managed configuration changes and list refreshes are
 * registered in onMAMResume and removed in onMAMPause, and each resume reloads the document list.
 */
package com.prilavio.vpsxprint.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxFile;
import com.prilavio.vpsxprint.databinding.ActivityDocumentListBinding;
import com.prilavio.vpsxprint.file.SecureFile;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.objects.VxTabBarOption;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.io.File;
import java.util.List;

public class DocumentListActivity extends MAMAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Activity activity;
    public ActivityDocumentListBinding binding;

    private Context mContext;
    private DocumentListManager manager;
    private VxNotificationView vxNotificationView;

    private BroadcastReceiver messageNotifyReceiver;
    private BroadcastReceiver managedConfigReceiver;

    public SecureFile secureFile = new SecureFile();

    /**
     * Keys are positions in manager.getDisplayedList(), so a selection only has meaning for the
     * list showing when it was made; clearSelectedItems writes false to every displayed position.
     */
    public SparseBooleanArray selectedItems;
    public int selectedCount;

    /**
     * Replaces any shown notification view with one built from the broadcast intent, and keeps the
     * returned view so onMAMPause can hand it to processActivityOnPause.
     */
    BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView);
        }
    };

    /**
     * Only tells the adapter to redraw from the data it already holds; onRefresh, by contrast,
     * calls getDocumentList.
     */
    BroadcastReceiver documentRefreshReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            manager.mListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        activity = this;
        mContext = this;

        // The manager must exist and be set up before any receiver or tap handler runs, since they
        // all dereference it.
        manager = new DocumentListManager(this);
        manager.setup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The view's tag must hold a decimal index. The same index picks both the tab option and the
     * ListType entry, so the two lists must stay in the same order. A disabled tab or a null
     * option list leaves the current list as it is.
     */
    public void tabBarButtonTapped(View view) {
        int index = Integer.parseInt(view.getTag().toString());
        VxTabBarOption option = null;

        if (manager.mTabBarOptions != null) {
            option = manager.mTabBarOptions.get(index);
            if (option.isEnabled) {
                manager.mDisplayedListType = DocumentListManager.ListType.getEntries().get(index);
                manager.getDocumentList();

                if (manager.mTabBar != null) {
                    manager.mTabBar.selectOption(option);
                }
            }
        }
    }

    /**
     * Creates the array once and then resets it, so repeated calls keep the same instance.
     */
    public void setupSelectedItems() {
        if (selectedItems == null) {
            selectedItems = new SparseBooleanArray();
        }

        clearSelectedItems();
    }

    public void clearSelectedItems() {
        if (selectedItems != null) {
            List<VxDocument> displayedList = manager.getDisplayedList();
            if (displayedList != null) {
                for (int i = 0; i < displayedList.size(); i++) {
                    selectedItems.put(i, false);
                }
            }

            // selectedCount is zeroed even when the displayed list is null.
            selectedCount = 0;
        }
    }

    // The user pressed Cancel on the circular progress view while it is performing a long-running
    // task.
    public void progressCancelled() {
        // Cancel is ignored while manager.fileIsBusy is true; otherwise the SecureFile is flagged
        // to stop, the progress view is hidden and the rows are redrawn.
        if (!manager.fileIsBusy) {
            secureFile.setShouldCancel(true);
            binding.circleProgress.hide();

            if (manager.mListAdapter != null) {
                manager.mListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        binding.documentListSwipeRefresh.setRefreshing(true);
        manager.getDocumentList();
    }

    /**
     * Only the first selected position is printed, even when several are selected, and it goes to
     * PrintActivity as the mxDocument extra. The selection is cleared and the toolbar hidden
     * whether or not a document was found.
     */
    public void printSelectedDocuments(MenuItem item) {
        VxDocument selectedDoc = null;

        if (selectedItems != null) {
            List<VxDocument> displayedList = manager.getDisplayedList();

            if (displayedList != null) {
                for (int i = 0; i < displayedList.size(); i++) {
                    if (selectedItems.get(i)) {
                        selectedDoc = displayedList.get(i);
                        break;
                    }
                }
            }
        }
        clearSelectedItems();

        if (selectedDoc != null) {
            Intent printIntent = new Intent(this, PrintActivity.class);
            printIntent.putExtra("mxDocument", selectedDoc);
            startActivity(printIntent);
        }

        manager.hideActionToolbar();
    }

    /**
     * Unlike print and send, this deletes every selected position. A failed delete only raises a
     * message and the loop carries on. The list is then reloaded so positions match the files that
     * remain.
     */
    public void deleteSelectedDocuments(MenuItem item) {
        VxDocument selectedDoc = null;

        if (selectedItems != null) {
            List<VxDocument> displayedList = manager.getDisplayedList();

            if (displayedList != null) {
                for (int i = 0; i < displayedList.size(); i++) {
                    if (selectedItems.get(i)) {
                        selectedDoc = displayedList.get(i);
                        File documentFile = VxDocument.getFileFromDocumentObject(selectedDoc);

                        boolean didDelete = documentFile.delete();

                        if (!didDelete) {
                            Message.issue("Error Deleting Document (%s)", selectedDoc.name);
                        }
                    }
                }
            }
        }
        clearSelectedItems();
        manager.getDocumentList();
    }

    /**
     * Shares the first selected document; with none selected it shows DocumentNotFound and closes
     * the toolbar.
     */
    public void sendSelectedDocuments(MenuItem item) {
        String mimeType = "";
        VxDocument selectedDoc = null;

        if (selectedItems != null) {
            List<VxDocument> displayedList = manager.getDisplayedList();

            if (displayedList != null) {
                for (int i = 0; i < displayedList.size(); i++) {
                    if (selectedItems.get(i)) {
                        selectedDoc = displayedList.get(i);
                        break;
                    }
                }
            }
        }

        clearSelectedItems();

        if (selectedDoc == null) {
            Toast.makeText(mContext, mContext.getText(R.string.DocumentNotFound), Toast.LENGTH_SHORT).show();
            manager.hideActionToolbar();
            return;
        }

        String[] nameParts = selectedDoc.name.split("\\.");
        String ext = nameParts[nameParts.length - 1];

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        mimeType = mime.getMimeTypeFromExtension(ext);

        if (mimeType == null)
            mimeType = "*/*";

        File documentFile = VxDocument.getFileFromDocumentObject(selectedDoc);
        VxFile.sendFile(mContext, documentFile, mimeType);

        manager.hideActionToolbar();
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. All four receivers set up in
        // this method are unregistered in onMAMPause and registered again on the next resume.
        activity.registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);
        // Reloads on every resume, so the list matches the files present when the screen returns.
        manager.getDocumentList();

        VxInterface.processActivityOnResume(activity);
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);

        activity.registerReceiver(documentRefreshReceiver, new IntentFilter("RefreshDocumentList"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity, notificationViewReceiver);
        VxInterface.unregisterReceiver(activity, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView);

        VxInterface.unregisterReceiver(this, documentRefreshReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode by hiding the action toolbar; only a press made outside
        // action mode closes the screen.
        if (manager.actionModeEnabled) {
            manager.hideActionToolbar();
        } else {
            finish();
        }
    }
}
