package tasks;

import com.google.android.gms.tasks.OnCompleteListener;

/**
 * The app's name for a listener on a finished Play services {@link com.google.android.gms.tasks.Task};
 * it is passed to Task.addOnCompleteListener and gets onComplete(Task) like any OnCompleteListener.
 */
public interface CompletionCallback<T> extends OnCompleteListener<T> {
}
