// Plain stand-in for Google Play services (tasks), which runs on the phone as a host program.
// Used by the other stand-ins to hand out and complete their Tasks.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.finish(result, null);
    }

    public void setException(Exception e) {
        task.finish(null, e);
    }
}
