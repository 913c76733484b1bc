/*
 * Maps each element of a JSON array to a Category with a single CategoryBuilder, keeping order and
 * length; the built-in, saved and downloaded category lists all pass through it. An element that
 * is not an object throws JSONException.
 */
package com.valmetor.ting.api.impl;

import com.valmetor.ting.api.Category;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryFunctions {

    public static Category[] getCategories(JSONArray jsonArrayCategories) throws JSONException {
        int n = jsonArrayCategories.length();
        Category result[] = new Category[n];

        CategoryBuilder categoryBuilder = new CategoryBuilder();
        for (int i = 0; i < n; i++) {
            result[i] = categoryBuilder.build(jsonArrayCategories.getJSONObject(i));
        }

        return result;
    }
}
