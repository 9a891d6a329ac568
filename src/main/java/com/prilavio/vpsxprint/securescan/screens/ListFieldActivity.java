/*
 * Edits one list of strings that belongs to a job field and writes it back to the server when the
 * user leaves. It finds the list field in the shared scanFields through the two indexes in the
 * intent, loads its current value into a local copy, and lets the keyboard action and row taps
 * change that copy. The server is told only on back or the home button, and the screen closes
 * after that call's reply, returning FieldIndex.
 */
package com.prilavio.vpsxprint.securescan.screens;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxInitialize;
import com.prilavio.vpsxprint.screens.views.VxInterface;
import com.prilavio.vpsxprint.securescan.objects.EmailField;
import com.prilavio.vpsxprint.securescan.objects.Field;
import com.prilavio.vpsxprint.securescan.objects.ListField;
import com.prilavio.vpsxprint.securescan.objects.Value;

import java.util.ArrayList;

/**
 * Edits the entries of a list field ("FieldIndex" in scanFields; "ListIndex" picks an e-mail field's list, -1
 * the field itself). Done on the keyboard adds the typed entry, or replaces the tapped one (an emptied entry is
 * removed); back stores the entries on the server.
 */
public class ListFieldActivity extends com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity {
    /**
     * The local copy being edited; it is filled from the field's value reply and sent as the new
     * values on back.
     */
    private final ArrayList<String> entries = new ArrayList<>();
    private ListField listField;
    private int fieldIndex;
    /**
     * Index of the tapped entry being edited, or -1 when the typed text is a new entry.
     */
    private int editing = -1;
    private EditText input;
    private RecyclerView recyclerView;
    private BroadcastReceiver messageNotifyReceiver;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        VxInitialize.initializeActivity(this);
        setContentView(R.layout.activity_securescan_list_field);
        VxInitialize.initializeLayout(this);
        VxInterface.setupToolbar(this, true);

        fieldIndex = getIntent().getIntExtra("FieldIndex", -1);
        int listIndex = getIntent().getIntExtra("ListIndex", -1);
        Field field = VxApplication.getSecureScan().scanFields.get(fieldIndex);
        // A ListIndex of 0 or more takes that list from an e-mail field's own fields, so the field
        // at FieldIndex must then be an EmailField; -1 uses the field itself, which must then be a
        // ListField.
        listField = listIndex >= 0 ? ((EmailField) field).fields.get(listIndex) : (ListField) field;
        setTitle(listField.title);

        recyclerView = findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new EntryAdapter());

        input = findViewById(R.id.list_field_value);
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Goes on for the Done action or for any key event, such as a hardware Enter; other
            // editor actions are left to the system.
            if (actionId != EditorInfo.IME_ACTION_DONE && event == null) return false;
            enterText(input.getText().toString().trim());
            return true;
        });

        listField.getValue(this, (request, response) -> {
            if (response.xmlParser.parseObject instanceof Value) {
                // A reply that is not a Value, such as a fault, leaves the list empty.
                entries.addAll(((Value) response.xmlParser.parseObject).values);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        messageNotifyReceiver = VxInterface.listenForMessageViewNotifications(this);
        VxInterface.processActivityOnResume(this);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        VxInterface.unregisterReceiver(this, messageNotifyReceiver);
        VxInterface.processActivityOnPause(this, null);
    }

    /**
     * With entries [a, b], tapping b sets editing to 1; clearing the text and pressing Done then
     * removes b, and typing c instead gives [a, c]. Empty text with no entry tapped adds nothing.
     */
    private void enterText(String text) {
        if (editing >= 0) {
            if (text.isEmpty()) entries.remove(editing); else entries.set(editing, text);
        } else if (!text.isEmpty()) {
            entries.add(text);
        }
        // Every entry ends the edit and clears the input, so the next text starts a new entry.
        editing = -1;
        input.setText("");
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button goes through onBackPressed so the entries are saved there
            // too.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the screen finishes only when the setValues reply
        // comes back.
        listField.setValues(this, entries, (request, response) -> {
            setResult(Field.ACTIVITY_REQUEST_CODE_FIELD, new Intent().putExtra("FieldIndex", fieldIndex));
            finish();
        });
    }

    class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.Holder> {
        @Override
        public int getItemCount() { return entries.size(); }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_securescan_email_field, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.text.setText(entries.get(position));
            holder.itemView.setOnClickListener(v -> {
                // The tapped position becomes the entry that the next keyboard action replaces or
                // removes.
                editing = holder.getAdapterPosition();
                input.setText(entries.get(editing));
            });
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView text;

            Holder(View view) {
                super(view);
                text = view.findViewById(R.id.email_field_item_row_name);
                // Entries have only a name, so the row's value text is hidden.
                view.findViewById(R.id.email_field_item_row_value).setVisibility(View.GONE);
            }
        }
    }
}
