/*
 * Stand-in for the app store's billing service, which is not rebuilt: it lists the products it sells
 * with their prices, and a purchase through it is never paid: a buy request answers "unpaid". Only a
 * test's own call to setPurchased records a paid purchase.
 */
package store;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingService {
    /** The answer codes of a request. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_UNPAID = 1;

    /** Product id: its price and the kind of price. */
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();
    private static final List<String> purchased = new ArrayList<>();

    static {
        PRODUCTS.put("premium.ad_removal", new String[]{"$1.99", "one-time purchase"});
        PRODUCTS.put("premium.multi_user", new String[]{"$0.99", "one-time purchase"});
        PRODUCTS.put("premium.password_protection", new String[]{"$0.99", "one-time purchase"});
        PRODUCTS.put("premium.themes", new String[]{"$0.99", "one-time purchase"});
        PRODUCTS.put("premium.super_pack", new String[]{"$2.99", "all products, one-time purchase"});
    }

    private BillingService() {
    }

    /** The product's price and the kind of price, or null for a product the store doesn't sell. */
    public static String[] getSkuDetails(String sku) {
        return PRODUCTS.get(sku);
    }

    /** The products the user has paid for. */
    public static synchronized List<String> getPurchases() {
        return new ArrayList<>(purchased);
    }

    /** A buy request: its answer's RESPONSE_CODE; here always RESULT_UNPAID. */
    public static Bundle buy(String sku) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_UNPAID);
        return answer;
    }

    /** For tests only: records the product as paid for (or takes it back). */
    public static synchronized void setPurchased(String sku, boolean paid) {
        purchased.remove(sku);
        if (paid) {
            purchased.add(sku);
        }
    }
}
