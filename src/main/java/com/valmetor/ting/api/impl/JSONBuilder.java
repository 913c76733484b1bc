/*
 * Base for JSON-to-object builders; root prefixes every key, so setRoot("x") makes "ID" read as
 * "xID".
 */
package com.valmetor.ting.api.impl;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONBuilder<T> {
    protected String root = "";

    public void setRoot(String root) {
        this.root = root;
    }

    public abstract T build(JSONObject jsonObject) throws JSONException;

}
