/*
 * Holds a searchable job field that can travel between Android components in a Parcel and can ask
 * the server to search for a term. The Parcel constructor and writeToParcel must handle id, jobId,
 * title, value and values in the same order, and CREATOR rebuilds instances from that layout.
 * issueSearch sends the term under the IssueSearch operation, and the reply goes to the caller's
 * callback.
 */
package com.prilavio.vpsxprint.securescan.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.prilavio.vpsxprint.callbacks.RequestResponseCallback;
import com.prilavio.vpsxprint.securescan.SecureScanRequest;

/** A field set from the results of a search on the server; a search reply is a SearchField with its values. */
public class SearchField extends Field implements Parcelable {

    public SearchField() { }

    protected SearchField(Parcel in) {
        id = in.readString();
        jobId = in.readString();
        title = in.readString();
        value = in.readString();
        // values is read as a typed list of SelectValue, matching the writeTypedList call in
        // writeToParcel.
        values = in.createTypedArrayList(SelectValue.CREATOR);
    }

    public void issueSearch(Context context, String term, RequestResponseCallback callback) {
        SecureScanRequest request = request("IssueSearch");
        request.term = term;
        request.issue(callback);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(jobId);
        dest.writeString(title);
        dest.writeString(value);
        dest.writeTypedList(values);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<SearchField> CREATOR = new Creator<SearchField>() {
        @Override public SearchField createFromParcel(Parcel in) { return new SearchField(in); }
        @Override public SearchField[] newArray(int size) { return new SearchField[size]; }
    };
}
