/*
 * Holds one catalogue issue. The constructor and later refreshes both go through updateProduct,
 * which overwrites only the catalogue fields and reports whether they changed by comparing
 * snapshot lists taken before and after. Price and purchased are set separately from the store and
 * are not in that snapshot, so a refresh leaves them as they were.
 */
package com.lanrevel.magcast.models;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue of the catalogue; the price and whether it is owned come from the store.
 */
public class MCProduct {

    private String issueNo;
    private String title;
    private String productId;
    private String iosProductId;
    private boolean available;
    private boolean special;
    private boolean subscribersOnly;
    private String price;
    private boolean purchased;

    public MCProduct(JSONObject json, Context context) throws JSONException {
        // The change result is dropped here; against a new object's all-null snapshot it would be
        // true for any valid json.
        updateProduct(json);
    }

    /**
     * Takes the catalogue fields from json; true when any of them changed.
     */
    public boolean updateProduct(JSONObject json) throws JSONException {
        List<Object> before = catalogueFields();
        // The three required keys throw JSONException when missing, and any field set before the
        // missing key keeps its new value.
        this.issueNo = json.getString("issueNo");
        this.title = json.getString("title");
        this.productId = json.getString("productId");
        // Optional keys default to an empty string or false when absent.
        this.iosProductId = json.optString("iosProductId");
        this.available = json.optBoolean("available");
        this.special = json.optBoolean("special");
        this.subscribersOnly = json.optBoolean("subscribersOnly");
        // The lists compare element by element with equals, booleans boxed: changing only the
        // title from "Old title" to "Winter Tides" makes them differ and returns true.
        return !before.equals(catalogueFields());
    }

    private List<Object> catalogueFields() {
        return Arrays.<Object>asList(issueNo, title, productId, iosProductId, available, special, subscribersOnly);
    }

    public String getIssueNo() {
        return issueNo;
    }

    public String getTitle() {
        return title;
    }

    public String getProductId() {
        return productId;
    }

    public String getIosProductId() {
        return iosProductId;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isSpecial() {
        return special;
    }

    public boolean isSubscribersOnly() {
        return subscribersOnly;
    }

    public String getPrice() {
        return price;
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
