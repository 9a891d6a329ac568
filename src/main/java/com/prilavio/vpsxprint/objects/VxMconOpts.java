/*
 * Holds one printer option as parallel lists of values sent to the server and texts shown to the
 * user. selectedIndex picks an entry from both lists. It is passed between screens as a
 * Parcelable, whose constructor reads the fields back in the order writeToParcel writes them.
 */
package com.prilavio.vpsxprint.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One print option of a printer: its keyword, label, the values sent to the server (saveValues)
 * and the texts shown for them (displayOptions). Index 0 is the printer's default.
 */
public class VxMconOpts implements Parcelable {
    /** Whether the server's MConOpts (per-printer print options) are asked for. */
    public static boolean MCONOPTS_AVAIABLE = true;

    public String keyword = "";
    public String displayValue = "";
    public List<String> saveValues = new ArrayList<>();
    public List<String> displayOptions = new ArrayList<>();
    public int selectedIndex = 0;
    public boolean cellExpanded = false;

    public VxMconOpts() {
    }

    public String getSelectedSaveValue() {
        // An index outside saveValues, for example -1 or one past the end, gives "" instead of
        // throwing.
        return selectedIndex >= 0 && selectedIndex < saveValues.size() ? saveValues.get(selectedIndex) : "";
    }

    protected VxMconOpts(Parcel in) {
        keyword = in.readString();
        displayValue = in.readString();
        // Fills the lists created by the field initializers, which run before this constructor
        // body.
        in.readStringList(saveValues);
        in.readStringList(displayOptions);
        selectedIndex = in.readInt();
        // The boolean travels as an int, matching writeInt in writeToParcel.
        cellExpanded = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keyword);
        dest.writeString(displayValue);
        dest.writeStringList(saveValues);
        dest.writeStringList(displayOptions);
        dest.writeInt(selectedIndex);
        dest.writeInt(cellExpanded ? 1 : 0);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<VxMconOpts> CREATOR = new Creator<VxMconOpts>() {
        @Override
        public VxMconOpts createFromParcel(Parcel in) { return new VxMconOpts(in); }

        @Override
        public VxMconOpts[] newArray(int size) { return new VxMconOpts[size]; }
    };
}
