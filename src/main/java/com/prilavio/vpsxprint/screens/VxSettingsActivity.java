/*
 * setupRows builds a list of Row entries on each resume, and an ArrayAdapter shows that same list,
 * so rows is cleared and refilled in place. A row with a getter is drawn as a checkbox; tapping it
 * flips the value through its setter and saves Config. A row with a screen starts that activity.
 * Managed rows are drawn disabled and report themselves as not enabled, so taps never reach them.
 * The receivers for notifications, message views and managed configuration changes are registered
 * in onMAMResume and released in onMAMPause, so they are live only while the screen is in front.
 */
package com.prilavio.vpsxprint.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.VxManaged;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.databinding.ActivitySettingsBinding;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings: the user options kept in Config (a checked row each, locked while an administrator
 * manages it), then About, Help and, when the debug options are shown, Debug Logging.
 */
public class VxSettingsActivity extends com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity {

    /** One row: a user option (with getter/setter and managed check) or a screen to open. */
    private static final class Row {
        /**
         * String resource id of the row's label.
         */
        final int label;
        /**
         * Activity class to open, or null for a toggle row.
         */
        final Class<?> screen;
        final OptionGetter getter;
        final OptionSetter setter;
        /**
         * When true, the row shows the Managed suffix and ignores taps.
         */
        final boolean managed;

        /**
         * Toggle row. The getter and setter must be non-null, since the click handler calls both
         * whenever screen is null.
         */
        Row(int label, OptionGetter getter, OptionSetter setter, boolean managed) {
            this.label = label;
            this.screen = null;
            this.getter = getter;
            this.setter = setter;
            this.managed = managed;
        }

        /**
         * Navigation row. Its null getter tells getView to draw no checkbox.
         */
        Row(int label, Class<?> screen) {
            this.label = label;
            this.screen = screen;
            this.getter = null;
            this.setter = null;
            this.managed = false;
        }
    }

    private interface OptionGetter { boolean get(); }
    private interface OptionSetter { void set(boolean value); }

    private ActivitySettingsBinding binding;
    /**
     * The adapter holds this same list reference, so setupRows must change its contents and must
     * not replace it.
     */
    private final List<Row> rows = new ArrayList<>();
    private VxNotificationView vxNotificationView;
    private BroadcastReceiver messageNotifyReceiver;
    private BroadcastReceiver managedConfigReceiver;

    /**
     * Each notification broadcast passes the current view to VxNotificationView.show and keeps
     * what it returns. Later broadcasts reuse or replace that view, and onMAMPause passes it on.
     */
    private final BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            vxNotificationView = VxNotificationView.show(VxSettingsActivity.this, intent, vxNotificationView);
        }
    };

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        VxInitialize.initializeActivity(this);
        binding = ActivitySettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        VxInitialize.initializeLayout(this);
        VxInterface.setupToolbar(this, true);
        setTitle(R.string.Settings);

        // The connector URL is shown only while a user session is active.
        TextView serverInfo = binding.serverSessionInfoViewLayout.findViewById(R.id.server_session_info);
        serverInfo.setText(UserSession.isActive()
                ? getString(R.string.ServerSession, Config.getMobileConnectorURL())
                : getString(R.string.NotSignedIn));

        binding.settingsListView.setAdapter(new ArrayAdapter<Row>(this, R.layout.row_settings, rows) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // row_settings must inflate to a CheckedTextView for this cast. super.getView
                // fills in the text from toString, and the lines below overwrite it.
                CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
                Row row = rows.get(position);
                String label = getString(row.label);
                // For example, a managed SaveDocAfterPrint row gets " (" plus the Managed string
                // plus ")" after its label.
                view.setText(row.managed ? label + " (" + getString(R.string.Managed) + ")" : label);
                if (row.getter == null) {
                    view.setCheckMarkDrawable(null);
                } else {
                    // Config is read on every bind, so notifyDataSetChanged after a toggle redraws
                    // the new state.
                    view.setCheckMarkDrawable(row.getter.get() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                }
                view.setEnabled(!row.managed);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                // Positions that are not enabled get no click callbacks, which is why the click
                // listener needs no managed check.
                return !rows.get(position).managed;
            }
        });
        binding.settingsListView.setOnItemClickListener((parent, view, position, id) -> {
            Row row = rows.get(position);
            if (row.screen != null) {
                startActivity(new Intent(this, row.screen));
            } else {
                // Flips the current value and saves Config at once, then redraws so the checkbox
                // follows.
                row.setter.set(!row.getter.get());
                Config.save(this);
                ((ArrayAdapter<?>) binding.settingsListView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /** The rows follow Config and the managed configuration, so they are rebuilt on every resume. */
    private void setupRows() {
        rows.clear();
        VxManaged.isDisplayUserOptions(this);
        // The user-option rows exist only while Config's display flag is on; About and Help are
        // always added after them.
        if (Config.getDisplayUserOptions()) {
            rows.add(new Row(R.string.SaveDocAfterPrint, Config::getSaveDocAfterPrint, Config::setSaveDocAfterPrint, VxManaged.isUserOptSaveDocAfterPrint(this)));
            rows.add(new Row(R.string.SaveDocAfterScan, Config::getSaveDocAfterScan, Config::setSaveDocAfterScan, VxManaged.isUserOptSaveDocAfterScan(this)));
            rows.add(new Row(R.string.ShowPrinterStatus, Config::getShowPrinterStatus, Config::setShowPrinterStatus, VxManaged.isUserOptShowPrinterStatus(this)));
            rows.add(new Row(R.string.ShowNearbyPrinters, Config::getShowNearbyPrinters, Config::setShowNearbyPrinters, VxManaged.isUserOptShowNearbyPrinters(this)));
            rows.add(new Row(R.string.AutoScanNearbyPrinters, Config::getAutoScanNearbyPrinters, Config::setAutoScanNearbyPrinters, VxManaged.isUserOptAutoScanNearbyPrinters(this)));
        }
        rows.add(new Row(R.string.About, AboutActivity.class));
        rows.add(new Row(R.string.Help, HelpActivity.class));
        VxManaged.isDisplayDebugOptions(this);
        // The DebugLogging row is added last, and only when debug options are displayed.
        if (Config.getDisplayDebugOptions()) {
            rows.add(new Row(R.string.DebugLogging, SettingsDebugActivity.class));
        }
        ((ArrayAdapter<?>) binding.settingsListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // Rebuilding the rows here picks up Config and managed-state changes made while the screen
        // was paused.
        setupRows();
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(this);
        // Registered as not exported, so only broadcasts from this app reach it.
        registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);
        VxInterface.processActivityOnResume(this);
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(this);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        // Releases each receiver that onMAMResume registered, so the two methods must stay paired.
        VxInterface.unregisterReceiver(this, messageNotifyReceiver);
        VxInterface.unregisterReceiver(this, notificationViewReceiver);
        VxInterface.unregisterReceiver(this, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView);
    }
}
