package com.welvevik.vkfree.inapp;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;

import java.util.List;

import settings.AppSettings;
import store.BillingService;

/**
 * Reads what the user has paid for from the store and keeps it: each product's state, and premium
 * for the super pack.
 */
public class PurchaseHistoryTask {
    private final int sessionId;

    public PurchaseHistoryTask(int sessionId) {
        this.sessionId = sessionId;
    }

    public void execute() throws ExceptionWithErrorCode {
        BillingManager.getInstance().checkSession(sessionId);
        List<String> purchases = BillingService.getPurchases();
        for (String sku : StringUtils.getAllSkus()) {
            StringUtils.setPurchased(sku, purchases.contains(sku));
        }
        AppSettings.setPremium(purchases.contains(StringUtils.getSuperPackSku()));
    }
}
