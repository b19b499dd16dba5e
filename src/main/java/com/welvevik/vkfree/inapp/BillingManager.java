package com.welvevik.vkfree.inapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens and closes billing sessions with the store's billing service. connect returns the session's
 * id at once and tells the listener on the main thread when the session is ready; the billing tasks
 * run only in a session that is open.
 */
public class BillingManager {
    private static final BillingManager instance = new BillingManager();

    private final Map<Integer, BillingListener> sessions = new HashMap<>();
    private int lastSessionId;

    public static BillingManager getInstance() {
        return instance;
    }

    public synchronized int connect(Context context, final BillingListener listener) throws ExceptionWithErrorCode {
        if (context == null || listener == null) {
            throw new ExceptionWithErrorCode(new IllegalArgumentException("No billing client"));
        }
        final int sessionId = ++lastSessionId;
        sessions.put(sessionId, listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isConnected(sessionId)) {
                    listener.onBillingConnected(sessionId);
                }
            }
        });
        return sessionId;
    }

    public synchronized void disconnect(int sessionId, BillingListener listener) {
        if (sessions.get(sessionId) == listener) {
            sessions.remove(sessionId);
        }
    }

    synchronized boolean isConnected(int sessionId) {
        return sessions.containsKey(sessionId);
    }

    /** Throws unless the session is open. */
    void checkSession(int sessionId) throws ExceptionWithErrorCode {
        if (!isConnected(sessionId)) {
            throw new ExceptionWithErrorCode(new IllegalStateException("The billing session is closed"));
        }
    }
}
