/*
 * Copies the store's details for every known product into the app's price data, one product at a
 * time, and only while the billing session is open.
 */
package com.welvevik.vkfree.inapp;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;

import store.BillingService;

/** Reads the products' prices from the store into the app's billing data. */
public class PurchaseSyncTask {
    private final int sessionId;

    public PurchaseSyncTask(int sessionId) {
        this.sessionId = sessionId;
    }

    public void execute() throws ExceptionWithErrorCode {
        BillingManager.getInstance().checkSession(sessionId);
        for (String sku : StringUtils.getAllSkus()) {
            String[] details = BillingService.getSkuDetails(sku);
            if (details == null) {
                // The first product the store gives no details for stops the loop, and setPrice
                // has already run for the products before it.
                throw new ExceptionWithErrorCode(new IllegalStateException("The store doesn't sell " + sku));
            }
            StringUtils.setPrice(sku, details[0], details[1]);
        }
    }
}
