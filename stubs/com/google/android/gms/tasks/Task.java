// Plain stand-in for Google Play services (tasks), which runs on the phone as a host program.
// Only the members this app calls, written from its callers. Listeners run on the main looper,
// also when they are added after the task has completed. Completed through TaskCompletionSource.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * Returns the stored result even while the task is incomplete (null) or after it failed,
     * unlike Play services, whose getResult throws IllegalStateException before completion and
     * RuntimeExecutionException when the task failed.
     */
    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(new Runnable() {
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(getResult());
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(new Runnable() {
            public void run() {
                if (getException() != null) {
                    listener.onFailure(getException());
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    private synchronized void whenComplete(Runnable runnable) {
        if (complete) {
            handler.post(runnable);
        } else {
            pending.add(runnable);
        }
    }

    synchronized void finish(TResult result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable runnable : pending) {
            handler.post(runnable);
        }
        pending.clear();
    }
}
