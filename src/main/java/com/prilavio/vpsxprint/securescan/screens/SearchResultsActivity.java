/*
 * Shows a popup list of search result values passed in the launching intent, and returns the one
 * the user taps. onMAMCreate gets the SearchField either from the shared SecureScan scanFields
 * list through the "FieldIndex" extra or from a parcelable "SearchField" extra. It reads the
 * "SearchResults" list and passes it through setupDisplay to reloadList, which attaches the inner
 * adapter. A tapped row writes its id into the field, sets a result intent and closes the screen.
 * Between resume and pause, two receivers send the user back to the main menu: one on any
 * logon-completed broadcast, the other after a dialog when the session or SecureScan access is
 * gone.
 */
package com.prilavio.vpsxprint.securescan.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.securescan.objects.Field;
import com.prilavio.vpsxprint.securescan.objects.SearchField;
import com.prilavio.vpsxprint.securescan.objects.SelectValue;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.List;

public class SearchResultsActivity extends MAMAppCompatActivity {
    /**
     * Holds this activity so the anonymous receivers and the adapter can show dialogs, check dark
     * mode and navigate without an explicit outer-class reference.
     */
    private Activity activity;

    private RecyclerView mRecyclerView;
    private SearchResultsAdapter mListAdapter;
    private SearchField searchField;             // the search field for this popup select list
    private List<SelectValue> mListItems;       // the search results passed in the intent

    /**
     * -1 means the field came as a parcel in the intent; any other value is a position in the
     * shared scanFields list. The initial 0 is always overwritten in onMAMCreate.
     */
    private int fieldIndex = 0;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        activity = this;
        VxInitialize.initializeActivity(this);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_popup_list);
        VxInitialize.initializeLayout(this);
        setTitle("");

        // initialize recycler view
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // Any failure here is logged, and the screen stays open. If it happens before setupDisplay
        // runs, no adapter is attached and the list shows nothing.
        try {
            // retrieve objects from the intent
            fieldIndex = getIntent().getIntExtra("FieldIndex", -1);
            if (fieldIndex != -1) {
                // The scan field at this index must be a SearchField. Any other type throws a
                // ClassCastException, which the catch below logs.
                searchField = (SearchField) VxApplication.getSecureScan().scanFields.get(fieldIndex);
            }
            else {
                searchField = getIntent().getParcelableExtra("SearchField");
            }
            mListItems = getIntent().getParcelableArrayListExtra("SearchResults");
            setupDisplay();
        }
        catch (Exception e) {
            Message.logException("SearchResultsActivity", "", e);
        }

        LinearLayout layout = findViewById(R.id.popup_list_layout);
        // The light background is set first and replaced only in dark mode, so the layout always
        // ends up with exactly one of the two drawables.
        layout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_popup_list_light));
        if (VxInterface.isDarkMode(activity)) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_popup_list_dark));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding the transition after super.finish makes the closing animation a fade as well
        // as the opening one.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled, and it goes through onBackPressed so both exits close
        // the screen the same way. Other items fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes without calling setResult, so the caller receives the default cancelled
        // result and no value.
        finish();
    }

    private void setupDisplay() {
        // With no field there is nothing to write a choice into, so no adapter is created.
        if (searchField == null) return;    // return if there is no search field object

        reloadList();
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // Both receivers are registered on every resume and removed in onMAMPause, which keeps
        // registrations paired. RECEIVER_NOT_EXPORTED keeps other apps from delivering these
        // broadcasts.
        activity.registerReceiver(
                logonReceiver,
                new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"),
                Context.RECEIVER_NOT_EXPORTED);

        activity.registerReceiver(
                mxSysInfoUpdatedNotifyReceiver,
                new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"),
                Context.RECEIVER_NOT_EXPORTED);

        VxInterface.processActivityOnResume(activity);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        VxInterface.unregisterReceiver(activity, logonReceiver);
        VxInterface.unregisterReceiver(activity, mxSysInfoUpdatedNotifyReceiver);

        VxInterface.processActivityOnPause(this, null);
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
                // The dialog cannot be cancelled, so the user has to tap OK, and that always
                // returns to the main menu.
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(secureScanSessionError)
                        .setMessage(R.string.ReturnToMainMenu)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VxInterface.returnToMainMenu(activity);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    };

    /**
     * The first call creates and attaches the adapter. Later calls swap the list reference and
     * redraw every row, because no finer-grained change events are sent.
     */
    private void reloadList() {
        if (mListAdapter == null) {
            mListAdapter = new SearchResultsAdapter(this, mListItems);
            mRecyclerView.setAdapter(mListAdapter);
        }
        else {
            mListAdapter.setListItems(mListItems);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes a View so it can serve as a click handler, and it closes the popup without a result.
     */
    public void hidePopupList(View view) {
        finish();
    }

    /**
     * Adapter for the list of search result values
     */
    class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ItemViewHolder> {
        Context mContext;
        List<SelectValue> mItemList;

        SearchResultsAdapter(Context context, List<SelectValue> items) {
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
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_securescan_search, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            final SelectValue value = mItemList.get(position);
            holder.itemId.setText(value.id);
            holder.itemName.setText(value.display);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is read again from the list at the position captured when the row
                    // was bound.
                    SelectValue value = mItemList.get(position);       // get the value selected from the select list
                    // When the field came from scanFields, the caller shares this object. That is
                    // why only the index is returned in that case, while the parcel case sends the
                    // id back under "Value".
                    searchField.setValue(mContext, value.id, null);    // set the popup field to the new value
                    Intent returnIntent = new Intent();

                    if (fieldIndex != -1) {
                        returnIntent.putExtra("FieldIndex", fieldIndex);    // set the field index in the return intent
                    }
                    else {
                        returnIntent.putExtra("Value", value.id);
                    }
                    // The result code is Field.ACTIVITY_REQUEST_CODE_VALUE rather than RESULT_OK,
                    // so the caller must compare resultCode with that constant.
                    setResult(Field.ACTIVITY_REQUEST_CODE_VALUE, returnIntent);     // set the scanfield info in the return intent
                    finish();                                                        // finish the current activity
                }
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
                itemLayout = itemView.findViewById(R.id.search_results_value_layout);
                itemId = itemView.findViewById(R.id.search_results_item_row_id);
                itemName = itemView.findViewById(R.id.search_results_item_row_name);
            }
        }
    }
}
