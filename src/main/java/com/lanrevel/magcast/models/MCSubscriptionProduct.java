/*
 * Holds one subscription from the catalogue: number and product id are required, free defaults to
 * false, and price and purchased are set afterwards from the store.
 */
package com.lanrevel.magcast.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription of the catalogue; the price and whether it is owned come from the store.
 */
public class MCSubscriptionProduct {

    private int magsubNo;
    private String productId;
    private boolean free;
    private String price;
    private boolean purchased;

    public MCSubscriptionProduct(JSONObject json, Context context) throws JSONException {
        this.magsubNo = json.getInt("magsubNo");
        this.productId = json.getString("productId");
        this.free = json.optBoolean("free");
    }

    public int getMagsubNo() {
        return magsubNo;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isFree() {
        return free;
    }

    /**
     * True only after setPrice received a non-null price; the billing helper passes null for ids
     * the store does not price.
     */
    public boolean isHasPrice() {
        return price != null;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
