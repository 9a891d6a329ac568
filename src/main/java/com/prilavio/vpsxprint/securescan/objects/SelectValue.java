/*
 * Carries one choice as a pair of strings that can travel in a Parcel. id and display are written
 * and read in that same order, and CREATOR rebuilds the object, which lets SearchField read its
 * values list with createTypedArrayList.
 */
package com.prilavio.vpsxprint.securescan.objects;

import android.os.Parcel;
import android.os.Parcelable;

/** One choice of a select or search field: the id sent to the server and the text shown. */
public class SelectValue implements Parcelable {
    public String id;
    public String display;

    public SelectValue() { }

    protected SelectValue(Parcel in) {
        id = in.readString();
        display = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(display);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<SelectValue> CREATOR = new Creator<SelectValue>() {
        @Override public SelectValue createFromParcel(Parcel in) { return new SelectValue(in); }
        @Override public SelectValue[] newArray(int size) { return new SelectValue[size]; }
    };
}
