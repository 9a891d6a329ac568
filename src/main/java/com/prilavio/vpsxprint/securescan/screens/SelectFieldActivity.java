/*
 * Shows the values of a select field in a popup list and returns the one the user taps. The field
 * comes from the shared scanFields list through "FieldIndex", or from a parcelable "SelectField"
 * extra whose values are filled from "SelectValueList". setupDisplay either copies static values
 * or, for a dynamic field, shows a loading indicator and runs issueSearch with an empty term. Its
 * callback shows an error dialog for a SoapFault or takes the values of the returned SearchField.
 * A tap writes the id into the field and sets a result carrying either the index or the id and
 * display text. Receivers registered in onMAMResume are removed in onMAMPause.
 */
package com.prilavio.vpsxprint.securescan.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.prilavio.vpsxprint.screens.views.LoadingIndicator;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.securescan.objects.Field;
import com.prilavio.vpsxprint.securescan.objects.SearchField;
import com.prilavio.vpsxprint.securescan.objects.SelectField;
import com.prilavio.vpsxprint.securescan.objects.SelectValue;
import com.prilavio.vpsxprint.securescan.objects.SoapFault;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectFieldActivity extends MAMAppCompatActivity {
    private Activity activity;

    private RecyclerView mRecyclerView;
    private SelectValueViewAdapter mListAdapter;
    /**
     * The same object as activity. The adapter keeps its own mContext field, which shadows this
     * one inside the adapter.
     */
    private Context mContext;
    private LoadingIndicator loadingIndicator;
    /**
     * Created by the VxInterface helpers on each resume and handed back to them for removal on
     * pause.
     */
    private BroadcastReceiver messageNotifyReceiver;
    private BroadcastReceiver managedConfigReceiver;

    private SelectField selectField;            // the select field for this popup select list
    private int fieldIndex = 0;

    /**
     * Starts as an empty list so that clear() in setupDisplay and reloadList's size checks never
     * see null.
     */
    private List<SelectValue> mListItems = new ArrayList<SelectValue>();       // the current set of select values for the select field

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        activity = this;
        VxInitialize.initializeActivity(this);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_popup_list);
        VxInitialize.initializeLayout(this);

        mContext = this;
        VxInterface.setupToolbar(this, true);

        loadingIndicator = new LoadingIndicator(this);

        // initialize recycler view
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);

        try {
            // retrieve objects from the intent
            fieldIndex = getIntent().getIntExtra("FieldIndex", -1);
            if (fieldIndex != -1) {
                // The scan field at this index must be a SelectField. Any other type throws a
                // ClassCastException, which is caught and logged below.
                selectField = (SelectField) VxApplication.getSecureScan().scanFields.get(fieldIndex);
            }
            else {
                selectField = getIntent().getParcelableExtra("SelectField");
                if (selectField != null) {
                    // The values travel in their own extra and are attached to the unparcelled
                    // field here, because setupDisplay reads selectField.values.
                    selectField.values = getIntent().getParcelableArrayListExtra("SelectValueList");
                }
            }
            setupDisplay();
        }
        catch (Exception e) {
            Message.logException("SelectFieldActivity", "", e);
        }

        LinearLayout layout = findViewById(R.id.popup_list_layout);
        layout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_popup_list_light));
        if (VxInterface.isDarkMode(activity)) {
            mRecyclerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.scanBackground));
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_popup_list_dark));
        }
    }

    private void setupDisplay() {
        // Clearing first means a repeated call cannot append the static values twice.
        mListItems.clear();

        // Returns before the title is set or the loading indicator is shown, so nothing is left
        // spinning.
        if (selectField == null) return;    // return if there is no select field object

        setTitle(selectField.title);   // set the title to the field title

        // The indicator is shown before branching, and each branch hides it: the dynamic one in
        // its callback, the static one right away.
        loadingIndicator.show();
        if (selectField.isDynamic) {
            // field is dynamic, issue a search to retrieve the displayed set of values
            selectField.issueSearch(mContext, "", (request, response) -> {
                loadingIndicator.hide();

                // An exact class comparison, so only an object whose class is SoapFault itself
                // counts as a fault. Closing the dialog with OK ends the activity without a
                // result.
                if ((response.xmlParser.parseObject != null) && (response.xmlParser.parseObject.getClass() == SoapFault.class)) {
                    SoapFault soapFault = (SoapFault) response.xmlParser.parseObject;
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(activity.getString(R.string.Error))
                            .setMessage(soapFault.message)
                            .setPositiveButton(R.string.OK, (dialog, which) -> finish())
                            .show();
                }
                else {
                    // Any other parse result is treated as a SearchField. A null result leaves the
                    // list empty, with no adapter and no message.
                    SearchField searchField = (SearchField) response.xmlParser.parseObject;
                    if (searchField != null) {
                        // From here on, mListItems refers to the SearchField's own list rather
                        // than the ArrayList created with the activity.
                        mListItems = searchField.values;   // assign the search field values to the select list
                        // The dialog can be dismissed without tapping OK. reloadList still runs,
                        // so the popup stays open with an empty list behind it.
                        if (mListItems.size() == 0) {
                            new MaterialAlertDialogBuilder(activity)
                                    .setTitle("No Results Found")
                                    .setPositiveButton(R.string.OK, (dialog, which) -> finish())
                                    .show();
                        }

                        reloadList();
                    }
                }
            });
        }
        else {
            // field is not dynamic, display static values
            loadingIndicator.hide();

            // addAll copies the elements into this activity's own list. A null values list throws
            // here, and the exception is caught and logged in onMAMCreate.
            mListItems.addAll(selectField.values);
            reloadList();
        }
    }

    public void hidePopupList(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // The returned receiver is stored so onMAMPause can unregister the same instance.
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);

        activity.registerReceiver(
                logonReceiver,
                new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"),
                Context.RECEIVER_NOT_EXPORTED);

        activity.registerReceiver(
                mxSysInfoUpdatedNotifyReceiver,
                new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"),
                Context.RECEIVER_NOT_EXPORTED);

        VxInterface.processActivityOnResume(activity);

        // Registered last on each resume and removed together with the others in onMAMPause.
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        // All four receivers from onMAMResume are removed here, so a paused popup neither reacts
        // to broadcasts nor holds registrations.
        VxInterface.unregisterReceiver(activity, logonReceiver);
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity, mxSysInfoUpdatedNotifyReceiver);
        VxInterface.unregisterReceiver(activity, managedConfigReceiver);
    }

    // if the user logs out, close all SecureScan activities and return to the main menu
    BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            VxInterface.returnToMainMenu(activity);
        }
    };

    // if the user has been removed from secure scan, close all SecureScan activities and return to the main menu
    BroadcastReceiver mxSysInfoUpdatedNotifyReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // An empty string means no error. The session is checked first, so mxSysInfo is read
            // only when a user session is active.
            String secureScanSessionError = "";
            if (!UserSession.isActive()) {
                secureScanSessionError = getResources().getString(R.string.InvalidSessionID);
            }
            else if (!VxApplication.getUserSession().mxSysInfo.secureScan) {
                secureScanSessionError = getResources().getString(R.string.SecureScanDisabled);
            }

            if (!TextUtils.isEmpty(secureScanSessionError)) {
                // The dialog cannot be cancelled, so OK, which returns to the main menu, is the
                // only way out.
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(secureScanSessionError)
                        .setMessage(R.string.ReturnToMainMenu)
                        .setPositiveButton(R.string.OK, (dialog, which) -> VxInterface.returnToMainMenu(activity))
                        .setCancelable(false)
                        .show();
            }
        }
    };

    /**
     * The first call attaches a new adapter. Later calls hand over the current list reference and
     * redraw every row, because setupDisplay may have replaced the list.
     */
    private void reloadList() {
        if (mListAdapter == null) {
            mListAdapter = new SelectValueViewAdapter(this, mListItems);
            mRecyclerView.setAdapter(mListAdapter);
        }
        else {
            mListAdapter.setListItems(mListItems);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter for the list of select values
     */
    class SelectValueViewAdapter extends RecyclerView.Adapter<SelectValueViewAdapter.ItemViewHolder> {
        Context mContext;
        List<SelectValue> mItemList;

        SelectValueViewAdapter(Context context, List<SelectValue> items) {
            this.mContext = context;
            this.mItemList = items;
        }

        /**
         * Only replaces the reference. The caller must call notifyDataSetChanged, as reloadList
         * does, or rows will not refresh.
         */
        void setListItems(List<SelectValue> items) {
            this.mItemList = items;
        }

        @Override
        public int getItemCount() {
            return  mItemList.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_securescan_select_value, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            final SelectValue value = mItemList.get(position);
            holder.itemId.setText(value.id);
            holder.itemName.setText(value.display);
            holder.itemView.setOnClickListener(view -> {
                // The value is read again from the list at the position captured when the row was
                // bound.
                SelectValue selectedValue = mItemList.get(position);         // get the value selected from the select list
                selectField.setValue(mContext, selectedValue.id, null);    // set the popup field to the new value
                Intent returnIntent = new Intent();

                // An indexed field is shared with the caller through scanFields, so only the index
                // is sent back. A parcelled field instead returns both the id and its display
                // text.
                if (fieldIndex != -1) {
                    returnIntent.putExtra("FieldIndex", fieldIndex);    // set the field index in the return intent
                }
                else {
                    returnIntent.putExtra("Id", selectedValue.id);
                    returnIntent.putExtra("Value", selectedValue.display);
                }
                // The result code is Field.ACTIVITY_REQUEST_CODE_VALUE rather than RESULT_OK, so
                // the caller must compare resultCode with that constant.
                setResult(Field.ACTIVITY_REQUEST_CODE_VALUE, returnIntent);     // set the scanfield info in the return intent
                finish();                                                        // finish the current activity
            });

            // Every bind sets the light colours and then overrides them in dark mode. A recycled
            // holder therefore never keeps colours from an earlier row.
            holder.itemBackground.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.light_gray));
            holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            holder.itemName.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            if (VxInterface.isDarkMode(activity)) {
                holder.itemBackground.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.scanBackground));
                holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.medium_gray));
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.medium_gray));
                holder.itemName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Looks up the row's views once per inflated row, so binding does not search the view tree
         * again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView itemBackground;
            CardView itemCardView;
            LinearLayout itemLayout;
            TextView itemId;
            TextView itemName;

            ItemViewHolder(View itemView) {
                super(itemView);
                itemBackground = itemView.findViewById(R.id.cv);
                itemCardView = itemView.findViewById(R.id.card_view_inner);
                itemLayout = itemView.findViewById(R.id.select_value_layout);
                itemId = itemView.findViewById(R.id.select_value_item_row_id);
                itemName = itemView.findViewById(R.id.select_value_item_row_name);
            }
        }
    }
}
