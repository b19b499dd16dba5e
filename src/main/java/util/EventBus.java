package util;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import events.EventMessage;

/**
 * The app's events for open screens: a screen observes while it lives, and gets each event posted
 * after it started observing (the last one once it is back in front, if it was away).
 */
public class EventBus {
    private static EventBus instance;

    private final MutableLiveData<EventMessage> events = new MutableLiveData<>();

    public static synchronized EventBus getInstance(Context context) {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /** Posts an event, from any thread. */
    public void post(EventMessage event) {
        events.postValue(event);
    }

    /** Observes events for as long as the owner lives; call on the main thread. */
    public void observe(LifecycleOwner owner, final Observer<EventMessage> observer) {
        // an event from before this screen observed is not for it
        final EventMessage before = events.getValue();
        events.observe(owner, new Observer<EventMessage>() {
            private boolean first = true;

            @Override
            public void onChanged(EventMessage event) {
                boolean old = first && event == before;
                first = false;
                if (!old) {
                    observer.onChanged(event);
                }
            }
        });
    }
}
