/*
 * Lists the jobs of one queue with MxJobList, keeps the checked job ids in an ordered set and
 * sends them comma-joined in an MxJobRelease or, after a confirm dialog, an MxJobDelete. Every
 * action reply, success or fault, ends in loadJobs, which clears both the jobs and the selection
 * and rebuilds the list, so a finished action shows the server's current queue with nothing
 * checked. readExtras is the hook subclasses override to take the queue from another extra.
 * Notification receivers live only between resume and pause.
 */
package com.prilavio.vpsxprint.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.databinding.ActivityJobListBinding;
import com.prilavio.vpsxprint.databinding.RowPrintJobBinding;
import com.prilavio.vpsxprint.objects.PrintRelease;
import com.prilavio.vpsxprint.objects.VxPrintJob;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.requests.MxJobDelete;
import com.prilavio.vpsxprint.requests.MxJobList;
import com.prilavio.vpsxprint.requests.MxJobRelease;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.requests.VxResponse;
import com.prilavio.vpsxprint.screens.views.LoadingIndicator;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The jobs held in one queue (output or retained) of a personal print queue ("mxPrinter"). The user
 * checks jobs and releases them (to "PullPrinter" when given) or deletes them.
 */
public class VxJobListActivity extends MAMAppCompatActivity {

    /**
     * Protected so a subclass's readExtras can set it; when it stays null the title is left
     * unchanged.
     */
    protected VxPrinter ppqPrinter;
    /**
     * Null without a "PullPrinter" extra; it is passed as is to the list and release requests.
     */
    protected VxPrinter pullPrinter;
    /**
     * OUTPUT when "jobQueueType" is missing; list, release and delete all use the same value.
     */
    protected PrintRelease.QueueType queueType;

    private Activity activity;
    private ActivityJobListBinding binding;
    private LoadingIndicator loadingIndicator;
    private VxNotificationView vxNotificationView;
    private BroadcastReceiver messageNotifyReceiver;
    private BroadcastReceiver managedConfigReceiver;
    /**
     * Holds only the VxPrintJob items of the last listing; emptied on every reply.
     */
    private final ArrayList<VxPrintJob> jobs = new ArrayList<>();
    /**
     * Insertion order is kept, so the joined id string follows the order the user checked jobs in;
     * checking an id twice adds nothing.
     */
    private final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();

