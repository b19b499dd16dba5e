package com.welvevik.vkfree.inapp;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

/** Told when a billing session that BillingManager opened is ready or failed. */
public interface BillingListener {
    void onBillingConnected(int sessionId);

    void onBillingError(int sessionId, ExceptionWithErrorCode e);
}
