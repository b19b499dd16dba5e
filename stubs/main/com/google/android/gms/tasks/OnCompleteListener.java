// Stand-in for com.google.android.gms.tasks.OnCompleteListener from Google Play services
// (play-services-tasks), which is not in the build; only the member the app calls.
package com.google.android.gms.tasks;

/**
 * Called once a {@link Task} has finished, whether it succeeded or failed.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
