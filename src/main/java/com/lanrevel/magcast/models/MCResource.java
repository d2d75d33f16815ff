/*
 * Holds a catalogue resource's title; the constructor throws JSONException when the title key is
 * missing.
 */
package com.lanrevel.magcast.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A resource of the catalogue.
 */
public class MCResource {

    private String title;

    public MCResource(JSONObject json) throws JSONException {
        this.title = json.getString("title");
    }

    public String getTitle() {
        return title;
    }
}
