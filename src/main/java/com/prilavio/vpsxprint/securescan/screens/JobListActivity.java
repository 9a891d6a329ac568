/*
 * Shows the SecureScan job list and opens a job's field list when a row is tapped. On creation it
 * sets up the RecyclerView and starts a chain of asynchronous calls: start a session, then log in,
 * then fetch jobs, whose result fills mListItems, toggles an empty-list overlay and goes through
 * reloadList to create or refresh the adapter. While resumed it registers receivers: a logon
 * broadcast restarts the whole chain, notification intents show a banner, and system-info updates
 * re-check whether SecureScan is still allowed; onMAMPause unregisters each of them. The shared
 * rowIndex field lets a tapped row be drawn highlighted before navigation, and pressing back ends
 * the session and clears the incoming document.
 */
package com.prilavio.vpsxprint.securescan.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxFormat;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.screens.views.LoadingIndicator;
import com.prilavio.vpsxprint.screens.views.OffsetDecoration;
import com.prilavio.vpsxprint.screens.views.VxImage;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.prilavio.vpsxprint.screens.views.VxOverlayView;
import com.prilavio.vpsxprint.securescan.objects.Job;
import com.prilavio.vpsxprint.securescan.objects.SoapFault;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lifecycle work goes in the onMAM* overrides of the Intune base class rather than the plain
 * Activity callbacks.
 */
public class JobListActivity extends MAMAppCompatActivity {

    /**
     * Alias for this, used inside lambdas and anonymous receivers where this would mean the inner
     * object.
     */
    private Activity activity;
    /**
     * Holds the view returned by VxNotificationView.show so the next notification can pass it back
     * in, and so onMAMPause can hand it to processActivityOnPause.
     */
    private VxNotificationView vxNotificationView;
    private RecyclerView mRecyclerView;
    private LoadingIndicator loadingIndicator;
    /**
     * Stays null until the first jobs response; reloadList creates it then and only swaps its list
     * afterwards.
     */
    private JobListRecyclerViewAdapter mListAdapter;
    /**
     * Created lazily the first time a jobs response is empty, then reused.
     */
    private VxOverlayView mOverlayView;
    /**
     * Replaced by a new list on every jobs response; the adapter is given the same reference.
     */
    private List<Job> mListItems;

    /**
     * Both are returned by VxInterface helpers in onMAMResume and unregistered in onMAMPause.
     */
    private BroadcastReceiver messageNotifyReceiver;
    private BroadcastReceiver managedConfigReceiver;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        activity = this;

        VxInitialize.initializeActivity(this);
        setContentView(R.layout.activity_securescan_job_list);
        VxInitialize.initializeLayout(this);

        VxInterface.setupToolbar(this, true);

        loadingIndicator = new LoadingIndicator(this);

        mRecyclerView = findViewById(R.id.RecyclerView);
        // Lets the RecyclerView skip relayout of itself when only the adapter content changes.
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // 5 dp in pixels for the current screen density, for example 10.0 at density 2.0; the cast
        // below truncates any fraction.
        float offsetPx = VxImage.convertDpToPixels(this, 5);

        OffsetDecoration bottomOffsetDecoration = new OffsetDecoration((int) offsetPx, 0);
        mRecyclerView.addItemDecoration(bottomOffsetDecoration);

        // The job list loads once per creation and again on each logon broadcast.
        startSessionProcess();

