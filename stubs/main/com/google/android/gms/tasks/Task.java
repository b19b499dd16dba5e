// Stand-in for com.google.android.gms.tasks.Task from Google Play services (play-services-tasks),
// which is not in the build; only the members the app calls.
package com.google.android.gms.tasks;

/**
 * The outcome of an asynchronous operation. The stand-ins only make tasks that are already
 * finished (see {@link Tasks}).
 */
public abstract class Task<TResult> {

    /**
     * True when the task finished with a result rather than an exception.
     */
    public abstract boolean isSuccessful();

    /**
     * The result of a successful task; throws for a failed one.
     */
    public abstract TResult getResult();

    /**
     * Calls the listener on the main thread once the task is complete, and returns this task.
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /**
     * Calls the listener on the main thread if the task fails, and returns this task.
     */
    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
