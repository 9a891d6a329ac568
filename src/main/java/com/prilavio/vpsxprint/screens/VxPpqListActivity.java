/*
 * Builds the queue list one of two ways: with node jobs it asks the session's PrintRelease for the
 * node job list at the pull printer and reads its printer array, otherwise it sends one
 * MxPrinterList request for personal print queues. Both paths end in showQueues, which keeps only
 * queues with a positive output or retained count. count turns a count field of any type into an
 * int and is used for filtering, for the row text and for the queue type handed on. A tap starts
 * NodeJobListActivity or VxJobListActivity with the extra each one reads.
 */
package com.prilavio.vpsxprint.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.databinding.ActivityPpqListBinding;
import com.prilavio.vpsxprint.databinding.RowPpqBinding;
import com.prilavio.vpsxprint.objects.PrintRelease;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.requests.MxPrinterList;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.screens.views.LoadingIndicator;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The personal print queues holding jobs. With node jobs on and a "PullPrinter", the queues with
 * node jobs at that printer; a tap opens the queue's jobs. Listed again on every resume, so the
 * counts follow releases and deletes.
 */
public class VxPpqListActivity extends MAMAppCompatActivity {

    private Activity activity;
    private ActivityPpqListBinding binding;
    private LoadingIndicator loadingIndicator;
    private VxNotificationView vxNotificationView;
    private BroadcastReceiver messageNotifyReceiver;
    private BroadcastReceiver managedConfigReceiver;
    /**
     * Null when no "PullPrinter" extra was given; it is still passed on to the job screen as is.
     */
    private VxPrinter pullPrinter;
    /**
     * Fixed at create: true only with a pull printer and the session's processNodeJobs set. It
     * chooses both the loading path and the job screen.
     */
    private boolean nodeJobs;
    /**
     * Only queues that hold jobs, in the order the reply listed them.
     */
    private final ArrayList<VxPrinter> queues = new ArrayList<>();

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
        binding = ActivityPpqListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        VxInitialize.initializeLayout(this);
        VxInterface.setupToolbar(this, true);
        loadingIndicator = new LoadingIndicator(this);
        pullPrinter = getIntent().getParcelableExtra("PullPrinter");
        nodeJobs = pullPrinter != null && VxApplication.getUserSession().mxSysInfo.processNodeJobs;
        binding.ppqListEmpty.setText(R.string.NoJobsAvailable);
        binding.ppqList.setLayoutManager(new LinearLayoutManager(this));
        // Nothing is loaded here; onMAMResume starts the first load, as it follows every create.
        binding.ppqList.setAdapter(new PpqListAdapter());
    }

    private void loadQueues() {
        loadingIndicator.show();
        if (nodeJobs) {
            PrintRelease printRelease = VxApplication.getUserSession().printRelease;
            // A failed node job list is passed on as null, which gives an empty list and the empty
            // notice.
            printRelease.issueNodeJobList(pullPrinter, success -> showQueues(success ? printRelease.getPrinterArray() : null));
            return;
        }
        MxPrinterList mxPrinterList = new MxPrinterList();
        // One request with no paging: only what the first reply holds is shown.
        mxPrinterList.printerType = VxPrinter.Type.PERSONAL_PRINT_QUEUE;
        mxPrinterList.printer.name = "";
        mxPrinterList.printer.vpsid = "";
        mxPrinterList.listFilter = VxPrinter.ListFilter.HIDE_DUPLICATE_NAMES.flagValue;
        mxPrinterList.listType = VxPrinter.ListType.PRINT_RELEASE;
        VxRequest request = new VxRequest(mxPrinterList);
        request.setRequestResponseCallback((vxRequest, vxResponse) -> {
            // After a fault the reply's list is still passed to showQueues; a null list gives the
            // empty notice.
            if (!vxResponse.vxFaultItem.faultType.isEmpty()) {
                vxNotificationView = VxNotificationView.show(activity, vxResponse.vxFaultItem.faultString, null, vxNotificationView);
            }
            showQueues(vxResponse.list);
        });
        // If the request is not issued the indicator is hidden and the previous rows stay shown.
        if (!request.issue()) loadingIndicator.hide();
    }

    /** Keeps the queues with output or retained jobs. */
    private void showQueues(List<?> list) {
        loadingIndicator.hide();
        queues.clear();
        if (list != null) {
            for (Object item : list) {
                // Example: counts 0 and 2 keep the queue, 0 and 0 drop it; a count that does not
                // parse counts as 0.
                if (item instanceof VxPrinter && (count(((VxPrinter) item).outputQueueCount) > 0
                        || count(((VxPrinter) item).retainQueueCount) > 0)) {
                    queues.add((VxPrinter) item);
                }
            }
        }
        binding.ppqListEmpty.setVisibility(queues.isEmpty() ? View.VISIBLE : View.GONE);
        binding.ppqList.getAdapter().notifyDataSetChanged();
    }

    /**
     * String.valueOf takes any type, so 3 and "3" both give 3, while null becomes "null", which
     * fails to parse and gives 0, as do blank or space-padded text.
     */
    static int count(Object queueCount) {
        try {
            return Integer.parseInt(String.valueOf(queueCount));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Output jobs are shown first when the queue holds both kinds. */
    private void openQueue(VxPrinter ppq) {
        // The screen class and the extra name must match: NodeJobListActivity reads "PpqPrinter",
        // VxJobListActivity "mxPrinter".
        Intent intent = new Intent(this, nodeJobs ? NodeJobListActivity.class : VxJobListActivity.class);
        intent.putExtra(nodeJobs ? "PpqPrinter" : "mxPrinter", ppq);
        intent.putExtra("PullPrinter", pullPrinter);
        // Example: 2 output and 5 retained jobs open the output queue; 0 and 5 open the retained
        // one.
        intent.putExtra("jobQueueType", count(ppq.outputQueueCount) > 0
                ? PrintRelease.QueueType.OUTPUT.value : PrintRelease.QueueType.RETAINED.value);
        startActivity(intent);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);
        // Not exported, so only this app's broadcasts reach the receiver.
        registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);
        VxInterface.processActivityOnResume(activity);
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);
        // Runs after the receivers are set up; each resume starts a fresh request, and the rows
        // are replaced only when its reply arrives.
        loadQueues();
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity, notificationViewReceiver);
        VxInterface.unregisterReceiver(activity, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView);
    }

    class PpqListAdapter extends RecyclerView.Adapter<PpqListAdapter.PpqViewHolder> {

        @Override
        public int getItemCount() {
            return queues.size();
        }

        @NonNull
        @Override
        public PpqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PpqViewHolder(RowPpqBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PpqViewHolder holder, int position) {
            VxPrinter ppq = queues.get(position);
            holder.row.ppqName.setText(ppq.name);
            // Counts go through count here as well, so a missing count shows as 0.
            holder.row.ppqCounts.setText(getString(R.string.PpqJobCounts,
                    String.valueOf(count(ppq.outputQueueCount)), String.valueOf(count(ppq.retainQueueCount))));
            holder.row.getRoot().setOnClickListener(v -> openQueue(ppq));
        }

        class PpqViewHolder extends RecyclerView.ViewHolder {
            final RowPpqBinding row;

            PpqViewHolder(RowPpqBinding row) {
                super(row.getRoot());
                this.row = row;
            }
        }
    }
}
