package com.welvevik.vkfree.inapp;

import android.app.Activity;
import android.content.Intent;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import store.BillingService;

/** Checks a purchase screen's result (the product in "sku") against what the store says was paid. */
public class PurchaseVerifier {
    private final int resultCode;
    private final Intent data;

    public PurchaseVerifier(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public void execute() throws ExceptionWithErrorCode {
        String sku = data != null ? data.getStringExtra("sku") : null;
        if (resultCode != Activity.RESULT_OK || sku == null || !BillingService.getPurchases().contains(sku)) {
            throw new ExceptionWithErrorCode(new IllegalStateException("The purchase is not paid"));
        }
    }
}
