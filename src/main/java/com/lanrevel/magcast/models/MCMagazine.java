/*
 * Holds the magazine name read from the catalogue details object; details without a name make the
 * constructor throw JSONException.
 */
package com.lanrevel.magcast.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The magazine's details from the catalogue.
 */
public class MCMagazine {

    private String name;

    public MCMagazine(JSONObject details, Context context) throws JSONException {
        this.name = details.getString("name");
    }

    public String getName() {
        return name;
    }
}
