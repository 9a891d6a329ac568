// Stand-in for Google Play services Tasks: the success listener of a Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
