// Plain stand-in for Google Play services (tasks), which runs on the phone as a host program.
// Only the members this app calls, written from its callers.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
