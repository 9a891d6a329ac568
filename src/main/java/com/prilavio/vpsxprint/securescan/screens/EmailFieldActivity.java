/*
 * Shows the sub-fields of one email scan field, taken from the secure scan's field list at the
 * "FieldIndex" extra, as rows labelled To, Cc and Bcc by position, each showing its current value
 * from the server. onMAMCreate copies the sub-fields into mListItems and sets up the adapter over
 * that same list. onMAMResume registers the broadcast receivers and calls updateList, which
 * requests each row's value and patches that row when its response arrives. Tapping a ListField
 * row opens ListFieldActivity for it. The popup's reset clears the rows' values, asks the server
 * to reset the field and then fetches the values again.
 */
package com.prilavio.vpsxprint.securescan.screens;

import android.annotation.SuppressLint;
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
import com.prilavio.vpsxprint.securescan.objects.EmailField;
import com.prilavio.vpsxprint.securescan.objects.Field;
import com.prilavio.vpsxprint.securescan.objects.ListField;
import com.prilavio.vpsxprint.securescan.objects.SoapFault;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class EmailFieldActivity extends MAMAppCompatActivity {

    private Activity activity;
    private Context mContext;
    /**
     * fieldIndex is the email field's position in scanFields, read from the intent, or -1 if the
     * extra is missing. rowIndex is the row drawn highlighted; -1 means no row, and a click sets
     * it for about 100 ms.
     */
    private int fieldIndex = 0, rowIndex = -1;
    private RecyclerView mRecyclerView;
    private EmailFieldViewAdapter mListAdapter;
    private EmailField emailField;
    private LoadingIndicator loadingIndicator;
    private BroadcastReceiver messageNotifyReceiver, managedConfigReceiver;
    private VxNotificationView vxNotificationView;
    /**
     * This is the same list object the adapter holds. reloadList refills it in place, and
     * updateList's callbacks write into it by position, so both always see the same rows.
     */
    List<Field> mListItems = new ArrayList<>();

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        activity = this;
        VxInitialize.initializeActivity(this);

        setContentView(R.layout.activity_securescan_email_field);
        VxInitialize.initializeLayout(this);

        mContext = this;
        VxInterface.setupToolbar(this, true);
        loadingIndicator = new LoadingIndicator(this);

        mRecyclerView = findViewById(R.id.RecyclerView);
        // Rows update with notifyItemChanged, and the list is only refilled through reloadList.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        // Gives a 5 dp spacing in pixels; at density 2.0 this is 10.0, and the cast below
        // truncates any fraction.
        float offsetPx = VxImage.convertDpToPixels(this, 5);
        OffsetDecoration itemDecoration = new OffsetDecoration((int) offsetPx, 0);
        mRecyclerView.addItemDecoration(itemDecoration);

        try {
            // A missing extra gives -1. A failed lookup, or a ClassCastException if the entry is
            // not an EmailField, lands in the catch below, leaving emailField null and the list
            // empty.
            fieldIndex = getIntent().getIntExtra("FieldIndex", -1);
            emailField = (EmailField) VxApplication.getSecureScan().scanFields.get(fieldIndex);

            // Update nav bar text
            setTitle(emailField.title);

            // Only fills the rows with their titles here; values are fetched by updateList in
            // onMAMResume.
            reloadList();
        } catch (Exception e) {
            Message.logException("EmailFieldActivity", "", e);
        }

        if (VxInterface.isDarkMode(activity))
            mRecyclerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.scanBackground));
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // Passes the constant Field.ACTIVITY_REQUEST_CODE_FIELD as the result code, with the field
        // index as extra so the caller knows which field was edited.
        setResult(Field.ACTIVITY_REQUEST_CODE_FIELD, new Intent().putExtra("FieldIndex", fieldIndex));

        // super.onBackPressed is not called; the screen closes only through this finish, run 200
        // ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 200);
    }

    private void updateList() {
        // The indicator is shown only when rows exist, because only a response callback hides it;
        // with no rows no request is made and it would stay up.
        if (!mListItems.isEmpty()) loadingIndicator.show();

        int index = 0;
        for(Field field:mListItems) {
            final int position = index;
            // Starts one getValue request per row; each callback keeps its own row index, so
            // responses may arrive in any order. hide() runs on every response, so the indicator
            // goes away when the first one returns.
            field.getValue(mContext, (request, response) -> {
                loadingIndicator.hide();
                // On a fault the error is shown and the row keeps its old text.
                if (response.xmlParser.parseObject != null && response.xmlParser.parseObject.getClass() == SoapFault.class) {
                    VxNotificationView.show(activity, activity.getString(R.string.Error), ((SoapFault) response.xmlParser.parseObject).message, null);
                    return;
                }

                // Summarises the returned values as the first one plus a count of the rest:
                // ["a@x", "b@x", "c@x"] becomes "a@x (+2)". A null result or an empty list gives
                // "".
                com.prilavio.vpsxprint.securescan.objects.Value value = (com.prilavio.vpsxprint.securescan.objects.Value) response.xmlParser.parseObject;
                field.value = "";
                if(value != null && value.values.size() > 0) {
                    field.value = value.values.get(0);
                    if(value.values.size() > 1)
                        field.value += " (+" + (value.values.size()-1)  + ")";
                }
                // position was captured before the request, so the right row is updated even when
                // responses come back out of order.
                mListItems.set(position, field);
                mListAdapter.setListItems(mListItems);
                mListAdapter.notifyItemChanged(position);
            });
            index++;
        }
    }

    class EmailFieldViewAdapter extends RecyclerView.Adapter<EmailFieldViewAdapter.ItemViewHolder> {

        Context mContext;
        List<Field> mItemList;

        EmailFieldViewAdapter(Context context, List<Field> itemList) {
            mContext = context;
            mItemList = itemList;
        }

        void setListItems(List<Field> itemList) {
            // Only swaps the reference; the caller must send the change notification itself.
            mItemList = itemList;
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_securescan_email_field, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            final Field field = mItemList.get(position);

            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear));

            holder.itemName.setText(field.title);
            // Positions 0 to 2 replace the field's title with fixed labels. Rows from position 3
            // on keep their own title.
            switch (position) {
                case 0:
                    holder.itemName.setText("To");
                    break;
                case 1:
                    holder.itemName.setText("Cc");
                    break;
                case 2:
                    holder.itemName.setText("Bcc");
                    break;
            }

            // Visibility is reset on every bind because holders are reused; a row with an empty or
            // null value would otherwise keep a recycled row's visible text.
            holder.itemValue.setVisibility(View.GONE);
            holder.itemValue.setText(field.value);
            if (field.value != null && field.value.length() > 0) {
                holder.itemValue.setVisibility(View.VISIBLE);
            }

            // The row flashes the selected colours, then after 100 ms a ListField row opens its
            // editor and the highlight is cleared. Rows of any other type only flash.
            holder.itemView.setOnClickListener(view -> {
                // Show on click
                rowIndex = position;

                mListAdapter.notifyItemChanged(position);

                // This Handler uses the looper of the thread running the click listener, which is
                // the main thread.
                new Handler().postDelayed(() -> {
                    // Launch new activity
                    if (mItemList.get(position).getClass() == ListField.class) {
                        Intent intent = new Intent(mContext, ListFieldActivity.class);
                        intent.putExtra("FieldIndex", fieldIndex);
                        // position indexes emailField.fields too, since reloadList copies that
                        // list in order.
                        intent.putExtra("ListIndex", position);
                        startActivity(intent);
                    }

                    rowIndex = -1;
                    mListAdapter.notifyItemChanged(position);
                }, 100);
            });

            // Set background cell color
            holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellBackground));
            // Light colours are set on every bind so a recycled holder loses its earlier styling.
            // Dark mode then overrides them, and the selection check comes last so a highlighted
            // row wins over both.
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cellBackground));
            holder.itemName.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            holder.itemValue.setTextColor(ContextCompat.getColor(mContext, R.color.light_theme_gray));

            if (VxInterface.isDarkMode(activity)) {
                holder.itemBackground.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.scanBackground));
                holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.medium_gray));
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.medium_gray));
                holder.itemName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.itemValue.setTextColor(ContextCompat.getColor(mContext, R.color.dark_theme_gray));
            }

            if (rowIndex == position) {
                holder.itemCardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cellSelectedBackground));
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cellSelectedBackground));
                holder.itemName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.itemValue.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            }
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView itemBackground;
            CardView itemCardView;
            LinearLayout itemLayout;
            TextView itemName, itemValue;

            ItemViewHolder(@NonNull View view) {
                super(view);

                itemBackground = view.findViewById(R.id.cv);
                itemCardView = view.findViewById(R.id.card_view_inner);
                itemLayout = view.findViewById(R.id.layout);
                itemName = view.findViewById(R.id.email_field_item_row_name);
                itemValue = view.findViewById(R.id.email_field_item_row_value);
            }
        }
    }

    //
    //  Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.securescan_menu, menu);

        MenuItem item = menu.findItem(R.id.action_menu);
        // Assumes the menu item has an action view holding an ImageView with id image.
        ImageView image = item.getActionView().findViewById(R.id.image);
        image.setImageResource(R.drawable.menu_white);

        item.getActionView().setOnClickListener(v -> {
            // The popup is anchored to the same action view, and its reset item is made visible
            // here.
            VxPopupMenu popupMenu = VxPopupMenu.create(mContext, item.getActionView(), R.menu.securescan_popup_menu);
            MenuItem itemReset = popupMenu.getMenu().findItem(R.id.securescan_menu_reset);
            itemReset.setVisible(true);
            VxInterface.updateDefaultMenuItemColor(activity, itemReset);
            VxPopupMenu.show(popupMenu, true);
        });

        return true;
    }

    /**
     * Clears each row's values list before the server reset. The text shown comes from
     * field.value, so it stays until updateList rewrites it after a successful reset.
     */
    public void resetTapped(MenuItem item) {
        for(Field field:mListItems) {
            field.values.clear();
        }

        // After a fault the rows are not fetched again, so their stale text stays on screen.
        RequestResponseCallback callback = (request, response) -> {
            if (response.xmlParser.parseObject != null && response.xmlParser.parseObject.getClass() == SoapFault.class) {
                SoapFault soapFault = (SoapFault) response.xmlParser.parseObject;
                VxNotificationView.show(activity, activity.getString(R.string.Error), soapFault.message, null);
            } else {
                updateList();
            }
        };

        emailField.resetField(mContext, callback);
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
    }

    //
    //  Broadcast Receivers
    BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent)
        {
            // Any completed logon sends the user back to the main menu and leaves this screen.
            VxInterface.returnToMainMenu(activity);
        }
    };

    BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // The returned view is kept so the next show call and onMAMPause receive the current
            // notification view.
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView);
        }
    };

    BroadcastReceiver mxSysInfoUpdatedNotifyReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {

            String errorMessage = "";

            // An inactive session is checked first; the secure scan flag is read only when a
            // session is active. If neither applies, errorMessage stays empty and no dialog
            // appears.
            if (!UserSession.isActive())
                errorMessage = getResources().getString(R.string.InvalidSessionID);
            else if (!VxApplication.getUserSession().mxSysInfo.secureScan)
                errorMessage = getResources().getString(R.string.SecureScanDisabled);

            if (!TextUtils.isEmpty(errorMessage)) {
                // The dialog cannot be cancelled, so its only way out is the return to the main
                // menu.
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(errorMessage)
                        .setMessage(R.string.ReturnToMainMenu)
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> {
                            VxInterface.returnToMainMenu(activity);
                        }).setCancelable(false).show();
            }
        }
    };

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from within the app.
        activity.registerReceiver(logonReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);
        activity.registerReceiver(notificationViewReceiver, new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);
        activity.registerReceiver(mxSysInfoUpdatedNotifyReceiver, new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
        VxInterface.processActivityOnResume(activity);
        managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);

        // Runs on each resume, so values edited in ListFieldActivity show up when the user comes
        // back here.
        updateList();
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        // Unregisters every receiver registered in onMAMResume, so each resume registers them
        // again.
        VxInterface.unregisterReceiver(activity, logonReceiver);
        VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
        VxInterface.unregisterReceiver(activity, notificationViewReceiver);
        VxInterface.unregisterReceiver(activity, mxSysInfoUpdatedNotifyReceiver);
        VxInterface.unregisterReceiver(activity, managedConfigReceiver);
        VxInterface.processActivityOnPause(this, vxNotificationView);
    }

    // Will reload the whole rec view.
    private void reloadList() {
        // With no email field or no sub-fields, the rows and adapter stay as they were.
        if(emailField == null || emailField.fields == null)
            return;

        // Refills the list in place rather than replacing it, so the adapter's reference stays
        // valid.
        mListItems.clear();
        mListItems.addAll(emailField.fields);

        // The adapter is created on the first call only; later calls just reuse it and redraw
        // every row.
        if (mListAdapter == null) {
            mListAdapter = new EmailFieldViewAdapter(this, mListItems);
            mRecyclerView.setAdapter(mListAdapter);
        } else {
            mListAdapter.setListItems(mListItems);
            mListAdapter.notifyDataSetChanged();
        }
    }
}
