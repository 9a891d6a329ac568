/*
 * Lets the user type a search term for one secure-scan field, sends it to the server through the
 * field's issueSearch, and opens SearchResultsActivity with the matching values. The field is
 * taken either from the shared scan field list by index or as a parcelable extra when no index is
 * given. Search, reset and error replies come back through RequestResponseCallback instances, and
 * SOAP faults are shown as notifications. While resumed, the screen registers broadcast receivers
 * for logon completion, notification views, system info updates and managed config, and it
 * unregisters them all on pause.
 */
package com.prilavio.vpsxprint.securescan.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import com.prilavio.vpsxprint.callbacks.RequestResponseCallback;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.requests.VxResponse;
import com.prilavio.vpsxprint.screens.views.LoadingIndicator;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.prilavio.vpsxprint.screens.views.VxPopupMenu;
import com.prilavio.vpsxprint.securescan.objects.Field;
import com.prilavio.vpsxprint.securescan.objects.SearchField;
import com.prilavio.vpsxprint.securescan.objects.SelectValue;
import com.prilavio.vpsxprint.securescan.objects.SoapFault;
import com.prilavio.vpsxprint.session.UserSession;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchFieldActivity extends MAMAppCompatActivity {
	private Activity activity;
	private Context mContext;
	private RecyclerView mRecyclerView;
	private EditText inputField;
	private VxNotificationView vxNotificationView;
	private SearchListViewAdapter mListAdapter;
	private LoadingIndicator loadingIndicator;
	private SearchField searchField;
	private ArrayList<SelectValue> mListItems;
	/**
	 * Index into VxApplication.getSecureScan().scanFields, or -1 when the field arrived as a
	 * parcelable; it is sent back to the caller so it knows which field changed.
	 */
	private int fieldIndex = 0;
	private BroadcastReceiver
			messageNotifyReceiver,
			managedConfigReceiver;

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		activity = this;
		VxInitialize.initializeActivity(this);
		setContentView(R.layout.activity_securescan_search_field);
		VxInitialize.initializeLayout(this);
		mContext=this;
		VxInterface.setupToolbar(this, true);
		loadingIndicator=new LoadingIndicator(this);

		mRecyclerView = findViewById(R.id.RecyclerView);
		mRecyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
		mRecyclerView.setLayoutManager(layoutManager);
		inputField=findViewById(R.id.editTextValue);
		try {
			// A missing extra yields -1, which selects the parcelable path below.
			fieldIndex = getIntent().getIntExtra("FieldIndex", -1);
			if (fieldIndex != -1) {
				// Assumes the entry at this index is a SearchField; a bad cast or index is caught
				// below and only logged, so setupDisplay is skipped and no search listener is
				// attached.
				searchField = (SearchField) VxApplication.getSecureScan().scanFields.get(fieldIndex);
			}
			else {
				// If this extra is also absent, searchField stays null and setupDisplay returns at
				// once.
				searchField = getIntent().getParcelableExtra("SearchField");
			}
			setupDisplay();
		} catch (Exception e) {
			Message.logException("SearchFieldActivity", "", e);
		}
		if (VxInterface.isDarkMode(activity)) {
			//Card theme - Recycler View background
			mRecyclerView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.scanBackground));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() {
		// Field.ACTIVITY_REQUEST_CODE_FIELD is passed as the result code, together with the field
		// index, whether or not a search or reset took place.
		setResult(Field.ACTIVITY_REQUEST_CODE_FIELD, new Intent().putExtra("FieldIndex", fieldIndex));
		// super.onBackPressed is not called, so this delayed finish on the main looper is the only
		// thing that closes the screen, about 200 ms after the tap.
		new Handler(Looper.getMainLooper()).postDelayed(() ->
				activity.finish(), 200
		);
	}

	private void setupDisplay() {
		if (searchField == null) return;
		setTitle(searchField.title);
		inputField.requestFocus();
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// DONE counts only when a key event came with it, while SEARCH always counts;
				// returning false below still lets the default editor action run.
				if((event != null && (actionId == EditorInfo.IME_ACTION_DONE)) || actionId == EditorInfo.IME_ACTION_SEARCH) {
					VxInterface.hideKeyboard(mContext, inputField);
					loadingIndicator.show();
					// The raw text is sent as typed, so an empty box still issues a search with
					// "".
					searchField.issueSearch(mContext, inputField.getText().toString(), new RequestResponseCallback() {
						@Override
						public void requestReturned(VxRequest request, VxResponse response) {
							loadingIndicator.hide();
							// Exact class comparison, so a subclass of SoapFault would not take
							// this branch and would instead reach the SearchField cast below.
							if (response.xmlParser.parseObject != null && response.xmlParser.parseObject.getClass() == SoapFault.class) {
								SoapFault soapFault = (SoapFault) response.xmlParser.parseObject;
								VxNotificationView.show(activity, activity.getString(R.string.Error), soapFault.message, null);
								return;
							}
							// Any non-fault reply is assumed to be a SearchField; a null parse
							// object ends the callback silently, with only the indicator hidden.
							SearchField searchResult = (SearchField) response.xmlParser.parseObject;
							if (searchResult != null) {
								// For example, zero values only posts "no items", while three
								// values open the results screen with all three.
								if (searchResult.values.isEmpty()) {
									VxNotificationView.post(getResources().getString(R.string.NoItemsFound), null);
								}
								else {
									mListItems=searchResult.values;
									Intent intent=new Intent(mContext, SearchResultsActivity.class);
									intent.putExtra("FieldIndex", fieldIndex);
									// The whole list is parcelled into the intent; the result of
									// that screen reaches onMAMActivityResult, which only calls
									// super.
									intent.putParcelableArrayListExtra("SearchResults", mListItems);
									startActivityForResult(intent,Field.ACTIVITY_REQUEST_CODE_VALUE, null);
								}
							}
						}
					});
				}
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.securescan_menu, menu);
		final MenuItem menuItem = menu.findItem(R.id.action_menu);
		// The menu entry uses a custom action view, so its icon and click handling are set on that
		// view, not through onOptionsItemSelected.
		ImageView image = menuItem.getActionView().findViewById(R.id.image);
		image.setImageResource(R.drawable.menu_white);
		menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VxPopupMenu popupMenu = VxPopupMenu.create(mContext, menuItem.getActionView(), R.menu.securescan_popup_menu);
				MenuItem resetMenuItem = popupMenu.getMenu().findItem(R.id.securescan_menu_reset);
				// Reset is hidden in the popup layout by default and is shown only on this screen.
				resetMenuItem.setVisible(true);
				VxInterface.updateDefaultMenuItemColor(activity, resetMenuItem);
				VxPopupMenu.show(popupMenu, true);
			}
		});
		return true;
	}
	/**
	 * Clears the box, asks the server to reset the field, then leaves after 500 ms whether or not
	 * the reply has arrived, so the callback may run after the screen has started finishing.
	 */
	public void resetTapped(MenuItem item) {
		inputField.setText("");
		RequestResponseCallback callback = new RequestResponseCallback() {
			@Override
			public void requestReturned(VxRequest request, VxResponse response) {
				if (response.xmlParser.parseObject != null && response.xmlParser.parseObject.getClass() == SoapFault.class) {
					SoapFault soapFault = (SoapFault) response.xmlParser.parseObject;
					VxNotificationView.show(activity, activity.getString(R.string.Error), soapFault.message, null);
					return;
				}
				// Runs setup again on success, which re-attaches the editor listener to the same
				// field.
				setupDisplay();
			}
		};
		searchField.resetField(mContext, callback);
		// This Handler uses the looper of the calling thread, unlike the explicit main looper in
		// onBackPressed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onBackPressed();
			}
		}, 500);
	}

	@Override
	public void onMAMActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onMAMActivityResult(requestCode, resultCode, returnIntent);
	}

	@Override
	public void onMAMResume() {
		super.onMAMResume();
		// Receivers are registered on every resume and released in onMAMPause, so each resume and
		// pause pair adds and removes the same set.
		messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(activity);

		// RECEIVER_NOT_EXPORTED limits these filters to broadcasts from within this app.
		activity.registerReceiver(logonReceiver,
            new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);

		activity.registerReceiver(notificationViewReceiver,
			new IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED);

		activity.registerReceiver(mxSysInfoUpdatedNotifyReceiver,
			new IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED"), Context.RECEIVER_NOT_EXPORTED);

		VxInterface.processActivityOnResume(activity);

		managedConfigReceiver = VxInterface.listenForManagedConfigChanges(activity);
	}

	@Override
	public void onMAMPause() {
		super.onMAMPause();

		// Each receiver registered in onMAMResume is released here, including the two returned by
		// the VxInterface listen helpers.
		VxInterface.unregisterReceiver(activity, logonReceiver);
		VxInterface.unregisterReceiver(activity, messageNotifyReceiver);
		VxInterface.unregisterReceiver(activity, notificationViewReceiver);
		VxInterface.unregisterReceiver(activity, mxSysInfoUpdatedNotifyReceiver);
		VxInterface.unregisterReceiver(activity, managedConfigReceiver);

		// Passes the last notification view shown by notificationViewReceiver, which may still be
		// null if none arrived.
		VxInterface.processActivityOnPause(this, vxNotificationView);
	}

	BroadcastReceiver logonReceiver = new MAMBroadcastReceiver() {
		@Override
		public void onMAMReceive(Context context, Intent intent) {
			// Any completed logon sends the user back to the main menu, leaving this screen.
			VxInterface.returnToMainMenu(activity);
		}
	};

	BroadcastReceiver notificationViewReceiver = new MAMBroadcastReceiver() {
		@Override
		public void onMAMReceive(Context context, Intent intent) {
			// The previous view is handed in and the returned one kept, so the next broadcast and
			// the pause handling work with the current instance.
			vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView);
		}
	};


	// **************************************************************************************************
	private void reloadList(){
		// Creates the adapter on the first call; later calls swap the list reference and redraw
		// every row.
		if (mListAdapter == null) {
			mListAdapter = new SearchListViewAdapter(this, mListItems);
			mRecyclerView.setAdapter(mListAdapter);
		}
		else {
			mListAdapter.setListItems(mListItems);
			mListAdapter.notifyDataSetChanged();
		}
	}

	// **************************************************************************************************
	// Search result item adapter
	// **************************************************************************************************

	class SearchListViewAdapter extends RecyclerView.Adapter<SearchListViewAdapter.ItemViewHolder> {
		/**
		 * Holds the caller's list reference, not a copy, so outside changes show up on the next
		 * bind.
		 */
		List<SelectValue> mItemList;
		Context mContext;
		SearchListViewAdapter (Context context, List<SelectValue> itemList){
			this.mContext=context;
			this.mItemList=itemList;
		}

		void setListItems(List<SelectValue> itemList){
			this.mItemList=itemList;
		}

		@Override
		public int getItemCount() {
			// A null list here would throw, since size is read without a check.
			return mItemList.size();
		}

		class ItemViewHolder extends RecyclerView.ViewHolder{
			TextView itemId, itemName;
			CardView itemBackground, itemCardView;
			LinearLayout itemLayout;

			ItemViewHolder(View itemView) {
				super(itemView);
				itemBackground = itemView.findViewById(R.id.cv);
				itemCardView = itemView.findViewById(R.id.card_view_inner);
				itemLayout = itemView.findViewById(R.id.search_results_value_layout);
				itemId = itemView.findViewById(R.id.search_results_item_row_id);
				itemName = itemView.findViewById(R.id.search_results_item_row_name);
			}
		}

		@Override
		public SearchListViewAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_securescan_search, parent, false);
			return new SearchListViewAdapter.ItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SearchListViewAdapter.ItemViewHolder holder, int position) {
			// The position is captured at bind time and is read again inside the click handler.
			SelectValue selectValue = mItemList.get(position);
			holder.itemId.setText(selectValue.id);
			holder.itemName.setText(selectValue.display);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SelectValue selectValue = mItemList.get(position);
					// The value is stored on the field with a null callback, so the server reply
					// is not examined here.
					searchField.setValue(mContext, selectValue.id, null);
					Intent intent = new Intent();
					// Reports the result the same way the field was supplied: an index for the
					// shared list, or the chosen id when the field came as a parcelable.
					if (fieldIndex != -1) intent.putExtra("FieldIndex", fieldIndex);
					else intent.putExtra("Value", selectValue.id);
					// ACTIVITY_REQUEST_CODE_VALUE is passed as the result code, which differs from
					// the one used by onBackPressed, so the caller can tell a chosen value from a
					// plain back.
					setResult(Field.ACTIVITY_REQUEST_CODE_VALUE, intent);
					finish();
				}
			});
			// Colors are changed only in dark mode; in light mode each row keeps the colors from
			// its layout.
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
	}


	/**
	 * Builds an alert title from the session state, and an empty title means nothing is shown.
	 */
	BroadcastReceiver mxSysInfoUpdatedNotifyReceiver = new MAMBroadcastReceiver() {
		@Override
		public void onMAMReceive(Context context, Intent intent) {
			String title ="";
			// The session is checked first, so mxSysInfo is read only while a session is active.
			if (!UserSession.isActive()) title = getResources().getString(R.string.InvalidSessionID);
			else if (!VxApplication.getUserSession().mxSysInfo.secureScan) title = getResources().getString(R.string.SecureScanDisabled);

			if (!TextUtils.isEmpty(title)) {
				// The dialog cannot be cancelled, so pressing OK, which returns to the main menu,
				// is the only way to dismiss it.
				new MaterialAlertDialogBuilder(activity)
						.setTitle(title)
						.setMessage(R.string.ReturnToMainMenu)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								VxInterface.returnToMainMenu(activity);
							}
						})
						.setCancelable(false)
						.show();
			}
		}
	};

}
