/*
 * Adds the isDynamic flag to SearchField's parcel layout: the flag is written after all of the
 * superclass's fields and read back after super(in), so both sides keep the same order.
 */
package com.prilavio.vpsxprint.securescan.objects;

import android.os.Parcel;

/** A choice from a list: fixed values, or (isDynamic) the results of an empty search on the server. */
public class SelectField extends SearchField {
    public boolean isDynamic;

    public SelectField() { }

    protected SelectField(Parcel in) {
        super(in);
        isDynamic = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(isDynamic ? 1 : 0);
    }

    /**
     * This CREATOR hides SearchField's, so unparcelling through SelectField.CREATOR yields a
     * SelectField with its flag.
     */
    public static final Creator<SelectField> CREATOR = new Creator<SelectField>() {
        @Override public SelectField createFromParcel(Parcel in) { return new SelectField(in); }
        @Override public SelectField[] newArray(int size) { return new SelectField[size]; }
    };
}
