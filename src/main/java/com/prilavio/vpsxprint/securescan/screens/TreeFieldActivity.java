/*
 * Lets the user browse a server-side tree of folders, leaves and files for one SecureScan field
 * and pick a path as that field's value. On create, the field is looked up by the "FieldIndex"
 * intent extra and its value is loaded. Then setupDisplay asks for the node at that path: a folder
 * gets its children fetched, while anything else shows the array that came back. Tapping a folder
 * row replaces the list with its children, and tapping a leaf or file marks it as the selection.
 * Back writes the chosen path with setValue, returns the field index as the result and finishes.
 */
package com.prilavio.vpsxprint.securescan.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.callbacks.RequestResponseCallback;
import com.prilavio.vpsxprint.screens.views.LoadingIndicator;
import com.prilavio.vpsxprint.screens.views.OffsetDecoration;
import com.prilavio.vpsxprint.screens.views.VxImage;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.prilavio.vpsxprint.screens.views.VxPopupMenu;
import com.prilavio.vpsxprint.securescan.objects.Field;
import com.prilavio.vpsxprint.securescan.objects.SoapFault;
import com.prilavio.vpsxprint.securescan.objects.TreeField;
import com.prilavio.vpsxprint.securescan.objects.TreeNode;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TreeFieldActivity extends MAMAppCompatActivity {
    private Activity activity;
    /**
     * Rows on screen, shared by reference with the adapter. Each rebuild clears it, adds the "..."
     * parent row from addConstantNodes (when the path is non-empty), then appends the server's
     * nodes.
     */
    List<TreeNode> mListItems = new ArrayList<>();
    private TreeFieldViewAdapter mListAdapter;
    private RecyclerView mRecyclerView;
    private TextView currentPathLabel;

    private Context mContext;
    private TreeField treeField;
    /**
     * Node whose path is shown and saved on back when nothing is selected. It starts as a fresh
     * node holding the field's value and is replaced by whichever row is tapped, folder or not.
     */
    private TreeNode currentNode;
    /**
     * Last tapped leaf or file. It is reset to null whenever a folder row is tapped, and when
     * non-null its path wins over currentNode on back.
     */
    private TreeNode selectedNode = null;
    /**
     * Position of the field in the scan's field list. It defaults to -1 when the extra is missing
     * and is sent back in every result intent.
     */
    private int fieldIndex = 0;
    /**
     * Row highlighted during the 100 ms tap delay; -1 when no tap is pending.
     */
    private int rowIndex = -1;
    /**
     * Row tapped last, redrawn on the next tap so its temporary highlight is cleared.
     */
    private int prevRowIndex = -1;
    
    private VxNotificationView vxNotificationView;
    private LoadingIndicator loadingIndicator;
    private BroadcastReceiver managedConfigReceiver;
    private BroadcastReceiver messageNotifyReceiver;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        this.activity = this;
        VxInitialize.initializeActivity(this);
        setContentView(R.layout.activity_securescan_tree_field);
        VxInitialize.initializeLayout(this);

        this.mContext = this;
        VxInterface.setupToolbar(this,true);

        loadingIndicator = new LoadingIndicator(this);
        mRecyclerView = findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        // 5 dp is converted to pixels for the spacing decoration between rows.
        float offsetPx = VxImage.convertDpToPixels(this, 5);
        OffsetDecoration bottomOffsetDecoration = new OffsetDecoration((int) offsetPx,0);
        mRecyclerView.addItemDecoration(bottomOffsetDecoration);

        RelativeLayout currentPathView = findViewById(R.id.current_path_view);
        currentPathLabel = findViewById(R.id.current_path_label);
        currentPathView.setBackgroundColor(0xffefeff5);

        // A missing extra gives index -1. Any exception from the lookup, cast or value request is
        // logged and treeField may stay null, so the list stays empty and back just closes the
        // screen.
        try {
            this.fieldIndex = this.getIntent().getIntExtra("FieldIndex", -1);
            this.treeField = (TreeField) VxApplication.getSecureScan().scanFields.get(fieldIndex);
            // setupDisplay runs only after the value arrives, because it builds the starting node
            // from treeField.value.
            this.treeField.getValue(this, (req,resp) -> setupDisplay());
        } catch (Exception e) {
            Message.logException("TreeFieldActivity","",e);
        }

        // Dark mode replaces the light path-bar colour set above and recolours the list
        // background.
        if (VxInterface.isDarkMode(this.activity)) {
            currentPathView.setBackgroundColor(0xff2c2c2e);
            mRecyclerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.scanBackground));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.securescan_menu, menu);
        final MenuItem item = menu.findItem(R.id.action_menu);
        View actionView = item.getActionView();
        ImageView menuImage = actionView.findViewById(R.id.image);
        menuImage.setImageResource(R.drawable.menu_white);
        item.getActionView().setOnClickListener(view -> {
            VxPopupMenu vxPopupMenu = VxPopupMenu.create(mContext, item.getActionView(), R.menu.securescan_popup_menu);
            MenuItem menuItem = vxPopupMenu.getMenu().findItem(R.id.securescan_menu_reset);
            menuItem.setVisible(true);
            VxInterface.updateDefaultMenuItemColor(this.activity, menuItem);
            VxPopupMenu.show(vxPopupMenu, true);
        });

        return true;
    }

    /**
     * Resets the field, then returns the field index with Field.ACTIVITY_REQUEST_CODE_PATH as the
     * result code and closes 200 ms later. It skips onBackPressed, so no tree choice is written.
     */
    public void resetTapped(MenuItem item) {
        this.treeField.resetField(mContext, (req,resp) -> {
            setResult(Field.ACTIVITY_REQUEST_CODE_PATH,new Intent().putExtra("FieldIndex",fieldIndex));
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> activity.finish(), 200);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed so it saves the value the same way as
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is how the choice is saved: a tapped leaf or file wins, otherwise the folder
        // currently shown becomes the field value. With no field or no folder shown yet, the
        // screen closes and the value stays as it was.
        if (treeField == null || currentNode == null) {
            finish();
            return;
        }
        if(selectedNode == null) {
            treeField.value = currentNode.path;
        } else {
            treeField.value = selectedNode.path;
        }

        // The indicator stays up until setValue answers. Only then are the result set and finish
        // posted.
        loadingIndicator.show(getResources().getString(R.string.Loading));
        this.treeField.setValue(mContext, treeField.value,(req,resp) -> {
            setResult(Field.ACTIVITY_REQUEST_CODE_PATH,new Intent().putExtra("FieldIndex",fieldIndex));
            loadingIndicator.hide();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> activity.finish(), 200);
        });
    }

    /**
     * Two-step load: first ask for the node at the field's current path, then decide from its kind
     * whether to list its children or show the returned array. It is called once, from the
     * getValue callback in onMAMCreate.
     */
    private void setupDisplay() {
        // Cleared before the null check so a missing field leaves an empty list.
        this.mListItems.clear();
        if (treeField == null) {
            return;
        }
        setTitle(treeField.title);

        loadingIndicator.show();
        this.currentNode = new TreeNode();
        this.currentNode.path = treeField.value;

        // Used only when the starting node is a folder. A SOAP fault shows an error and leaves the
        // list as it was. Otherwise the list is rebuilt as the parent row plus the children in
        // parseArray, where the cast through Object is unchecked.
        RequestResponseCallback childNodesCallback = (req,resp) -> {
            if (resp.xmlParser.parseObject != null && resp.xmlParser.parseObject.getClass() == SoapFault.class) {
                loadingIndicator.hide();
                SoapFault fault = (SoapFault) resp.xmlParser.parseObject;
                VxNotificationView.show(this.activity, this.activity.getString(R.string.Error), fault.message, null);
            } else {
                this.mListItems.clear();
                addConstantNodes();
                this.mListItems.addAll((Collection<? extends TreeNode>) (Object) resp.xmlParser.parseArray);
                reloadList();

            }
        };

        // Hides the loading indicator on every answer. A folder leads to a second request for
        // currentNode's children. A leaf, a file or no parsed node shows this response's
        // parseArray directly. The local selectedNode shadows the field, so the field stays null
        // here.
        RequestResponseCallback selectedNodeCallback = (req,resp) -> {
            loadingIndicator.hide();
            if(resp.xmlParser.parseObject != null && resp.xmlParser.parseObject.getClass() == SoapFault.class) {
                SoapFault fault = (SoapFault)resp.xmlParser.parseObject;
                VxNotificationView.show(this.activity, this.activity.getString(R.string.Error), fault.message, null);
            } else {
                TreeNode selectedNode = (TreeNode)resp.xmlParser.parseObject;
                if(selectedNode != null && !selectedNode.isLeaf && !selectedNode.isFile) {
                    currentNode.getChildNodes(mContext,treeField.jobId,treeField.id,childNodesCallback);
                } else {
                    this.mListItems.clear();
                    addConstantNodes();
                    this.mListItems.addAll((Collection<? extends TreeNode>) (Object) resp.xmlParser.parseArray);
                    reloadList();
                }
            }
        };
        // Starts the chain; no list is built until one of the two callbacks above runs.
        currentNode.getSelectedNode(mContext,treeField.jobId,treeField.id,selectedNodeCallback);
    }

    /**
     * Sets the path label and prepends the "..." row. It must run right after each clear so the
     * parent row is always row 0 when the path is non-empty.
     */
    private void addConstantNodes() {
        if(currentNode.path.length()>0) {
            currentPathLabel.setText(currentNode.path);
        } else {
            currentPathLabel.setText("/");
        }

        // Entry for navigating to the parent path
        if(currentNode.path.length() > 0) {
            TreeNode node = new TreeNode();
            node.name = "...";
            node.path = currentNode.path.substring(0, currentNode.path.lastIndexOf("/"));
            this.mListItems.add(node);
        }
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
    }

    /*
     Broadcast receiver to listen for the notification that a logon has completed.
   */
    BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            VxInterface.returnToMainMenu(TreeFieldActivity.this.activity);
        }
    };

    /*
       Broadcast receiver that displays the notification view on the screen
    */
    BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            vxNotificationView = VxNotificationView.show(TreeFieldActivity.this.activity,intent, vxNotificationView);
        }
    };

    /**
     * The session check comes first, so mxSysInfo is read only while a session is active. An empty
     * message means nothing is shown. Otherwise a non-cancelable dialog's OK is the only way out,
     * and it returns to the main menu.
     */
    BroadcastReceiver mxSysInfoUpdatedNotifyReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String message = "";
            if(!UserSession.isActive()) {
                message = getResources().getString(R.string.InvalidSessionID);
            } else if (!VxApplication.getUserSession().mxSysInfo.secureScan) {
                message = getResources().getString(R.string.SecureScanDisabled);
            }

            if (!TextUtils.isEmpty(message)) {
                new MaterialAlertDialogBuilder(TreeFieldActivity.this.activity)
                        .setTitle(message)
                        .setMessage(R.string.ReturnToMainMenu)
                        .setPositiveButton(R.string.OK, (dialog, which) -> VxInterface.returnToMainMenu(TreeFieldActivity.this.activity))
                        .setCancelable(false)
                        .show();
            }
        }
    };

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // Each receiver registered here is unregistered in onMAMPause, so they listen only while
        // the screen is in the foreground. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
        // from reaching them.
        this.messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(this.activity);
        activity.registerReceiver(logonReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);
        activity.registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);
        activity.registerReceiver(mxSysInfoUpdatedNotifyReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
        VxInterface.processActivityOnResume(this.activity);
        managedConfigReceiver =  VxInterface.listenForManagedConfigChanges(this.activity);

        // The first resume may come before any data has loaded. It then attaches an adapter over
        // the still-empty list, and later callbacks refill it through reloadList.
        reloadList();
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        VxInterface.unregisterReceiver(this.activity,logonReceiver);
        VxInterface.unregisterReceiver(this.activity,messageNotifyReceiver);
        VxInterface.unregisterReceiver(this.activity,notificationViewReceiver);
        VxInterface.unregisterReceiver(this.activity,mxSysInfoUpdatedNotifyReceiver);
        VxInterface.unregisterReceiver(this.activity,managedConfigReceiver);
        // The notification view is handed over on pause so it can be dealt with while the screen
        // is not showing.
        VxInterface.processActivityOnPause(this, this.vxNotificationView);
    }

    /**
     * The first call creates and attaches the adapter over mListItems. Later calls pass the same
     * list and notify a full change, because rows are replaced wholesale rather than edited one by
     * one.
     */
    private void reloadList() {
        if (this.mListAdapter == null) {
            this.mListAdapter = new TreeFieldViewAdapter(this, mListItems);
            mRecyclerView.setAdapter(mListAdapter);
        } else {
            this.mListAdapter.setListItems(this.mListItems);
            this.mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds tree rows and handles taps. The click logic reads and writes the activity's rowIndex,
     * prevRowIndex, selectedNode and currentNode rather than keeping its own state.
     */
    class TreeFieldViewAdapter extends RecyclerView.Adapter<TreeFieldViewAdapter.ItemViewHolder> {
        Context mContext;
        List<TreeNode> mItemList;

        TreeFieldViewAdapter(Context context, List<TreeNode> list) {
            mContext = context;
            mItemList = list;
        }

        /**
         * Swaps the backing list; the caller must notify afterwards, as reloadList does.
         */
        void setListItems(List<TreeNode> list) {
            this.mItemList = list;
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        @Override
        @NonNull
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_securescan_tree_field, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder viewHolder, int position) {
            final TreeNode node = mItemList.get(position);
            viewHolder.itemPath.setText(node.path);
            viewHolder.itemName.setText(node.name);

            // A tap first sets rowIndex and redraws the row so the highlight shows at once. The
            // real action runs 100 ms later. The position used is the one captured when the row
            // was bound.
            viewHolder.itemView.setOnClickListener(v -> {
                rowIndex = position;
                mListAdapter.notifyItemChanged(position);

                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    // After the delay, the node at that position becomes currentNode whatever its
                    // kind, so back saves it if no leaf is selected later.
                    TreeNode selectedNode = mItemList.get(position);
                    currentNode = selectedNode;
                    // Colours are first reset to the light defaults, then set to selected colours
                    // only if the node is a leaf or file.
                    viewHolder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellBackground));
                    viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext,R.color.cellBackground));
                    viewHolder.itemName.setTextColor(ContextCompat.getColor(mContext,R.color.black));

                    // A leaf or file becomes the selection and is painted as selected, and no
                    // request is made.
                    if(selectedNode.isLeaf || selectedNode.isFile) {
                        TreeFieldActivity.this.selectedNode = selectedNode;
                        viewHolder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellSelectedBackground));
                        viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext,R.color.cellSelectedBackground));
                        viewHolder.itemName.setTextColor(ContextCompat.getColor(mContext,R.color.white));
                    } else {
                        // Any other node clears the selection and loads its children. On success
                        // the list becomes "..." pointing to this node's parent, followed by the
                        // children. A fault shows an error and leaves the rows unchanged.
                        TreeFieldActivity.this.selectedNode = null;
                        selectedNode.getChildNodes(mContext, treeField.jobId, treeField.id, (req, resp) -> {
                            if (resp.xmlParser.parseObject != null && resp.xmlParser.parseObject.getClass() == SoapFault.class) {
                                SoapFault fault = (SoapFault) resp.xmlParser.parseObject;
                                VxNotificationView.show(TreeFieldActivity.this.activity, TreeFieldActivity.this.activity.getString(R.string.Error), fault.message, null);
                            } else {
                                TreeFieldActivity.this.mListItems.clear();
                                TreeFieldActivity.this.addConstantNodes();
                                TreeFieldActivity.this.mListItems.addAll((Collection<? extends TreeNode>) (Object) resp.xmlParser.parseArray);
                                TreeFieldActivity.this.reloadList();
                            }
                        });
                    }

                    // The pending highlight is dropped and both this row and the previous tapped
                    // row are redrawn, so only a row matching selectedNode stays highlighted.
                    // After a folder load, these positions refer to the new list.
                    rowIndex = -1;
                    mListAdapter.notifyItemChanged(position);
                    if(prevRowIndex != -1) {
                        mListAdapter.notifyItemChanged(prevRowIndex);
                    }
                    prevRowIndex = position;
                }, 100);
            });

            // Default cell background colors and text colors
            viewHolder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellBackground));
            viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext,R.color.cellBackground));
            viewHolder.itemName.setTextColor(ContextCompat.getColor(mContext,R.color.black));

            if (VxInterface.isDarkMode(TreeFieldActivity.this.activity)) {
                viewHolder.itemBackground.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.scanBackground));
                viewHolder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.medium_gray));
                viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext,R.color.medium_gray));
                viewHolder.itemName.setTextColor(ContextCompat.getColor(mContext,R.color.white));
            }

            // A row is highlighted while its tap is pending or when its node is the stored
            // selection, compared by reference rather than by path.
            if(rowIndex == position || selectedNode == node) {
                viewHolder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellSelectedBackground));
                viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext,R.color.cellSelectedBackground));
                viewHolder.itemName.setTextColor(ContextCompat.getColor(mContext,R.color.white));
            }
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Caches the row layout's views once per holder so binding does no repeated lookups.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView itemBackground;
            CardView itemCardView;
            LinearLayout itemLayout;
            TextView itemName;
            TextView itemPath;

            ItemViewHolder(View itemView) {
                super(itemView);
                itemBackground = itemView.findViewById(R.id.cv);
                itemCardView = itemView.findViewById(R.id.card_view_inner);
                itemLayout = itemView.findViewById(R.id.tree_node_layout);
                itemName = itemView.findViewById(R.id.tree_node_item_row_name);
                itemPath = itemView.findViewById(R.id.tree_node_item_row_path);
            }
        }
    }
}
