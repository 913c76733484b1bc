/*
 * Converts a JSON array of book objects into a Book array of the same length and order, using one
 * BookBuilder with an empty root; one bad element aborts the whole call with JSONException.
 */
package com.valmetor.ting.api.impl;

import com.valmetor.ting.api.Book;

import org.json.JSONArray;
import org.json.JSONException;

public class BookFunctions {
    public static Book[] getBooks(JSONArray jsonArrayAlbums) throws JSONException {
        int n = jsonArrayAlbums.length();
        Book result[] = new Book[n];

        BookBuilder moduleBuilder = new BookBuilder();
        for (int i = 0; i < n; i++) {
            result[i] = moduleBuilder.build(jsonArrayAlbums.getJSONObject(i));
        }

        return result;
    }
}