        // Apply dark mode background for SecureScan views
        if (VxInterface.isDarkMode(activity)) {
            mRecyclerView.setBackgroundColor(ContextCompat.getColor(this, R.color.scanBackground));
        }
    }

    /**
     * The bar is hidden first so a bar shown on an earlier resume disappears once the incoming
     * document is cleared; it is shown, with its button hidden and the file name set, only for
     * RELEASE_5 with an incoming document.
     */
    private void setupBottomView() {
        ScanBottomView scanBottomView = findViewById(R.id.scan_bottom_view);
        scanBottomView.hide();
        if (UserSession.getDisplayVersion() == UserSession.DisplayVersion.RELEASE_5 && VxApplication.getUserSession().incomingDocument != null) {
            scanBottomView.show();
            scanBottomView.hideButton();
            scanBottomView.setFileName(VxApplication.getUserSession().incomingDocument.name);
        }
    }

    //
    // Create session
    //
    void startSessionProcess() {
        // Hidden again only in reloadList; on the fault path the activity finishes instead.
        loadingIndicator.show();
        VxApplication.getSecureScan().startSession((request, response) -> {
            // Requested with a null callback and issued whether or not the session start returned
            // a fault.
            VxApplication.getSecureScan().getSessionConfig(null);
            // The exact-class comparison means a subclass of SoapFault would not take this branch.
            if (response.xmlParser.parseObject != null && response.xmlParser.parseObject.getClass() == SoapFault.class) {
                SoapFault soapFault = (SoapFault)response.xmlParser.parseObject;
                // The message is posted 500 ms later, after finish() below has already run.
                new Handler().postDelayed(() -> VxNotificationView.post(soapFault.message, null), 500);
                finish();
            }
            else {
                // The login response is not inspected; jobs are fetched in its callback either
                // way.
                VxApplication.getSecureScan().login((loginRequest, loginResponse) -> VxApplication.getSecureScan().getJobs((jobsRequest, jobsResponse) -> {
                    mListItems = new ArrayList<>();
                    if (jobsResponse.list != null && jobsResponse.list.size() > 0) {
                        // The double cast through Object converts the untyped response list; its
                        // elements are treated as Job.
                        mListItems.addAll((Collection<? extends Job>) (Object) jobsResponse.list);
                    }
                    // A null list and an empty list both end up here with size 0 and show the
                    // overlay.
                    if (mListItems.size() == 0)
                        showNoItemsView();
                    else
                        hideNoItemsView();

                    reloadList();
                }));
            }
        });
    }

    /**
     * Shows a non-cancelable dialog whose OK returns to the main menu; an inactive session is
     * checked before the SecureScan flag, so its message wins when both apply. Runs on every
     * resume and on each system-info broadcast.
     */
    public void checkSecureScanOption() {
        // Stays empty when both checks pass, which suppresses the dialog below.
        String message = "";

        // Check if session is active -- if not, session has timed out
        if (!UserSession.isActive()) {
            message = getResources().getString(R.string.InvalidSessionID);
        }
        else if (!VxApplication.getUserSession().mxSysInfo.secureScan) {
            message = getResources().getString(R.string.SecureScanDisabled);
        }

        if (!TextUtils.isEmpty(message)) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(message)
                    .setMessage(R.string.ReturnToMainMenu)
                    .setPositiveButton(R.string.OK, (dialog, id) -> {
                        VxInterface.returnToMainMenu(activity);
                    })
                    .setCancelable(false).show();
        }
    }

    /**
     * Restarts the full session, login and jobs chain after a logon completes.
     */
    BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            startSessionProcess();
        }
    };

    BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // The previous view is passed in and the returned one kept for the next call.
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView);
        }
    };

    BroadcastReceiver mxSysInfoUpdatedNotifyReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            checkSecureScanOption();
        }
    };

    /**
     * The overlay text is set once at creation; later calls only show it.
     */
    public void showNoItemsView() {
        if (mOverlayView == null) {
            mOverlayView = VxOverlayView.create(activity);
            mOverlayView.setText(R.string.NoItemsFound);
        }
        mOverlayView.show();
    }

    public void hideNoItemsView() {
        if (mOverlayView != null) {
            mOverlayView.hide();
        }
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onMAMActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        VxApplication.getSecureScan().endSession(null);
        VxApplication.getUserSession().incomingDocument = null;
        finish();
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        // Receivers are registered here and removed in onMAMPause, so they are active only while
        // this screen is in front; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        this.messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);

        activity.registerReceiver(logonReceiver,
                new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"),
                Context.RECEIVER_NOT_EXPORTED);

        activity.registerReceiver(notificationViewReceiver,
                new IntentFilter("VxNotificationView"),
                Context.RECEIVER_NOT_EXPORTED);

        activity.registerReceiver(mxSysInfoUpdatedNotifyReceiver,
                new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"),
                Context.RECEIVER_NOT_EXPORTED);

        // Re-checked on each resume because the session may have timed out while the screen was
        // away.
        checkSecureScanOption();
        VxInterface.processActivityOnResume(activity);
        this.managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);

        // Rebuilt on each resume to reflect changes to the incoming document.
        setupBottomView();
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        // Mirrors the five registrations made in onMAMResume.
        VxInterface.unregisterReceiver(activity, logonReceiver);

        VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity, notificationViewReceiver);

        //
        // Remove our mxSysInfoUpdatedNotifyReceiver now that this activity has been paused
        //
        VxInterface.unregisterReceiver(activity, mxSysInfoUpdatedNotifyReceiver);
        VxInterface.unregisterReceiver(activity, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView);
    }

    /**
     * Adapter position currently drawn as selected; -1 means none. A tap sets it and it is reset
     * after the next screen is started.
     */
    private int rowIndex = -1;
    class JobListRecyclerViewAdapter extends RecyclerView.Adapter<JobListRecyclerViewAdapter.ItemViewHolder> {

        Context mContext;
        List<Job> mItemList;

        JobListRecyclerViewAdapter(Context context, List<Job> itemList) {
            this.mContext = context;
            this.mItemList = itemList;
        }

        /**
         * Only swaps the reference; the caller must notify the adapter, as reloadList does.
         */
        void setListItems(List<Job> itemList) {
            mItemList = itemList;
        }

        @Override
        public int getItemCount() {
            // mItemList is non-null here because reloadList only passes the list built in the jobs
            // callback.
            return this.mItemList.size();
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layoutIdForListItem = R.layout.row_securescan_job;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The RecyclerView attaches row views itself, so inflation must not.
            boolean shouldAttachToParentImmediately = false;

            View view = inflater.inflate(layoutIdForListItem, parent, shouldAttachToParentImmediately);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear));

            // If description is empty, exclude the description text view and center the job name within the container
            if (TextUtils.isEmpty(mItemList.get(position).description)) {
                holder.itemNameCentered.setText(mItemList.get(position).title);
                holder.itemNameCentered.setVisibility(View.VISIBLE);
                holder.itemName.setVisibility(View.GONE);
                holder.itemDescription.setVisibility(View.GONE);

                ViewGroup.LayoutParams params = holder.itemCardView.getLayoutParams();
                // 80 dp fixed height for the centered name, for example 240 px at density 3.0.
                params.height = (int) VxFormat.convertDpToPixels(mContext, 80);
                holder.itemCardView.setLayoutParams(params);
            }
            else{
                holder.itemName.setText(mItemList.get(position).title);
                holder.itemDescription.setText(mItemList.get(position).description);
                holder.itemNameCentered.setVisibility(View.GONE);
                holder.itemName.setVisibility(View.VISIBLE);
                holder.itemDescription.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams params = holder.itemCardView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.itemCardView.setLayoutParams(params);
            }

            // The listener captures the bound position; setting rowIndex and rebinding the row
            // draws it with the selected colors before navigation.
            holder.itemView.setOnClickListener((view) -> {
                rowIndex = position;
                mListAdapter.notifyItemChanged(position);

                // Delay required to show click
                new Handler().postDelayed(() -> {
                    Job job = mItemList.get(position);
                    Intent intent = new Intent(mContext, JobFieldListActivity.class);
                    intent.putExtra("JobID", job.id);
                    intent.putExtra("JobTitle", job.title);
                    // NEW_TASK is set because the intent is started with the adapter's stored
                    // context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    rowIndex = -1;
                    mListAdapter.notifyItemChanged(position);
                }, 100);
            });

            // Colors are applied in layers: base colors, then dark-mode overrides, then the
            // selected-row overrides last so selection wins over both.
            if (UserSession.getDisplayVersion() == UserSession.DisplayVersion.RELEASE_5) {
                holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.backgroundScanJobCell));
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear));
            }
            else {
                holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellBackground));
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cellBackground));
            }
            holder.itemName.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            holder.itemNameCentered.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            holder.itemDescription.setTextColor(ContextCompat.getColor(mContext, R.color.light_theme_gray));

            // Dark mode colors
            if (VxInterface.isDarkMode(activity)) {
                holder.itemBackground.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.scanBackground));
                if (UserSession.getDisplayVersion() == UserSession.DisplayVersion.RELEASE_5) {
                    holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.backgroundScanJobCellDark));
                    holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear));
                }
                else {
                    holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.medium_gray));
                    holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.medium_gray));
                }
                holder.itemName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.itemNameCentered.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.itemDescription.setTextColor(ContextCompat.getColor(mContext, R.color.dark_theme_gray));
            }

            // Applied after the theme colors so a selected row is white on the selected background
            // in light and dark mode alike.
            if (rowIndex == position) {
                holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellSelectedBackground));
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cellSelectedBackground));
                holder.itemName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.itemNameCentered.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.itemDescription.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            }

            // Returning true consumes the long press so no other handler acts on it.
            holder.itemView.setOnLongClickListener((view) -> {
                // Disabled for SecureScan
                return true;
            });
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Looks up the row's views once per inflated layout so binding does not repeat
         * findViewById.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView itemBackground, itemCardView;
            LinearLayout itemLayout;
            TextView itemName, itemNameCentered, itemDescription;

            ItemViewHolder(View itemView) {
                super(itemView);
                itemBackground = itemView.findViewById(R.id.cv);
                itemCardView = itemView.findViewById(R.id.card_view_inner);
                itemLayout = itemView.findViewById(R.id.layout);
                itemName = itemView.findViewById(R.id.job_item_row_name);
                itemNameCentered = itemView.findViewById(R.id.job_item_row_name_centered);
                itemDescription = itemView.findViewById(R.id.job_item_row_desc);
            }
        }
    }

    /**
     * Called only from the jobs callback, after mListItems has been rebuilt; the first call
     * creates the adapter and later calls swap its list and redraw every row.
     */
    private void reloadList() {
        loadingIndicator.hide();
        if (mListAdapter == null) {
            mListAdapter = new JobListRecyclerViewAdapter(this, mListItems);
            mRecyclerView.setAdapter(mListAdapter);
        } else {
            mListAdapter.setListItems(mListItems);
            mListAdapter.notifyDataSetChanged();
        }
    }
}
