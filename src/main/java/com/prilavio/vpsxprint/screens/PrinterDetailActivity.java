/*
 * Shows one printer's details as a list of icon-and-text rows, built from a VxPrinter passed in
 * the launching intent under "Printer". onMAMCreate reads that printer, and setupDisplay turns its
 * fields and property bit flags into PrinterDetailItem rows in mListItems. reloadList then hands
 * that same list to PrinterDetailViewAdapter, which binds each row to a card view. onMAMResume
 * registers receivers for logon completion, system-info updates, message notifications and managed
 * configuration changes, and onMAMPause unregisters all four, so each resume–pause pair registers
 * and releases them once.
 */
package com.prilavio.vpsxprint.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class PrinterDetailActivity extends MAMAppCompatActivity {

    private Context mContext;

    private RecyclerView mRecyclerView;
    /**
     * Final and never replaced, because the adapter keeps this same list instance. setupDisplay's
     * clear and adds are what the adapter shows after reloadList.
     */
    private final List<PrinterDetailItem> mListItems = new ArrayList<>();
    /**
     * Null until the first reloadList call, which is how reloadList tells a first fill from a
     * refresh.
     */
    private PrinterDetailViewAdapter mListAdapter;

    /**
     * Read from the intent in onMAMCreate; if it is null there, the screen closes.
     */
    private VxPrinter printer;

    /**
     * Returned by VxInterface in onMAMResume and passed back to it in onMAMPause; it is replaced
     * on each resume.
     */
    private BroadcastReceiver messageNotifyReceiver;
    private BroadcastReceiver managedConfigReceiver;

    /**
     * Set first in onMAMCreate so the receivers and dialog below, which run later, have the
     * activity to work with.
     */
    private Activity activity;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        activity = this;

        VxInitialize.initializeActivity(this);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        setContentView(R.layout.activity_printer_detail);

        VxInitialize.initializeLayout(this);

        mContext = this;

        VxInterface.setupToolbar(this,true);

        mRecyclerView = findViewById(R.id.recycler_view);
        // The list view's own size does not change with its contents, which lets RecyclerView skip
        // a full layout pass when items change.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);

        // A failure while reading the extra or building rows is logged and swallowed, so the
        // screen stays open. For example, a properties string that is not an integer stops
        // setupDisplay at Integer.parseInt after the status row, before reloadList runs, so no
        // rows are shown.
        try {
            printer = getIntent().getParcelableExtra("Printer");
            // Without a printer there is nothing to show, and the return also skips the background
            // setup below.
            if (printer == null){
                finish();
                return;
            }

            setupDisplay();
        } catch (Exception e) {
            Message.logException("PrinterDetailActivity","",e);
        }

        LinearLayout detailLayout = findViewById(R.id.printer_detail_layout);
        LinearLayout detailListLayout = findViewById(R.id.printer_detail_list_layout);
        // Light backgrounds are set unconditionally and then replaced in dark mode, so both
        // layouts end with a drawable that matches the theme.
        detailLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_printer_detail_light));
        detailListLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_printer_detail_list_light));
        if (VxInterface.isDarkMode(activity)) {
            detailLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_printer_detail_dark));
            detailListLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_printer_detail_list_dark));
        }
    }

    private void setupDisplay(){

        // Clearing first makes the method repeatable: a second call rebuilds the rows rather than
        // appending duplicates.
        mListItems.clear();
        // With no printer the list stays empty and reloadList is not called.
        if (printer == null)
            return;

        // The name and VPS ID rows are always present; the long-name row follows only when that
        // field is non-empty.
        mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this,R.drawable.printer),printer.name));
        mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this,R.drawable.web),printer.vpsid));
        if (!TextUtils.isEmpty(printer.longName))
            mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this,R.drawable.documents),printer.longName));
        // An empty status shows a single gray "Unknown" row and skips every capability and
        // location row, which are built only when a status exists.
        if (TextUtils.isEmpty(printer.status))
            mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this,R.drawable.indicator_gray),getString(R.string.Unknown)));
        else {
            mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this,printer.getPrinterStatusImage()),VxPrinter.getPrinterStatusString(printer.status)));
            // An empty properties string falls back to NONE's value; otherwise the string is
            // parsed as a decimal integer of DeviceProperty bits.
            int props = VxPrinter.DeviceProperty.NONE.getValue();
            if (printer.properties.length()>0)
                props = Integer.parseInt(printer.properties);

            // Each test (props & X) == X is true only when every bit of X is set in props. Color
            // and duplex always produce a row, choosing between the capable and the plain icon and
            // text; staple, pull, personal queue and mobile print below add a row only when their
            // bits are set.
            mListItems.add(new PrinterDetailItem((props & VxPrinter.DeviceProperty.COLOR.getValue()) == VxPrinter.DeviceProperty.COLOR.getValue() ? ContextCompat.getDrawable(this,R.drawable.color) : ContextCompat.getDrawable(this,R.drawable.color_gray),getString((props & VxPrinter.DeviceProperty.COLOR.getValue()) == VxPrinter.DeviceProperty.COLOR.getValue() ? R.string.Color : R.string.BlackAndWhite)));
            mListItems.add(new PrinterDetailItem((props & VxPrinter.DeviceProperty.DUPLEX.getValue()) == VxPrinter.DeviceProperty.DUPLEX.getValue() ? ContextCompat.getDrawable(this,R.drawable.duplex) : ContextCompat.getDrawable(this,R.drawable.documents),getString((props & VxPrinter.DeviceProperty.DUPLEX.getValue()) == VxPrinter.DeviceProperty.DUPLEX.getValue() ? R.string.TwoSided : R.string.SingleSided)));
            if ((props & VxPrinter.DeviceProperty.STAPLE.getValue()) == VxPrinter.DeviceProperty.STAPLE.getValue())
                mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this, R.drawable.stapler), getString(R.string.Staple)));
            if ((props & VxPrinter.DeviceProperty.PULL.getValue()) == VxPrinter.DeviceProperty.PULL.getValue())
                mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this, R.drawable.secure), getString(R.string.PullPrinter)));
            if ((props & VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue()) == VxPrinter.DeviceProperty.PERSONAL_PRINT_QUEUE.getValue())
                mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this, R.drawable.cloud), getString(R.string.PersonalPrintQueue)));
            if ((props & VxPrinter.DeviceProperty.MOBILE_PRINT.getValue()) == VxPrinter.DeviceProperty.MOBILE_PRINT.getValue())
                mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this, R.drawable.mobile), getString(R.string.MobilePrint)));
            // Location comes last and, being inside the else, appears only for printers with a
            // status.
            if (!TextUtils.isEmpty(printer.location))
                mListItems.add(new PrinterDetailItem(ContextCompat.getDrawable(this, R.drawable.location_pin), printer.location));
        }

        // Must run after all rows are built so the adapter is created or notified with the final
        // list.
        reloadList();

    }

    /**
     * Takes a View so it can serve as a click handler; it just closes the screen.
     */
    public void hidePrinterDetail(View v){
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created with the activity and reused across resumes; on logon completion it sends the user
     * back to the main menu.
     */
    BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            VxInterface.returnToMainMenu(activity);
        }
    };

    /**
     * The checks run in order: an inactive session takes precedence, and the secure-scan flag is
     * read only when a session is active. An empty message means neither condition holds, and no
     * dialog appears.
     */
    BroadcastReceiver mxSysInfoUpdatedNotifyReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String msg = "";
            if (!UserSession.isActive())
                msg = getResources().getString(R.string.InvalidSessionID);
            else if (!VxApplication.getUserSession().mxSysInfo.secureScan)
                msg = getResources().getString(R.string.SecureScanDisabled);

            if (!TextUtils.isEmpty(msg)) {
                // The dialog cannot be cancelled, so the only way out is OK, which returns to the
                // main menu.
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(msg)
                        .setMessage(R.string.ReturnToMainMenu)
                        .setPositiveButton(R.string.OK, (dialog, which) -> VxInterface.returnToMainMenu(activity))
                        .setCancelable(false)
                        .show();
            }
        }
    };

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);

        // Registered as not exported, so other apps cannot deliver these actions here.
        activity.registerReceiver(logonReceiver,
                new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);

        activity.registerReceiver(mxSysInfoUpdatedNotifyReceiver,
                new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"), Context.RECEIVER_NOT_EXPORTED);

        VxInterface.processActivityOnResume(activity);

        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);

    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        // Releases each receiver registered in onMAMResume; messageNotifyReceiver and
        // managedConfigReceiver are the instances created on the latest resume.
        VxInterface.unregisterReceiver(activity,logonReceiver);
        VxInterface.unregisterReceiver(activity,messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity,mxSysInfoUpdatedNotifyReceiver);
        VxInterface.unregisterReceiver(activity,managedConfigReceiver);
    }

    static class PrinterDetailViewAdapter
            extends RecyclerView.Adapter<PrinterDetailViewAdapter.ItemViewHolder>{

        List<PrinterDetailItem> mItemList;
        Context mContext;

        PrinterDetailViewAdapter(Context context, List<PrinterDetailItem> itemList){
            mContext = context;
            mItemList = itemList;
        }

        /**
         * Replaces only the reference, so callers must call notifyDataSetChanged afterwards, as
         * reloadList does.
         */
        void setListItems(List<PrinterDetailItem> itemList){
            mItemList = itemList;
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_printer_detail,viewGroup,false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
            PrinterDetailItem item = mItemList.get(position);

            // Rows are recycled, so the background is reset to clear on every bind rather than
            // kept from an earlier row.
            itemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.clear));
            itemViewHolder.itemIcon.setImageDrawable(item.icon);
            itemViewHolder.itemValue.setText(item.value);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        static class ItemViewHolder extends RecyclerView.ViewHolder{

            CardView itemCardView;
            LinearLayout itemLayout;
            ImageView itemIcon;
            TextView itemValue;

            CardView itemBackground;

            ItemViewHolder(View itemView) {
                super(itemView);

                itemBackground = itemView.findViewById(R.id.card_view);
                itemCardView = itemView.findViewById(R.id.card_view_inner);
                itemLayout = itemView.findViewById(R.id.printer_detail_layout);
                itemIcon = itemView.findViewById(R.id.printer_detail_icon);
                itemValue = itemView.findViewById(R.id.printer_detail_value);

            }
        }
    }

    /**
     * The icon is loaded with the activity's context in setupDisplay; the value is either a raw
     * printer field or a resource string.
     */
    private static class PrinterDetailItem{
        Drawable icon;
        String value;

        public PrinterDetailItem(Drawable icon, String value) {
            this.icon = icon;
            this.value = value;
        }
    }

    /**
     * The first call creates the adapter over mListItems and attaches it. Later calls point it at
     * the same list and redraw all rows, since individual changes are not tracked.
     */
    private void reloadList(){
        if (mListAdapter == null) {
            mListAdapter = new PrinterDetailViewAdapter(this, mListItems);
            mRecyclerView.setAdapter(mListAdapter);
        } else {
            mListAdapter.setListItems(mListItems);
            mListAdapter.notifyDataSetChanged();
        }
    }

}
