package com.lanrevel.magcast.helpers;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.MCSubscriptionProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks the Play Store for prices and purchases; both calls return once the store has answered.
 */
public class PlayStoreBillingHelper {

    private Context context;
    private BillingClient billingClient;

    public PlayStoreBillingHelper(Context context) {
        this.context = context;
        this.billingClient = new BillingClient(context);
    }

    /**
     * Sets the store's price on each issue and subscription; those it has no price for get none.
     */
    public void retrieveProductsFromStore(ArrayList<MCProduct> products, ArrayList<MCSubscriptionProduct> subscriptionProducts) {

        // One store query covers issues and subscriptions alike.
        List<String> productIds = new ArrayList<String>();
        for (MCProduct product : products) {
            productIds.add(product.getProductId());
        }
        for (MCSubscriptionProduct subscriptionProduct : subscriptionProducts) {
            productIds.add(subscriptionProduct.getProductId());
        }

        Map<String, String> prices = billingClient.queryPrices(productIds);

        for (MCProduct product : products) {
            // A product the store does not price gets null, which also clears any price set
            // earlier.
            product.setPrice(prices.get(product.getProductId()));
        }
        for (MCSubscriptionProduct subscriptionProduct : subscriptionProducts) {
            subscriptionProduct.setPrice(prices.get(subscriptionProduct.getProductId()));
        }
    }

    /**
     * Marks each issue and subscription that the store says is owned.
     */
    public void restorePurchases() {

        // Purchases are marked on the shared publisher's catalogue, so it must already be loaded
        // for any id to match.
        MCPublisher publisher = MCPublisher.sharedPublisher(context);

        // Flags are only ever set to true here, never cleared; one id may match an issue and a
        // subscription, so both lookups run.
        for (String productId : billingClient.queryPurchases()) {

            MCProduct issue = publisher.issueWithProductId(productId);
            if (issue != null) {
                issue.setPurchased(true);
            }

            MCSubscriptionProduct subscriptionProduct = publisher.subscriptionProductWithProductId(productId);
            if (subscriptionProduct != null) {
                subscriptionProduct.setPurchased(true);
            }
        }
    }
}
