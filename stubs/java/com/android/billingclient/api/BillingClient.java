package com.android.billingclient.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the Play Store's billing service (Google's billing library, which no registry here
 * serves), with the calls that PlayStoreBillingHelper makes, answered at once. The store prices
 * the product ids listed in store-prices.properties (stubs/data) and answers unpaid: it holds no
 * purchase unless a test's own call to addPurchase puts one there.
 */
public class BillingClient {

    private static final Set<String> purchases = Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Context is ignored here; the real BillingClient is abstract and built with
     * BillingClient.newBuilder(context).
     */
    public BillingClient(Context context) {
    }

    /**
     * The store's price of each of productIds that it sells; ids it does not sell are left out.
     */
    public Map<String, String> queryPrices(List<String> productIds) {

        Properties prices = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("/store-prices.properties")) {
            prices.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("store-prices.properties is unreadable", e);
        }

        Map<String, String> found = new HashMap<String, String>();
        for (String productId : productIds) {
            if (prices.containsKey(productId)) {
                found.put(productId, prices.getProperty(productId));
            }
        }
        return found;
    }

    /**
     * The product ids that the user owns.
     */
    public List<String> queryPurchases() {
        return new ArrayList<String>(purchases);
    }

    public static void addPurchase(String productId) {
        purchases.add(productId);
    }
}