    /**
     * Shows a broadcast notification on this screen, passing in the view already shown.
     */
    BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView);
        }
    };

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        activity = this;
        VxInitialize.initializeActivity(this);
        binding = ActivityJobListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        VxInitialize.initializeLayout(this);
        VxInterface.setupToolbar(this, true);
        loadingIndicator = new LoadingIndicator(this);
        // Must run before loadJobs at the end of this method, which builds its request from the
        // fields set here.
        readExtras();
        if (ppqPrinter != null) setTitle(ppqPrinter.name);
        binding.jobListEmpty.setText(R.string.NoJobsAvailable);
        binding.jobList.setLayoutManager(new LinearLayoutManager(this));
        binding.jobList.setAdapter(new JobListAdapter());
        // The ids are joined when the button is tapped, so the request carries the checks made up
        // to the tap; ids checked as "a" then "b" give "a,b".
        binding.releaseButton.setOnClickListener(v -> issueJobAction(
                new MxJobRelease(ppqPrinter, pullPrinter, queueType, TextUtils.join(",", selectedIds))));
        // Delete asks first; Cancel only closes the dialog and sends nothing.
        binding.deleteButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.DeleteJobsConfirm)
                .setPositiveButton(R.string.DeleteJobs, (dialog, which) -> issueJobAction(
                        new MxJobDelete(ppqPrinter, queueType, TextUtils.join(",", selectedIds))))
                .setNegativeButton(R.string.Cancel, null)
                .show());
        loadJobs();
    }

    /** Reads the queue from "mxPrinter"; NodeJobListActivity reads it from "PpqPrinter". */
    protected void readExtras() {
        ppqPrinter = getIntent().getParcelableExtra("mxPrinter");
        pullPrinter = getIntent().getParcelableExtra("PullPrinter");
        queueType = PrintRelease.QueueType.fromValue(
                getIntent().getIntExtra("jobQueueType", PrintRelease.QueueType.OUTPUT.value));
    }

    private void loadJobs() {
        VxRequest request = new VxRequest(new MxJobList(ppqPrinter, pullPrinter, queueType));
        // Faults and successes take the same path, so the indicator is hidden and the selection
        // reset however the reply went.
        request.setRequestResponseCallback((vxRequest, vxResponse) -> {
            loadingIndicator.hide();
            jobs.clear();
            // The selection is dropped with the jobs, so the buttons never carry ids from an
            // earlier listing.
            selectedIds.clear();
            // A non-empty fault type marks an error; the jobs then stay empty and the empty notice
            // shows.
            if (!vxResponse.vxFaultItem.faultType.isEmpty()) {
                showFault(vxResponse);
            } else if (vxResponse.list != null) {
                for (Object item : vxResponse.list) {
                    // Items of any other type in the reply are skipped.
                    if (item instanceof VxPrintJob) jobs.add((VxPrintJob) item);
                }
            }
            binding.jobListEmpty.setVisibility(jobs.isEmpty() ? View.VISIBLE : View.GONE);
            // With the selection now empty this disables both buttons.
            selectionChanged();
            binding.jobList.getAdapter().notifyDataSetChanged();
        });
        loadingIndicator.show();
        // If the request is not issued the indicator is hidden at once instead of waiting for a
        // reply.
        if (!request.issue()) loadingIndicator.hide();
    }

    /** Sends a release or delete of the checked jobs, then lists the queue again. */
    private void issueJobAction(Object requestObject) {
        VxRequest request = new VxRequest(requestObject);
        // The queue is listed again after a fault too, so the screen follows the server whatever
        // happened.
        request.setRequestResponseCallback((vxRequest, vxResponse) -> {
            if (!vxResponse.vxFaultItem.faultType.isEmpty()) showFault(vxResponse);
            // The indicator shown for the action stays up through this listing and is hidden by
            // its reply.
            loadJobs();
        });
        loadingIndicator.show();
        if (!request.issue()) loadingIndicator.hide();
    }

    private void showFault(VxResponse vxResponse) {
        // The returned view is kept so that pause can hand it to processActivityOnPause.
        vxNotificationView = VxNotificationView.show(activity, vxResponse.vxFaultItem.faultString, null, vxNotificationView);
    }

    private void selectionChanged() {
        // Both actions need at least one checked job; unchecking the last job disables both
        // buttons.
        binding.releaseButton.setEnabled(!selectedIds.isEmpty());
        binding.deleteButton.setEnabled(!selectedIds.isEmpty());
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);
        // Not exported, so only broadcasts from this app reach the receiver.
        registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);
        VxInterface.processActivityOnResume(activity);
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        // Each receiver registered in resume is removed here, so none of them outlives the screen
        // being in front.
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity, notificationViewReceiver);
        VxInterface.unregisterReceiver(activity, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView);
    }

    class JobListAdapter extends RecyclerView.Adapter<JobListAdapter.JobViewHolder> {

        @Override
        public int getItemCount() {
            return jobs.size();
        }

        @NonNull
        @Override
        public JobViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JobViewHolder(RowPrintJobBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull JobViewHolder holder, int position) {
            VxPrintJob job = jobs.get(position);
            holder.row.jobSelected.setText(job.name);
            // The check state comes from selectedIds, not from the recycled view, so a reused row
            // never shows another job's check.
            holder.row.jobSelected.setChecked(selectedIds.contains(job.id));
            holder.row.jobDetail.setText(getString(R.string.PrintJobDetail, job.date, job.pages));
            holder.row.jobSelected.setOnClickListener(v -> {
                // When the listener runs the checkbox has already toggled, so its new state
                // decides whether the id is added or removed.
                if (holder.row.jobSelected.isChecked()) selectedIds.add(job.id);
                else selectedIds.remove(job.id);
                selectionChanged();
            });
            // A tap anywhere on the row goes through the checkbox's click, toggling it and
            // updating the selection the same way.
            holder.row.getRoot().setOnClickListener(v -> holder.row.jobSelected.performClick());
        }

        class JobViewHolder extends RecyclerView.ViewHolder {
            final RowPrintJobBinding row;

            JobViewHolder(RowPrintJobBinding row) {
                super(row.getRoot());
                this.row = row;
            }
        }
    }
}
