// Stand-in for com.google.android.gms.tasks.OnFailureListener from Google Play services
// (play-services-tasks), which is not in the build; only the member the app calls.
package com.google.android.gms.tasks;

/**
 * Called once a {@link Task} has failed, with the exception it failed with.
 */
public interface OnFailureListener {

    void onFailure(Exception e);
}
