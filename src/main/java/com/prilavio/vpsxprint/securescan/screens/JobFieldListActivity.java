/*
 * Shows a scan job's fields in a list and sends each tap to the editor that suits the field's
 * type. On create it asks the secure-scan service for the job's fields. When that reply arrives it
 * marks the screen loaded and asks for every field's value, and each value reply redraws one row.
 * The adapter draws its rows straight from the shared scanFields list. After an editor closes,
 * onMAMResume asks for the values again, but only once the first load has finished.
 */
package com.prilavio.vpsxprint.securescan.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.scan.ScanPreviewListActivity;
import com.prilavio.vpsxprint.screens.views.LoadingIndicator;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.prilavio.vpsxprint.securescan.objects.EmailField;
import com.prilavio.vpsxprint.securescan.objects.Field;
import com.prilavio.vpsxprint.securescan.objects.ListField;
import com.prilavio.vpsxprint.securescan.objects.SearchField;
import com.prilavio.vpsxprint.securescan.objects.SelectField;
import com.prilavio.vpsxprint.securescan.objects.SoapFault;
import com.prilavio.vpsxprint.securescan.objects.TreeField;

import java.util.List;

/**
 * The fields of one scan job with their current values. A tap opens the field's editor; Scan opens the scan
 * screens for this job ("JobID").
 */
public class JobFieldListActivity extends com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity {
    /**
     * Kept so lambdas and receivers can reach this screen.
     */
    private Activity activity;
    private String jobId;
    private RecyclerView recyclerView;
    private LoadingIndicator loadingIndicator;
    private VxNotificationView vxNotificationView;
    private BroadcastReceiver messageNotifyReceiver;
    /**
     * Set once the getJobFields reply arrives; until then a resume must not refresh values.
     */
    private boolean loaded;

    /**
     * Sends the user back to the main menu when a logon completes.
     */
    BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) { VxInterface.returnToMainMenu(activity); }
    };

    /**
     * Passes the broadcast to VxNotificationView and keeps the view it returns for the next
     * message and for onMAMPause.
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
        setContentView(R.layout.activity_securescan_job_field_list);
        VxInitialize.initializeLayout(this);
        VxInterface.setupToolbar(this, true);
        setTitle(getIntent().getStringExtra("JobTitle"));
        jobId = getIntent().getStringExtra("JobID");
        loadingIndicator = new LoadingIndicator(this);

        recyclerView = findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FieldAdapter());

        findViewById(R.id.scan_button).setOnClickListener(v ->
                startActivity(new Intent(activity, ScanPreviewListActivity.class).putExtra("JobID", jobId)));

        loadingIndicator.show();
        // A fault reply still marks the screen loaded and refreshes, so the list shows whatever
        // scanFields holds once the error is shown.
        VxApplication.getSecureScan().getJobFields(jobId, (request, response) -> {
            loadingIndicator.hide();
            if (response.xmlParser.parseObject instanceof SoapFault) {
                vxNotificationView = VxNotificationView.show(activity, getString(R.string.Error),
                        ((SoapFault) response.xmlParser.parseObject).message, vxNotificationView);
            }
            loaded = true;
            refreshValues();
        });
    }

    /** Reads every field's value again (after an editor closes) and redraws its row. */
    private void refreshValues() {
        // Redrawing the whole list first makes the row count match scanFields before any per-row
        // update arrives.
        List<Field> fields = VxApplication.getSecureScan().scanFields;
        recyclerView.getAdapter().notifyDataSetChanged();
        for (int i = 0; i < fields.size(); i++) {
            // The lambda needs a final copy of the index; each reply then redraws only its own
            // row, so the reply for field 2 redraws row 2.
            final int row = i;
            fields.get(i).getValue(this, (request, response) -> recyclerView.getAdapter().notifyItemChanged(row));
        }
    }

    /** The editor of a field: its screen, told the field's index in scanFields. */
    private void openField(int index) {
        Field field = VxApplication.getSecureScan().scanFields.get(index);
        // SelectField is tested before SearchField because SelectField extends SearchField; in the
        // other order a select field would open the search editor. A field of none of these types
        // opens nothing.
        Class<?> screen;
        if (field instanceof EmailField) screen = EmailFieldActivity.class;
        else if (field instanceof SelectField) screen = SelectFieldActivity.class;
        else if (field instanceof SearchField) screen = SearchFieldActivity.class;
        else if (field instanceof TreeField) screen = TreeFieldActivity.class;
        else if (field instanceof ListField) screen = ListFieldActivity.class;
        else return;
        // ListIndex -1 tells ListFieldActivity to edit the field itself rather than one of an
        // e-mail field's lists.
        startActivity(new Intent(this, screen).putExtra("FieldIndex", index).putExtra("ListIndex", -1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // All receivers registered here are unregistered in onMAMPause, so they listen only while
        // the screen is in front.
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);
        registerReceiver(logonReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);
        VxInterface.processActivityOnResume(activity);
        // Values may have changed in an editor that just closed; before the first load there is
        // nothing to refresh.
        if (loaded) refreshValues();
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        VxInterface.unregisterReceiver(activity, logonReceiver);
        VxInterface.unregisterReceiver(activity, notificationViewReceiver);
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
        VxInterface.processActivityOnPause(activity, vxNotificationView);
    }

    /**
     * Reads scanFields on every call, so the item count and rows come from the shared list rather
     * than a copy.
     */
    class FieldAdapter extends RecyclerView.Adapter<FieldAdapter.Holder> {
        @Override
        public int getItemCount() { return VxApplication.getSecureScan().scanFields.size(); }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows reuse the e-mail field row layout, which has a name and a value text.
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_securescan_email_field, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Field field = VxApplication.getSecureScan().scanFields.get(position);
            holder.name.setText(field.title);
            holder.value.setText(field.value);
            // The position is read at tap time, not at bind time, so a row that has since moved
            // still opens the right field.
            holder.itemView.setOnClickListener(v -> openField(holder.getAdapterPosition()));
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView name, value;

            Holder(View view) {
                super(view);
                name = view.findViewById(R.id.email_field_item_row_name);
                value = view.findViewById(R.id.email_field_item_row_value);
            }
        }
    }
}
