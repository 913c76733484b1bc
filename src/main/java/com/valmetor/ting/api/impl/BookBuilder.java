/*
 * Turns one JSON object into a Book, reading each field from a short key prefixed with root, such
 * as "N" for Name and "CD" for URICode. Image, Summary and Durations are not read and stay null. A
 * missing key, or one whose value cannot be converted, throws JSONException.
 */
package com.valmetor.ting.api.impl;

import com.valmetor.ting.api.Book;

import org.json.JSONException;
import org.json.JSONObject;

public class BookBuilder extends JSONBuilder<Book> {

    @Override
    public Book build(JSONObject jsonObject) throws JSONException {
        // Build the object
        Book mi = new Book();
        mi.ID = jsonObject.getInt(root + "ID");
        mi.CategoryID = jsonObject.getInt(root + "CI");
        mi.ChapterCount = jsonObject.getInt(root + "CC");
        mi.UpdateCount = jsonObject.getInt(root + "UC");
        mi.DownloadCount = jsonObject.getInt(root + "DC");
        mi.Name = jsonObject.getString(root + "N");
        mi.Rate = jsonObject.getDouble(root + "RT");
        mi.Reader = jsonObject.getString(root + "RD");
        mi.Author = jsonObject.getString(root + "AU");
        mi.URICode = jsonObject.getString(root + "CD");

        return mi;
    }

}
