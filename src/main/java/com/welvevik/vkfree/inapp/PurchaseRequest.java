package com.welvevik.vkfree.inapp;

import android.os.Bundle;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import store.BillingService;

/**
 * Asks the store to sell a product: the store's answer (a Bundle with the purchase screen to start,
 * "shareIntent") when it takes the request, else the error it gave.
 */
public class PurchaseRequest {
    private final int sessionId;
    private final String sku;

    public PurchaseRequest(int sessionId, String sku) {
        this.sessionId = sessionId;
        this.sku = sku;
    }

    public Object execute() throws ExceptionWithErrorCode {
        BillingManager.getInstance().checkSession(sessionId);
        Bundle answer = BillingService.buy(sku);
        if (answer.getInt("RESPONSE_CODE") != BillingService.RESULT_OK) {
            return new ExceptionWithErrorCode(new IllegalStateException("The purchase of " + sku + " was not paid"));
        }
        return answer;
    }
}
