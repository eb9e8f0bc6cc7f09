/* Stand-in for Google Play services' tasks: see ReviewManagerFactory.java. */
package com.google.android.gms.tasks;

/** A task that is already complete, successfully or not. */
public class Task<TResult> {
    private final boolean successful;
    private final TResult result;

    public Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public TResult getResult() {
        return result;
    }

    /** The task is complete, so the listener is called at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
